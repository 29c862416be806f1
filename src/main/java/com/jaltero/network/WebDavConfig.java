/*
 * Holds the connection settings for one WebDAV server, starting from placeholder defaults, and
 * renders a short label for it. toString uses remotePath when it is non-empty, otherwise
 * serverUrl, and appends "-username" only for a non-empty username; for example, remotePath
 * "/music" with username "bob" gives "[WebDAV]/music-bob".
 */
package com.jaltero.network;

public class WebDavConfig {
	private String serverUrl = "http://www.media-server.example/";
	private String username = "user";
	private String password = "password";
	private String remotePath;

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	@Override
	public String toString() {
		if(remotePath != null && remotePath.length() > 0) {
			return "[WebDAV]" + remotePath + ((username!=null&&username.length()>0)?"-" + username : "");
		} else {
			return "[WebDAV]" + serverUrl + ((username!=null&&username.length()>0)?"-" + username : "");
		}
	}
}
