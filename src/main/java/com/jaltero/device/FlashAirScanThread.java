package com.jaltero.device;

import android.text.TextUtils;

import com.jaltero.flashair.FlashAirApi;
import com.jaltero.goodplayerpro.MainActivity;

import java.util.regex.Pattern;

/**
 * Looks for a FlashAir card and adds it to the fragment's list of servers.
 */
class FlashAirScanThread extends Thread {
    final ToshibaServerListFragment fragment;
    // The card found, or null; NotifyAdapterRunnable puts it in the list on the UI thread.
    String flashAirName;
    FlashAirScanThread(final ToshibaServerListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        final String flashAirName = FlashAirApi.getState();
        // Accepts only "flashair_" plus exactly 12 letters or digits, 21 characters in all.
        final Pattern pathPattern = Pattern.compile("^flashair_[A-Za-z0-9]{12}$");

        if (!TextUtils.isEmpty(flashAirName) && pathPattern.matcher(flashAirName).matches()) {
            this.flashAirName = flashAirName;
        }

        // Null once the fragment is detached; the refresh is then skipped.
        final MainActivity mainActivity = (MainActivity)this.fragment.getActivity();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new NotifyAdapterRunnable(this));
        }
    }
}
