/*
 * Stand-in for it.sauronsoftware.ftp4j.FTPDataTransferListener of the ftp4j FTP client, which no
 * registry serves. Written from its callers: hears the course of a download.
 */
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {
    /** The server accepted the transfer. */
    void started();

    /** That many more bytes arrived. */
    void transferred(int length);

    /** The whole file arrived and the server confirmed it. */
    void completed();

    /** abortCurrentDataTransfer stopped the transfer. */
    void aborted();

    /** The transfer broke off on an I/O error. */
    void failed();
}
