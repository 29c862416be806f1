/*
 * Stand-in for it.sauronsoftware.ftp4j.FTPIllegalReplyException of the ftp4j FTP client, which no registry serves.
 * Written from its callers. The server sent a reply that does not follow the protocol.
 */
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception {
    private static final long serialVersionUID = 1L;

    public FTPIllegalReplyException(String message) {
        super(message);
    }
}
