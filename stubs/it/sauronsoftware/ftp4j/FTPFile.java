/*
 * Stand-in for it.sauronsoftware.ftp4j.FTPFile of the ftp4j FTP client, which no registry serves.
 * Written from its callers: one entry of a directory listing, read from commons-net's FTPFile.
 */
package it.sauronsoftware.ftp4j;

public class FTPFile {
    private final org.apache.commons.net.ftp.FTPFile file;

    FTPFile(org.apache.commons.net.ftp.FTPFile file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public long getSize() {
        return file.getSize();
    }

    /**
     * 0 file, 1 directory, 2 link (commons-net uses the same numbers).
     */
    public int getType() {
        return file.getType();
    }
}
