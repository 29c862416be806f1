/*
 * Settings-screen click handler that reads the checkbox state and forwards it to the shared audio
 * service controller on every click.
 */
package com.jaltero.goodplayer.gui;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.jaltero.goodplayerpro.AudioServiceController;

/**
 * Passes the new state of the headset detection checkbox to the audio service.
 */
class HeadsetDetectionCheckBoxListener implements Preference.OnPreferenceClickListener {
    final PreferencesActivity activity;

    HeadsetDetectionCheckBoxListener(PreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The cast requires this listener to be attached only to a CheckBoxPreference.
        AudioServiceController.getInstance().setHeadsetDetection(((CheckBoxPreference) preference).isChecked());
        return true;
    }
}
