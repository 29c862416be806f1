package com.jaltero.localfolder;

/**
 * A runnable to get notified when a thumbnail has been generated from a file
 */

class NotifyAdapterRunnable implements Runnable {
    final LocalFileListFragment fragment;

    NotifyAdapterRunnable(LocalFileListFragment localfilelistfragment) {
        this.fragment = localfilelistfragment;
    }

    @Override
    public void run() {
        // Called when thumbnail work ends. The adapter notification is posted to the UI thread,
        // where adapters must be changed.
        fragment.getActivity().runOnUiThread(new NotifyAdapterTask(this));
    }
}
