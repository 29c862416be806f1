/*
 * Posted to the UI thread by NotifyAdapterRunnable. It tells the fragment's adapter that its rows
 * changed so new thumbnails get drawn.
 */
package com.jaltero.localfolder;

class NotifyAdapterTask implements Runnable {
    final NotifyAdapterRunnable notifier;

    NotifyAdapterTask(NotifyAdapterRunnable notifier) {
        this.notifier = notifier;
    }

    @Override
    public void run() {
        this.notifier.fragment.adapter.notifyDataSetChanged();
    }
}
