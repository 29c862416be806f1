/*
 * Restarts discovery, stopping before starting, then asks the fragment to scan the fixed list of
 * ports below.
 */
package com.jaltero.servers;

class PortScanRunnable implements Runnable {
	final SharedServerListFragment owner;
	
	PortScanRunnable(SharedServerListFragment fragment) {
		owner = fragment;
	}
    
        @Override
        public void run() {
            owner.stopSearching();
            owner.startSearching();
            int [] ports = { 139, 445, 21 };
            owner.scanForServers(ports);
        }
    }
