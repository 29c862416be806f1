/*
 * Handles a pick in the subtitle track dialog: the label is matched to a spuTracks id, saved for
 * the media path and applied to the player.
 */
package com.jaltero.goodplayerpro;

import android.content.DialogInterface;

import com.jaltero.goodplayer.MediaDatabase;

import java.util.Map;

class SpuTrackClickListener implements DialogInterface.OnClickListener {
    final HustPlayerActivity activity;
    final String[] trackNames;

    SpuTrackClickListener(HustPlayerActivity activity, String[] trackNames) {
        this.activity = activity;
        this.trackNames = trackNames;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Here -2 marks no match, so a key of -1 is still saved and applied; an unmatched pick
        // keeps the dialog open.
        int id = -2;
        for (Map.Entry<Integer, String> entry : activity.spuTracks
                .entrySet()) {
            if (trackNames[which].equals(entry.getValue())) {
                id = entry.getKey();
                break;
            }
        }
        if (id >= -1) {
            MediaDatabase.getInstance(activity).saveTrack(
                    activity.mediaPath,
                    MediaDatabase.MediaTrackType.MEDIA_SPUTRACK, id);
            activity.libVlc.setSpuTrack(id);
            dialog.dismiss();
        }
    }
}
