package com.jaltero.goodplayer.gui;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

/**
 * Copies the chosen orientation to "screen_orientation_value", the key the player reads. The
 * list values are ActivityInfo orientation codes (4 sensor, 0 landscape, 1 portrait), or 100 for
 * the orientation the player starts in.
 */
class ScreenOrientationChangeListener implements Preference.OnPreferenceChangeListener {
    final PreferencesActivity activity;

    ScreenOrientationChangeListener(PreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putString("screen_orientation_value", (String) newValue);
        editor.commit();
        return true;
    }
}
