/*
 * Holds one saved direct stream, a URL and a display name. toString supplies the row text that
 * ArrayAdapter shows: the name, else the URL, else a fixed fallback text.
 */
package com.jaltero.network;

public class DirectStreamInfo {
	private String url;
	private String name;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		if (name != null)
			return name;
		else if (url != null)
			return url;
		else
			return "haha error";
	}
}
