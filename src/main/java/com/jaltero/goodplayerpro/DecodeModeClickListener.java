/*
 * Applies a choice from a two-entry decoding dialog: the setting is written to shared preferences,
 * passed to the player, reported to the activity and reflected in the menu title.
 */
package com.jaltero.goodplayerpro;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaltero.goodplayer.R;

class DecodeModeClickListener implements DialogInterface.OnClickListener {
    final HustPlayerActivity activity;
    final int currentChoice;

    DecodeModeClickListener(HustPlayerActivity activity, int currentChoice) {
        this.activity = activity;
        this.currentChoice = currentChoice;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Picking the entry that is already active only dismisses the dialog, with nothing saved
        // or applied.
        if (which != currentChoice) {
            boolean iomx;
            // Entry 0 turns enable_iomx on and any other index turns it off; for example index 1
            // gives false and the software-decode title.
            if (which == 0) {
                iomx = true;
            } else {
                iomx = false;
            }
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("enable_iomx", iomx);
            editor.commit();
            activity.libVlc.setIomx(iomx);
            activity.onPreferenceChanged("enable_iomx");

            activity.hardwareDecodeItem
                    .setTitle(iomx ? R.string.video_player_menu_hardware_decode
                            : R.string.video_player_menu_software_decode);
        }
        dialog.dismiss();
    }
}
