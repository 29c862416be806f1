/*
 * Settings-screen click handler, the API 14 counterpart of the checkbox variant: it reads the
 * two-state preference and forwards the checked state to the shared audio service controller.
 */
package com.jaltero.goodplayer.gui;

import android.annotation.TargetApi;
import android.os.Build;
import android.preference.Preference;
import android.preference.TwoStatePreference;

import com.jaltero.goodplayerpro.AudioServiceController;

/**
 * Passes the new state of the headset detection switch to the audio service.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class HeadsetDetectionSwitchListener implements Preference.OnPreferenceClickListener {
    final PreferencesActivity activity;

    HeadsetDetectionSwitchListener(PreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Casting to TwoStatePreference lets this listener serve any two-state preference,
        // checkbox or switch.
        AudioServiceController.getInstance().setHeadsetDetection(((TwoStatePreference) preference).isChecked());
        return true;
    }
}
