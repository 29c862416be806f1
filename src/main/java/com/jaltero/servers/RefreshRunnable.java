/*
 * Runnable that only stops the owning fragment's server search when run.
 */
package com.jaltero.servers;

class RefreshRunnable implements Runnable {
	final SharedServerListFragment owner;
	
	RefreshRunnable(SharedServerListFragment fragment) {
		owner = fragment;
	}
	
    @Override
    public void run() {
    	owner.stopSearching();
    }        
}
