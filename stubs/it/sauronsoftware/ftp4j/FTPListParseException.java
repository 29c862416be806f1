/*
 * Stand-in for it.sauronsoftware.ftp4j.FTPListParseException of the ftp4j FTP client, which no registry serves.
 * Written from its callers. The server's directory listing could not be parsed.
 */
package it.sauronsoftware.ftp4j;

public class FTPListParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public FTPListParseException(String message) {
        super(message);
    }
}
