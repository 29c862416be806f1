package com.jaltero.goodplayer.gui;

import android.preference.Preference;

import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.network.DirectStreamInfo;

import java.util.ArrayList;

/**
 * Deletes every saved direct stream. The list is copied first, so deleting does not change the
 * list being walked.
 */
class ClearDirectStreamingClickListener implements Preference.OnPreferenceClickListener {
    final PreferencesActivity activity;

    ClearDirectStreamingClickListener(PreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        MediaDatabase db = MediaDatabase.getInstance(activity);
        for (DirectStreamInfo info : new ArrayList<DirectStreamInfo>(db.getDirectStreamInfos()))
            db.deleteDirectStreamInfo(info);
        return true;
    }
}
