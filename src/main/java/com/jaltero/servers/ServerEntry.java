/*
 * Value holder for one server: its type plus address, path, port, user name and password, all kept
 * as strings. getLabel and toString map the type to display text. equals treats two entries as the
 * same server when type and path match, which is what contains and remove on lists of found
 * servers go by.
 */
package com.jaltero.servers;

/**
* Entity class representing a server
*
*/
public class ServerEntry {
	
	public static String UPNP_LABEL = "UPnPServer";
	public static String SMB_LABEL = " SMBServer";
	public static String WEBDAV_LABEL = "WebDavServer";
	public static String FTP_LABEL = "FTPServer";

	/**
	 * Entries start as UNKNOWN_SERVER until setType is called, so both label methods give
	 * "[Unknown]".
	 */
	private ServerType type = ServerType.UNKNOWN_SERVER;
	private String address;
	private String path;
	/**
	 * Kept as text; an event port such as 445 is stored as "445".
	 */
	private String port;
	private String userName;
	private String password;
	
	public ServerType getType() {
		return type;
	}
	
	public void setType(ServerType type) {
		this.type = type;
	}
	
	public void setAddress(String serverAddress) {
		this.address = serverAddress;
	}

	public String getAddress() {
		return address;
	}
	
	public void setPath(String serverPath) {
		this.path = serverPath;
	}
	
	public String getPath() {
		return path;
	}

	public void setPort(String port) {
		this.port = port;
	}
	
	public String getPort() {
		return port;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getLabel() {
		// Types without a case, SFTP_SERVER and UNKNOWN_SERVER, fall to the default and keep this
		// text.
		String label = "[Unknown]";
		
		switch(type) {
		case UPNP_SERVER:
			label = UPNP_LABEL;
			break;
		case SAMBA_SERVER:
			label = SMB_LABEL;
			break;
		case WEBDAV_SERVER:
			label = WEBDAV_LABEL;
			break;
		case FTP_SERVER:
			label = FTP_LABEL;
			break;
		default:
			label = "[Unknown]";
			break;
		}
		
		return label;
	}
	
	@Override
	public boolean equals(Object entry) {
		// Matching type and path return true; otherwise the result is identity from Object.equals.
		// The argument is cast without a check, so it must be a ServerEntry, and this entry's path
		// must not be null.
		if (this.type == ((ServerEntry)entry).type && this.path.equals(((ServerEntry)entry).path)){
			return true;
		}
		return super.equals(entry);
	}
	
	@Override
	public String toString() {
		String label = "[Unknown]";
		
		switch(type) {
		case UPNP_SERVER:
			label = "[UPnP]";
			break;
		case SAMBA_SERVER:
			label = "[SMB]";
			break;
		case WEBDAV_SERVER:
			label = "[WebDAV]";
			break;
		case FTP_SERVER:
			label = "[FTP]";
			break;
		default:
			label = "[Unknown]";
			break;
		}
		
		// Example: an FTP entry with path "share" gives "[FTP]share", with no space between.
		return label + this.path;
	}
}
