package com.jaltero.goodplayer.gui;

import android.view.View;

import com.jaltero.goodplayer.R;

/**
 * Opens the URL stored in the facebook_url string resource through the about activity.
 */
class FacebookClickListener implements View.OnClickListener {
    final HustAboutActivity hustAboutActivity;

    FacebookClickListener(HustAboutActivity hustAboutActivity) {
        this.hustAboutActivity = hustAboutActivity;
    }

    @Override
    public void onClick(View v) {
        hustAboutActivity.openUrl(hustAboutActivity.getResources().getString(R.string.facebook_url));
    }
}
