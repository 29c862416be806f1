/*
 * Stand-in for it.sauronsoftware.ftp4j.FTPAbortedException of the ftp4j FTP client, which no registry serves.
 * Written from its callers. A data transfer was aborted by abortCurrentDataTransfer.
 */
package it.sauronsoftware.ftp4j;

public class FTPAbortedException extends Exception {
    private static final long serialVersionUID = 1L;

    public FTPAbortedException(String message) {
        super(message);
    }
}
