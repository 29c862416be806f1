/*
 * Locks the player screen on click, setting the locked flag before calling lockScreen.
 */
package com.jaltero.goodplayerpro;

import android.view.View;

class ViewClickListener implements View.OnClickListener {
    final HustPlayerActivity activity;

    ViewClickListener(HustPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.locked = true;
        activity.lockScreen();
    }
}
