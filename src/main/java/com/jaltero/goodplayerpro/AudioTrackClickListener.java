/*
 * Handles a pick in the audio track dialog. The chosen label is matched back to a track id in the
 * activity's audioTracks map. That id is saved for the current media path, applied to the player,
 * and the dialog is closed.
 */
package com.jaltero.goodplayerpro;

import android.content.DialogInterface;

import com.jaltero.goodplayer.MediaDatabase;

import java.util.Map;

class AudioTrackClickListener implements DialogInterface.OnClickListener {
    final HustPlayerActivity activity;
    final String[] trackNames;

    AudioTrackClickListener(HustPlayerActivity activity, String[] trackNames) {
        this.activity = activity;
        this.trackNames = trackNames;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // -1 marks no match. Only ids of 0 or more are saved and applied, so an unmatched pick
        // leaves the dialog open.
        int id = -1;
        for (Map.Entry<Integer, String> entry : activity.audioTracks
                .entrySet()) {
            if (trackNames[which].equals(entry.getValue())) {
                id = entry.getKey();
                break;
            }
        }
        if (id >= 0) {
            MediaDatabase.getInstance(activity).saveTrack(
                    activity.mediaPath,
                    MediaDatabase.MediaTrackType.MEDIA_AUDIOTRACK, id);

            activity.libVlc.setAudioTrack(id);
            dialog.dismiss();

        }
    }
}
