/*
 * Stand-in for it.sauronsoftware.ftp4j.FTPClient of the ftp4j FTP client, which no registry
 * serves. Written from its callers; it hands each call on to commons-net's FTPClient. As in ftp4j,
 * data transfers use passive mode and binary type, the control charset defaults to UTF-8, a
 * refused command throws FTPException with the server's reply, and connect/disconnect throw
 * IllegalStateException when already connected / not connected.
 */
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.parser.ParserInitializationException;
import org.apache.commons.net.io.CRLFLineReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class FTPClient {
    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient() {
        // commons-net opens the control streams in the encoding set before connecting; as in ftp4j
        // a new charset takes effect at once, so they are opened again in it
        @Override
        public void setControlEncoding(String encoding) {
            super.setControlEncoding(encoding);
            if (isConnected()) {
                try {
                    _controlInput_ = new CRLFLineReader(new InputStreamReader(_input_, encoding));
                    _controlOutput_ = new BufferedWriter(new OutputStreamWriter(_output_, encoding));
                } catch (UnsupportedEncodingException e) {
                    // kept as set: the next listing, read in it, fails with this IOException
                }
            }
        }
    };
    private String charset = "UTF-8";
    /** The data stream of the download under way, or null. */
    private volatile InputStream dataStream;
    private volatile boolean aborted;
    private volatile boolean sendAbor;

    /**
     * @return the lines of the server's welcome
     */
    public String[] connect(String host, int port) throws IllegalStateException, IOException,
            FTPIllegalReplyException, FTPException {
        if (ftp.isConnected()) {
            throw new IllegalStateException("Client already connected");
        }
        // commons-net reads the control channel in the encoding set before connecting
        ftp.setControlEncoding(charset);
        try {
            ftp.connect(host, port);
        } catch (MalformedServerReplyException e) {
            throw new FTPIllegalReplyException(e.getMessage());
        }
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            String reply = reply();
            ftp.disconnect();
            throw new FTPException(reply);
        }
        ftp.enterLocalPassiveMode();
        return ftp.getReplyStrings();
    }

    public void login(String username, String password) throws IllegalStateException, IOException,
            FTPIllegalReplyException, FTPException {
        if (!ftp.login(username, password) || !ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
            throw new FTPException(reply());
        }
    }

    /**
     * The charset of names on the control channel and in listings.
     */
    public void setCharset(String charset) {
        this.charset = charset;
        ftp.setControlEncoding(charset);
    }

    public void changeDirectory(String path) throws IllegalStateException, IOException,
            FTPIllegalReplyException, FTPException {
        if (!ftp.changeWorkingDirectory(path)) {
            throw new FTPException(reply());
        }
    }

    public String currentDirectory() throws IllegalStateException, IOException,
            FTPIllegalReplyException, FTPException {
        String path = ftp.printWorkingDirectory();
        if (path == null) {
            throw new FTPException(reply());
        }
        return path;
    }

    /**
     * The entries of the current directory, without "." and "..".
     */
    public FTPFile[] list() throws IllegalStateException, IOException, FTPIllegalReplyException,
            FTPException, FTPDataTransferException, FTPAbortedException, FTPListParseException {
        org.apache.commons.net.ftp.FTPFile[] files;
        try {
            files = ftp.listFiles();
        } catch (ParserInitializationException e) {
            throw new FTPListParseException(e.getMessage());
        }
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            throw new FTPException(reply());
        }
        ArrayList<FTPFile> list = new ArrayList<FTPFile>();
        for (org.apache.commons.net.ftp.FTPFile file : files) {
            if (!file.getName().equals(".") && !file.getName().equals("..")) {
                list.add(new FTPFile(file));
            }
        }
        return list.toArray(new FTPFile[list.size()]);
    }

    public void deleteFile(String path) throws IllegalStateException, IOException,
            FTPIllegalReplyException, FTPException {
        if (!ftp.deleteFile(path)) {
            throw new FTPException(reply());
        }
    }

    /**
     * Removes an empty directory.
     */
    public void deleteDirectory(String path) throws IllegalStateException, IOException,
            FTPIllegalReplyException, FTPException {
        if (!ftp.removeDirectory(path)) {
            throw new FTPException(reply());
        }
    }

    public long fileSize(String path) throws IllegalStateException, IOException,
            FTPIllegalReplyException, FTPException {
        String size = ftp.getSize(path);
        if (size == null) {
            throw new FTPException(reply());
        }
        try {
            return Long.parseLong(size.trim());
        } catch (NumberFormatException e) {
            throw new FTPIllegalReplyException(reply());
        }
    }

    /**
     * Downloads the remote file into the local one, from restartAt on (appending to the local
     * file when restartAt is above 0), telling the listener how it goes.
     */
    public void download(String remoteFileName, File localFile, long restartAt,
            FTPDataTransferListener listener) throws IllegalStateException, FileNotFoundException,
            IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException,
            FTPAbortedException {
        OutputStream out = new FileOutputStream(localFile, restartAt > 0);
        try {
            ftp.setRestartOffset(restartAt);
            InputStream in = ftp.retrieveFileStream(remoteFileName);
            if (in == null) {
                throw new FTPException(reply());
            }
            aborted = false;
            dataStream = in;
            IOException failure = null;
            try {
                listener.started();
                byte[] buffer = new byte[8192];
                int n;
                while (!aborted && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    listener.transferred(n);
                }
            } catch (IOException e) {
                failure = e;
            } finally {
                dataStream = null;
                in.close();
            }
            // the server's reply to the transfer: success only if it sent everything
            boolean done = ftp.completePendingCommand();
            if (aborted) {
                if (sendAbor) {
                    ftp.abort();
                }
                listener.aborted();
                throw new FTPAbortedException("Data transfer aborted");
            }
            if (failure != null || !done) {
                listener.failed();
                if (failure != null) {
                    throw new FTPDataTransferException("I/O error in data transfer", failure);
                }
                throw new FTPException(reply());
            }
            listener.completed();
        } finally {
            out.close();
        }
    }

    /**
     * Stops the download under way, if any, by closing its data connection; with sendAborCommand
     * the server is also sent ABOR. It may be called again, also from the listener.
     */
    public void abortCurrentDataTransfer(boolean sendAborCommand) throws IOException,
            FTPIllegalReplyException {
        InputStream in = dataStream;
        if (in == null || aborted) {
            return;
        }
        sendAbor = sendAborCommand;
        aborted = true;
        in.close();
    }

    /**
     * Closes the connection, first sending QUIT if sendQuitCommand.
     */
    public void disconnect(boolean sendQuitCommand) throws IllegalStateException, IOException,
            FTPIllegalReplyException, FTPException {
        if (!ftp.isConnected()) {
            throw new IllegalStateException("Client not connected");
        }
        try {
            if (sendQuitCommand && !ftp.logout()) {
                throw new FTPException(reply());
            }
        } finally {
            ftp.disconnect();
        }
    }

    private String reply() {
        String reply = ftp.getReplyString();
        return reply == null ? "" : reply.trim();
    }
}
