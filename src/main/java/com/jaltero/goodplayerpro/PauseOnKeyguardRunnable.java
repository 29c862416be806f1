/*
 * Pauses playback if it is running while the device shows its lock screen; with no player, or when
 * already paused, it does nothing.
 */
package com.jaltero.goodplayerpro;

import android.app.KeyguardManager;
import android.content.Context;

class PauseOnKeyguardRunnable implements Runnable {
    final HustPlayerActivity activity;

    PauseOnKeyguardRunnable(HustPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.libVlc != null) {
            if (activity.libVlc.isPlaying()) {
                KeyguardManager km = (KeyguardManager) activity
                        .getSystemService(Context.KEYGUARD_SERVICE);
                // The keyguard is checked when the runnable executes, so an unlocked screen leaves
                // playback going.
                if (km.inKeyguardRestrictedInputMode()) {/* in lock screen */
                    activity.libVlc.pause();
                }
            }
        }
    }
}
