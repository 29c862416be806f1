/*
 * When run, refreshes the activity's track menus by calling updateTrackMenus with true.
 */
package com.jaltero.goodplayerpro;

class ShowOverlayRunnable implements Runnable {
    final HustPlayerActivity activity;

    ShowOverlayRunnable(HustPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateTrackMenus(true);
    }
}
