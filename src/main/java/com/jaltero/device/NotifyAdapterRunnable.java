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
        // Posted through runOnUiThread, since adapter changes must reach the UI thread. Cleared
        // first, so a card that is gone drops from the list and a found one shows once.
        this.owner.fragment.extraEntries.clear();
        if (this.owner.flashAirName != null)
            this.owner.fragment.extraEntries.add(this.owner.flashAirName);
        this.owner.fragment.adapter.notifyDataSetChanged();
    }
}
