/*
 * Runs the fragment's stopDiscovery, so that onDestroy can close mDNS discovery on a separate
 * thread.
 */
package com.jaltero.samba;

class StopDiscoveryTask implements Runnable {
    final SambaServerListFragment fragment;
    
    StopDiscoveryTask(SambaServerListFragment fragment) {
        super();
        this.fragment = fragment;
    }
    
    @Override
    public void run() {
        fragment.stopDiscovery();
    }
}
