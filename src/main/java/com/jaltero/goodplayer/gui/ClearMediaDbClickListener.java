package com.jaltero.goodplayer.gui;

import android.preference.Preference;

import com.jaltero.goodplayer.MediaDatabase;

/**
 * Empties the stored media and asks MainActivity to rescan the library when the settings screen
 * returns.
 */
class ClearMediaDbClickListener implements Preference.OnPreferenceClickListener {
    final PreferencesActivity activity;

    ClearMediaDbClickListener(PreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        MediaDatabase.getInstance(activity).clearMedia();
        activity.setResult(PreferencesActivity.RESULT_RESCAN);
        return true;
    }
}
