/*
 * Click handler that builds a send-to intent with a bare mailto address, so no recipient is filled
 * in, adds the subject fixed at construction, and starts it from the about activity.
 */
package com.jaltero.goodplayer.gui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens a new email with the given subject through the about activity.
 */
class EmailClickListener implements View.OnClickListener {
    final HustAboutActivity hustAboutActivity;
    final String subject;

    EmailClickListener(HustAboutActivity hustAboutActivity, String subject) {
        this.hustAboutActivity = hustAboutActivity;
        this.subject = subject;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        hustAboutActivity.startActivity(intent);
    }
}
