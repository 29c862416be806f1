/*
 * Stand-in for Cling's org.fourthline.cling.support.model.BrowseFlag (UPnP library, not served).
 */
package org.fourthline.cling.support.model;

public enum BrowseFlag {

	DIRECT_CHILDREN("BrowseDirectChildren");

	private final String protocolString;

	BrowseFlag(String protocolString) {
		this.protocolString = protocolString;
	}

	@Override
	public String toString() {
		return protocolString;
	}
}
