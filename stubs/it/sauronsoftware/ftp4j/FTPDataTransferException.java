/*
 * Stand-in for it.sauronsoftware.ftp4j.FTPDataTransferException of the ftp4j FTP client, which
 * no registry serves. Written from its callers. A data transfer failed on an I/O error.
 */
package it.sauronsoftware.ftp4j;

public class FTPDataTransferException extends Exception {
    private static final long serialVersionUID = 1L;

    public FTPDataTransferException(String message, Throwable cause) {
        super(message, cause);
    }
}
