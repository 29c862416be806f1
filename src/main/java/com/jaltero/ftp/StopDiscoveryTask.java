/*
 * Closes JmDNS off the UI thread; onDestroy runs it on a new thread.
 */
package com.jaltero.ftp;

class StopDiscoveryTask implements Runnable {
	final FtpServerListFragment fragment;
	StopDiscoveryTask(final FtpServerListFragment frag) {
		this.fragment = frag;
	}
	@Override
	public void run() {
		fragment.stopDiscovery();
		
	}
}
