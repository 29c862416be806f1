/*
 * Settings-screen click handler that fetches the saved direct streams from the media database and
 * removes them one at a time; an empty list deletes nothing.
 */
package com.jaltero.goodplayer.gui;

import android.preference.Preference;

import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.network.DirectStreamInfo;

/**
 * Deletes every saved direct stream.
 */
class ClearDirectStreamingClickListener implements Preference.OnPreferenceClickListener {
    final PreferencesActivity activity;

    ClearDirectStreamingClickListener(PreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        MediaDatabase db = MediaDatabase.getInstance(activity);
        for (DirectStreamInfo info : db.getDirectStreamInfos())
            db.deleteDirectStreamInfo(info);
        // True marks the click as handled.
        return true;
    }
}
