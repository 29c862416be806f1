/*
 * Routes three broadcasts to the player activity: battery updates refresh the battery text, and
 * the sleep and playlist-end actions close the activity.
 */
package com.jaltero.goodplayerpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PlaybackBroadcastReceiver extends BroadcastReceiver {
    final HustPlayerActivity activity;

    PlaybackBroadcastReceiver(HustPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {
            // A level of 57 becomes "57%" and a missing extra reads as 0. The text is kept on the
            // activity so a menu item created later can still show it.
            int level = intent.getIntExtra("level", 0);
            activity.batteryText = String.format("%d%%", level);

            if (activity.batteryItem != null) {
                activity.batteryItem.setTitle(activity.batteryText);
            }

        } else if (action.equalsIgnoreCase("org.videolan.vlc.SleepIntent")) {
            activity.finish();

        } else if (action.equalsIgnoreCase(HustPlayerActivity.REACH_PLAYLIST_END)) {
            AudioServiceController.getInstance().hideNotification();

            activity.finish();

        }
    }
}
