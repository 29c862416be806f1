/*
 * Kinds of server an entry can have; UNKNOWN_SERVER is its default.
 */
package com.jaltero.servers;

public enum ServerType {
	UPNP_SERVER,
	SAMBA_SERVER,
	WEBDAV_SERVER,
	FTP_SERVER,
	SFTP_SERVER,
	UNKNOWN_SERVER
}
