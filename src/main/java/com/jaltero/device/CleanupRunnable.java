/*
 * A Runnable that, when run, stops the fragment's mDNS service browsing, so the shutdown can run
 * on a thread of its own.
 */
package com.jaltero.device;

class CleanupRunnable implements Runnable {
	final ToshibaServerListFragment fragment;

	CleanupRunnable(ToshibaServerListFragment frag) {
		fragment = frag;
	}

	@Override
	public void run() {
		fragment.stopSmbBrowsing();
	}
}
