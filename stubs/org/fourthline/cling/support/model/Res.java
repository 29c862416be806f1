/*
 * Stand-in for Cling's org.fourthline.cling.support.model.Res (UPnP library, not served): a
 * DIDL-Lite resource, its URL and size in bytes (null when not given).
 */
package org.fourthline.cling.support.model;

public class Res {

	private final String value;
	private final Long size;

	public Res(String value, Long size) {
		this.value = value;
		this.size = size;
	}

	public String getValue() {
		return value;
	}

	public Long getSize() {
		return size;
	}
}
