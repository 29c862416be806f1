package com.jaltero.ftp;

/**
 * Holds one FTP connection entry. The defaults cover an entry built with only a host: anonymous
 * login, port "21", UTF-8, passive mode and root path.
 */
public class FtpServerInfo {

	private String host;
	private String name;
	private String username = "anonymous";
	private String password = "password";
	private String port = "21";
	private String encoding = "utf-8";
	/**
	 * 1 means passive and 0 means active. The edit dialog maps its checkbox onto these two values.
	 */
	private int passiveMode = 1;
	private String path = "/";

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	public void setPassiveMode(int passiveMode) {
		this.passiveMode = passiveMode;
	}

	/**
	 * @param host
	 *            the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username
	 *            the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the port
	 */
	public String getPort() {
		return port;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public void setPort(String port) {
		this.port = port;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * @return the passiveMode
	 */
	public int getPassiveMode() {
		return passiveMode;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Prefers the alias and falls back to the host, then appends the user name if it is set. For
	 * example, host "h" with the default user gives "[FTP]h-anonymous".
	 */
	@Override
	public String toString() {

		return (name != null && name.length() > 0 ? "[FTP]" + name : "[FTP]" + host)
				+ (username != null && username.length() > 0 ? "-" + username
						: "");
		
	}

}
