/*
 * Settings-screen click handler that hands the whole job to a single database call and marks the
 * click handled.
 */
package com.jaltero.goodplayer.gui;

import android.preference.Preference;

import com.jaltero.goodplayer.MediaDatabase;

/**
 * Deletes every stored search query.
 */
class ClearHistoryClickListener implements Preference.OnPreferenceClickListener {
    final PreferencesActivity activity;

    ClearHistoryClickListener(PreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        MediaDatabase.getInstance(activity).clearSearchHistory();
        // True consumes the click.
        return true;
    }
}
