package com.jaltero.localfolder;

import android.app.Activity;

/**
 * A runnable to get notified when a thumbnail has been generated from a file
 */

class NotifyAdapterRunnable implements Runnable {
    final LocalFileListFragment fragment;

    NotifyAdapterRunnable(LocalFileListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Called when thumbnail work ends. The adapter notification is posted to the UI thread,
        // where adapters must be changed; a fragment left meanwhile has no activity and no list.
        Activity activity = fragment.getActivity();
        if (activity != null)
            activity.runOnUiThread(new NotifyAdapterTask(this));
    }
}
