/*
 * Value holder for a network file: the name and URL are set at construction, the size stays 0
 * until setSize is called, and toString returns the name.
 */
package com.jaltero.network;

public class NetworkFileInfo {
	private String name;
	private long size = 0;
	private String url;

	public NetworkFileInfo(String name, String url) {
		this.name = name;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public long getSize() {
		return size;
	}

	@Override
	public String toString() {
		return name;
	}
}
