/*
 * Stand-in for it.sauronsoftware.ftp4j.FTPException of the ftp4j FTP client, which no registry
 * serves. Written from its callers. The server refused a command; the message is its reply.
 */
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {
    private static final long serialVersionUID = 1L;

    public FTPException(String message) {
        super(message);
    }
}
