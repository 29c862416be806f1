package com.jaltero.goodplayer.gui;

import android.view.View;

import com.jaltero.goodplayer.R;

/**
 * Opens the URL stored in the online_help_url string resource through the about activity.
 */
class OnlineHelpClickListener implements View.OnClickListener {
    final HustAboutActivity hustAboutActivity;

    OnlineHelpClickListener(HustAboutActivity hustAboutActivity) {
        this.hustAboutActivity = hustAboutActivity;
    }

    @Override
    public void onClick(View v) {
        hustAboutActivity.openUrl(hustAboutActivity.getResources().getString(R.string.online_help_url));
    }
}
