/*
 * Keeps the BridgeHost it was built with as its owner.
 */
package com.google.android.gms.bridge;

class ServiceBridge implements BridgeCallback {
    
	final BridgeHost owner;
	
	ServiceBridge(BridgeHost host) {
		owner = host;
	}
}
