/*
 * Runs on the discovery thread: restarts JmDNS browsing, then blocks while scanning the subnet on
 * port 21.
 */
package com.jaltero.ftp;

class RestartDiscoveryTask implements Runnable {
	final FtpServerListFragment fragment;
	RestartDiscoveryTask(final FtpServerListFragment frag) {
		this.fragment = frag;
	}
	@Override
	public void run() {
		fragment.stopDiscovery();
		fragment.startDiscovery();
		int[] ports={21};
		fragment.scanForServers(ports);
		
	}
}
