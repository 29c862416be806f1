package com.jaltero.goodplayer.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reloads the folder browser when storage is mounted, unmounted, removed or ejected.
 */
class MediaReceiver extends BroadcastReceiver {
    final BrowserActivity activity;

    MediaReceiver(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.refresh();
    }
}
