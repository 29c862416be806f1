package com.jaltero.device;

/**
 * Refresh view, in case we found FlashAir.
 */
class NotifyAdapterRunnable implements Runnable {
    final FlashAirScanThread owner;

    NotifyAdapterRunnable(final FlashAirScanThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Posted through runOnUiThread, since adapter changes must reach the UI thread.
        this.owner.fragment.adapter.notifyDataSetChanged();
    }
}
