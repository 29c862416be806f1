package com.jaltero.goodplayer.gui;

import android.content.Intent;
import android.preference.Preference;

/**
 * Opens the folder picker. The folders may change there, so MainActivity is asked to rescan the
 * library when the settings screen returns.
 */
class DirectoriesClickListener implements Preference.OnPreferenceClickListener {
    final PreferencesActivity activity;

    DirectoriesClickListener(PreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        activity.setResult(PreferencesActivity.RESULT_RESCAN);
        activity.startActivity(new Intent(activity, BrowserActivity.class));
        return true;
    }
}
