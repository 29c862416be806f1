package com.jaltero.goodplayer.gui;

import android.view.View;

/**
 * Opens the app's market page, found by its package name, through the about activity.
 */
class RateClickListener implements View.OnClickListener {
    final HustAboutActivity hustAboutActivity;

    RateClickListener(HustAboutActivity hustAboutActivity) {
        this.hustAboutActivity = hustAboutActivity;
    }

    @Override
    public void onClick(View v) {
        hustAboutActivity.openUrl("market://details?id=" + hustAboutActivity.getPackageName());
    }
}
