package com.jaltero.network.download;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import com.jaltero.goodplayer.UiUtils;
import com.jaltero.goodplayerpro.GoodPlayerApplication;

import com.jaltero.samba.LibSamba;
import com.jaltero.util.DownloadUtils;
import com.jaltero.util.Logger;
import com.jaltero.util.MediaUtil;
import com.jaltero.util.StorageUtil;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class DownloadTask2 extends AsyncTask {
    /**
     * Created on the first addListener call; the same listener object is never added twice.
     */
    protected List<DownloadTaskCallback> listeners;

    /**
     * Buffers written since the last status-2 report; reset after every second buffer.
     */
    int readCount = 0;
    /**
     * The persisted record this run takes its URL, offset and sizes from and writes its progress
     * back into.
     */
    DownloadTask taskInfo = null;
    /**
     * Reads take up to 512000 bytes, the same length passed to the Samba read. Each task has its
     * own array, as two downloads run at once.
     */
    private byte[] readBuffer = new byte[512000];
    /**
     * Offset at which this run began writing, so bytes fetched by earlier runs are left out of the
     * speed.
     */
    private long startOffset = 0;
    /**
     * Absolute count of bytes in the local file, measured from offset 0.
     */
    long downloadedBytes = 0;
    /**
     * Time the read loop started, the base for currentSpeed.
     */
    long startTime = 0;
    /**
     * Last code passed to setError; -1 until an error is recorded.
     */
    private int errorCode = -1;
    /**
     * Volatile because cancel() writes it from another thread while the background loop reads it.
     */
    volatile boolean cancelled = false;
    private boolean paused = false;
    private HttpURLConnection connection = null;
    private InputStream inputStream = null;
    private RandomAccessFile randomAccessFile = null;
    StringBuilder timeBuilder = new StringBuilder();

    private boolean isSamba = false;

    /**
     * Mirrors the task's status; the read loop keeps going only while it is 0, 1 or 2.
     */
    public int state;

    public DownloadTask2(DownloadTask mediaInfo) {
        if(mediaInfo.getUrl().startsWith("smb://")){
            isSamba = true;
        }else {
            isSamba =false;
        }
        taskInfo = mediaInfo;
        state = mediaInfo.getStatus();
    }

    /**
     * Returns null if setup throws; the connection is not opened here. With startPosition 4000 and
     * totalSize 10000 the header is "bytes=4000-10000"; with totalSize 0 it is
     * "bytes=4000-".
     */
    private HttpURLConnection openConnection(String url, long startPosition, long totalSize) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("GET");
            con.setAllowUserInteraction(true);

            // Credentials embedded in the URL become a Basic Authorization header.
            addAuthHeaders(url, con);

            //设置Range的话就表示是第二次下载或者继续下载，用于断点续传
            Logger.debug("GoodPlayerDownloadTask", "startPosition: " + startPosition);
            String range = "bytes=" + startPosition + "-";
            if(totalSize > 0 && totalSize > startPosition)
                range += totalSize;
            con.setRequestProperty("Range", range);
            /**
             * 超时检查
             */
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
        } catch (Exception e) {
            Logger.error("GoodPlayerDownloadTask","openConnection error");
            e.printStackTrace();
            con = null;
        }
        return con;
    }

    /**
     * Keeps the specific code for getErrorCode while the status always becomes 5, which is
     * persisted and reported like any other change.
     */
    void setError(int errorCode) {
        this.errorCode = errorCode;
        updateStatus(5);
    }

    /**
     * Resumes from the length of an existing local file. The URL must carry user info as
     * user:password. A failed connect, login or reply sets error 3; transfer failures reach the
     * listener. The client is disconnected in every case.
     */
    private void downloadFtp(String url, String fileName) {
        URI uri = URI.create(url);
        // The limit of 2 keeps every ':' after the first inside the password: u:p:q gives u and
        // p:q.
        String[] userInfo = uri.getUserInfo().split(":", 2);
        String username = userInfo[0];
        String password = userInfo[1];
        String host = uri.getHost();
        String remoteFilePath = uri.getPath().substring(1);//去掉初始的一个'/'号
        Integer port = uri.getPort();
        FTPClient ftpClient = new FTPClient();
        // Runs before the local paths are built, so a missing file name or save path already has
        // its default.
        prepareTaskInfo(url, fileName);
        try {
            ftpClient.connect(host, port);
            ftpClient.login(username, password);

            File tempDirectory = new File(taskInfo.getSavePath());
            if (!tempDirectory.exists())
                tempDirectory.mkdirs();
            File tempFile = new File(taskInfo.getSavePath()+File.separator+taskInfo.getFileName());
            // The length of an existing local file counts as bytes already fetched, so the
            // transfer restarts at that offset.
            long resumeFrom = 0;
            if (tempFile.exists()) {
                resumeFrom = tempFile.length();
                taskInfo.setDownloadedSize(resumeFrom);
            }

            // The server is only asked for the size when no total is stored yet.
            if (taskInfo.getTotalSize() <= 0) {
                taskInfo.setTotalSize(ftpClient.fileSize(remoteFilePath));
            }
            downloadedBytes = resumeFrom;
            // ftp4j's download restarts at resumeFrom, reports the transfer to FtpTaskListener and
            // returns only once the transfer ends or fails.
            ftpClient.download(remoteFilePath, tempFile, resumeFrom, new FtpTaskListener(this, ftpClient));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            setError(3);
        } catch (FTPIllegalReplyException e) {
            e.printStackTrace();
            setError(3);
        } catch (FTPException e) {
            e.printStackTrace();
            setError(3);
        } catch (FTPDataTransferException e) {
            e.printStackTrace();
        } catch (FTPAbortedException e) {
            // ignored
        } finally {
            try {
                // true sends QUIT before closing the connection.
                ftpClient.disconnect(true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (FTPIllegalReplyException e) {
                e.printStackTrace();
            } catch (FTPException e) {
                e.printStackTrace();
            }
        }
    }

    private void addAuthHeaders(String uri, HttpURLConnection con) {
        URI parsedUri = URI.create(uri);
        String userInfo = parsedUri.getUserInfo();
        if(userInfo != null) {
            // NO_WRAP keeps the Base64 text on one line, since a header value can't hold a line
            // break.
            String authHeaderValue = "Basic " + Base64.encodeToString(userInfo.getBytes(), Base64.NO_WRAP);
            con.setRequestProperty("Authorization", authHeaderValue);
        }
    }

    /**
     * Called from the background thread at each transition. Only a task with a database id other
     * than -1 is written back, and updateTask also stamps its done date. publishProgress then
     * makes onProgressUpdate notify the listeners on the UI thread.
     */
    final void updateStatus(int status) {
        state = status;
        taskInfo.setStatus(status);
        if(taskInfo.getDownloadId() != -1) {
            DownloadProviderManager.updateTask(taskInfo);
        }
        publishProgress(new Void[0]);
    }

    /**
     * Handles both HTTP and Samba: each path works out connectionSize, the offset at which the
     * file is complete, then both share one read loop that writes into the local file from
     * startOffset. The status goes to 1 at the start, 2 at progress reports, 3 on completion, 6 on
     * cancel, or 5 through setError.
     */
    private void downloadHttp(String url, String fileName) {
        if(url.startsWith("smb://")){
            //Samba
            isSamba = true;
        }else {
            isSamba =false;
        }
        Logger.debug("GoodPlayerDownloadTask", "doNetConnect:" + fileName);
        // Returns without any status change when there is no URL or no task.
        if (MediaUtil.isNullOrEmpty(url) || taskInfo == null) {
            return;
        }


        boolean isNetAvai = StorageUtil.isNetworkAvailable(GoodPlayerApplication.getAppContext());
        if (isNetAvai != true) {
            setError(3);
            return;
        }
        // Set before the loop guard is reached, so a stored status outside 0 to 2 doesn't stop a
        // restarted download.
        updateStatus(1);
        startOffset = taskInfo.getDownloadedSize();
        long totalSize = taskInfo.getTotalSize();

        // A file already fully fetched, such as 10000 of 10000 bytes, is marked complete without a
        // request.
        if(startOffset == totalSize && totalSize > 0) {
            updateStatus(3);
            return;
        }
        if(!isSamba){
            connection = openConnection(url, startOffset, totalSize);
            if (connection == null) {
                Logger.info("GoodPlayerDownloadTask", "HttpURLConnection init error");
                setError(3);
                return;
            }
        }

        try {
            long connectionSize =0;

            if(!isSamba){
                connection.connect();
                // getContentLength gives -1 when the server sends no length; that passes the check
                // below and disables every size-based completion test, so such a download
                // completes only at end of stream.
                connectionSize = connection.getContentLength();

                int resCode = connection.getResponseCode();
                if ((resCode == -1) || (connectionSize == 0)) {
                    Logger.info("GoodPlayerDownloadTask", "getResponseCode = -1 or getContentLength = 0 -- resCode = " + resCode);
                    setError(3);
                    return;
                }

                // A server that ignores Range answers 200 with the whole file, written from 0.
                if (resCode == HttpURLConnection.HTTP_OK)
                    startOffset = 0;
                // A 206 answer's length covers only the rest: a start of 4000 plus 6000 remaining
                // gives 10000, the offset at which the file is complete.
                if (connectionSize > 0)
                    connectionSize = startOffset + connectionSize;

            }else{
                // The directory is the URL up to and including its last '/', opened before the
                // file size is read.
                int index = url.lastIndexOf("/") + 1;
                int resCode = LibSamba.getInstance().openDir(url.substring(0,index));
                connectionSize =  LibSamba.getInstance().getFileSize(url);
                if(resCode < 0 || connectionSize<= 0){
                    setError(3);
                    return;
                }
            }

            // A total that is still unknown takes connectionSize, which is -1 for HTTP without a
            // length.
            if (totalSize <= 0) {
                taskInfo.setTotalSize(connectionSize);
                totalSize = connectionSize;
            }
            // Runs only after the size is known, and also resets the task's start time.
            prepareTaskInfo(url, fileName);

            int fileHandle= -1;
            if(!isSamba){
                // A response sent with gzip Content-Encoding is unpacked while it is read.
                if (connection.getContentEncoding() != null && connection.getContentEncoding().equalsIgnoreCase("gzip")) {
                    inputStream = new GZIPInputStream(connection.getInputStream());
                } else {
                    inputStream = connection.getInputStream();
                }
            }else{
                fileHandle = LibSamba.getInstance().openFile(url);
                if(fileHandle<0){
                    setError(3);
                    return ;
                }
                // Samba gets no Range header, so the handle is moved to startOffset before
                // reading.
                if(LibSamba.getInstance().seek(fileHandle,startOffset)<0){
                    setError(3);
                    return ;
                }
            }


            startTime = System.currentTimeMillis();
            File tempDirectory = new File(taskInfo.getSavePath());
            if (!tempDirectory.exists())
                tempDirectory.mkdirs();
            File tempFile = new File(taskInfo.getSavePath()+File.separator+taskInfo.getFileName());
            // Mode rw keeps the existing bytes; seeking to startOffset continues the file, or
            // after a 200 answer overwrites it from 0.
            randomAccessFile = new RandomAccessFile(tempFile, "rw");
            randomAccessFile.seek(startOffset);
            downloadedBytes = startOffset;

            int readBytes;
            // Ends on cancel, or once a completion or error inside the loop has set a status
            // outside 0 to 2.
            while(cancelled==false && paused== false && (state == 0 || state == 1 || state == 2) ) {
                if(!isSamba){
                    readBytes  = inputStream.read(readBuffer);
                }else{
                    // Samba reads ask for the full 512000 bytes the buffer holds.
                    readBytes = LibSamba.getInstance().read(fileHandle, readBuffer, 512000);
                }


                // A negative read before connectionSize is reached is an error; a zero read, or
                // end of stream once the size is reached or when it is unknown, completes the
                // task.
                if(readBytes <= 0) {
                    if(readBytes < 0 && downloadedBytes < connectionSize) {
                        Logger.info("GoodPlayerDownloadTask", "read error");
                        setError(3);
                    } else {
                        Logger.info("GoodPlayerDownloadTask", "TASK_STATUS_COMPLETED else");
                        updateStatus(3);
                    }
                    break;
                }
                randomAccessFile.write(readBuffer, 0, readBytes);
                downloadedBytes += readBytes;
                taskInfo.setDownloadedSize(downloadedBytes);

                readCount++;
                // With a total of 10000 the task completes as soon as downloadedBytes reaches
                // 10000, without waiting for end of stream.
                if(connectionSize > 0 && downloadedBytes >= connectionSize) {
                    Logger.info("GoodPlayerDownloadTask", "TASK_STATUS_COMPLETED progress");
                    updateStatus(3);
                    break;
                }

                // Speed and remaining time are refreshed on every buffer but reach the listeners
                // only with the next status update.
                taskInfo.setSpeed(currentSpeed());
                taskInfo.setRemainingTime(formatRemainingTime(totalSize, taskInfo.getDownloadedSize()));
                // report progress every second buffer
                if(readCount >= 2) {
                    updateStatus(2);
                    readCount = 0;
                }
            }
            if(cancelled){
                updateStatus(6);
            }
            if(paused){
                setError(4);
            }
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
            setError(3);
        } catch (SocketException se) {
            se.printStackTrace();
            setError(3);
        } catch (SocketTimeoutException se) {
            se.printStackTrace();
            setError(3);
        } catch (FileNotFoundException fne) {
            fne.printStackTrace();
            setError(3);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // A stream that fails after every byte has arrived still counts as complete; any other
            // I/O failure records error 5.
            if(taskInfo.getTotalSize() > 0 && taskInfo.getTotalSize() == taskInfo.getDownloadedSize()) {
                updateStatus(3);
            } else {
                setError(5);
            }
        } finally {
            // Runs on every exit, including the early returns inside the try.
            closeStreams();
        }
    }

    /**
     * Only the fileName argument is tested, so when it is empty the task gets a name guessed from
     * the URL. A missing save path falls back to the download directory, and the start time is
     * reset on each call.
     */
    private void prepareTaskInfo(String url, String fileName) {
        if(MediaUtil.isNullOrEmpty(fileName)) {
            String guessedFileName = DownloadUtils.guessFileName(url, null, null);
            taskInfo.setFileName(guessedFileName);
        }
        if(MediaUtil.isNullOrEmpty(taskInfo.getSavePath())) {
            String saveDir = StorageUtil.getDownloadDir().getAbsolutePath();
            taskInfo.setSavePath(saveDir);
        }
        taskInfo.setStartTime(System.currentTimeMillis());
    }

    /**
     * Each resource is set to null once closed, so a second call does nothing.
     */
    private void closeStreams() {
        try {
            Logger.debug("GoodPlayerDownloadTask", "connect finish-- inputStream.close");
            if(inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if(randomAccessFile != null) {
                randomAccessFile.close();
                randomAccessFile = null;
            }
            if(connection != null) {
                connection.disconnect();
                connection = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bytes per second for this run only: with startOffset 4000, downloadedBytes 54000 and 2000 ms
     * elapsed it gives 50000*1000/2000 = 25000. Returns 0 in the first millisecond.
     */
    final float currentSpeed() {
        long consumedTime = System.currentTimeMillis() - startTime;
        if(consumedTime == 0) {
            return 0F;
        }
        float speed = ((downloadedBytes - startOffset)* 1000.0f) / (float) consumedTime;
        return speed;
    }
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Remaining bytes divided by currentSpeed, shown as h:m:s without zero padding, so 3725 s
     * gives 1:2:5. A speed of 0 makes the float division infinite, which casts to
     * Integer.MAX_VALUE and gives unknown; 0/0 is NaN, which casts to 0 and gives an empty string.
     * A negative total, as when the size is unknown, also gives unknown. The shared builder is
     * cleared on each call.
     */
    public String formatRemainingTime(long totalSize, long currentSize) {
        float speed = currentSpeed();
        timeBuilder.delete(0, timeBuilder.length());
        //剩余时间
        int remainingSeconds = (int) ((totalSize - currentSize) / speed);
        if(remainingSeconds >= 86400 || remainingSeconds < 0) {
            return "unknown";
        } else if (remainingSeconds == 0) {
            return "";
        }
        int h = remainingSeconds / 3600;
        int min = (remainingSeconds % 3600) / 60;
        int s = (remainingSeconds % 3600) % 60;
        if (h >= 0) {
            timeBuilder.append(h);
            timeBuilder.append(":");
        }
        if (min >= 0) {
            timeBuilder.append(min);
            timeBuilder.append(":");
        }
        if (s >= 0) {
            timeBuilder.append(s);
        }
        return timeBuilder.toString();
    }

    // Public API

    protected Void doInBackground(String... params) {
        // params come from start(): the URL first, then the file name.
        String url = params[0];
        String fileName = params[1];
        if(url.startsWith("ftp://")) {
            downloadFtp(url, fileName);
        } else {
            downloadHttp(url, fileName);
        }
        return null;
    }

    public void addListener(DownloadTaskCallback listener) {
        if(listeners == null) {
            listeners = new ArrayList<>(3);
        }
        for (DownloadTaskCallback existedListener : listeners) {
            if(existedListener == listener) {
                return;
            }
        }
        listeners.add(listener);
    }

    /**
     * Runs on the UI thread after doInBackground returns, so listeners see the final status.
     */
    protected void onTaskFinished(Void result) {
        super.onPostExecute(result);
        notifyListeners();
    }

    protected void onTaskProgress(Void... values) {
        notifyListeners();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void start() {
        Logger.debug("GoodPlayerDownloadTask","task started");
        // Returns without running when there is no task.
        if(taskInfo == null) {
            Logger.debug("GoodPlayerDownloadTask", "start task, but mData is null");
            return;
        }
        // From Honeycomb on, execute() runs tasks one after another on one background thread, so
        // the thread pool executor is used to let downloads run side by side.
        if(UiUtils.isHoneycombOrLater()) {
            executeOnExecutor(DownloadTask2.THREAD_POOL_EXECUTOR, new String[] {taskInfo.getUrl(), taskInfo.getFileName()});
        } else {
            execute(new String[] {taskInfo.getUrl(), taskInfo.getFileName()});
        }
    }

    public void cancel() {
        Logger.debug("GoodPlayerDownloadTask", "cancelTask");
        // Only sets the flag: AsyncTask.cancel is not called, so onPostExecute still runs, and a
        // read that is already blocked has to return before the loop sees the flag.
        cancelled = true;
    }

    public void notifyListeners() {
        if(listeners != null) {
            // Each non-null listener receives this task itself.
            for(DownloadTaskCallback listener : listeners) {
                if(listener != null) {
                    listener.onTaskReady(this);
                }
            }
        }
    }


    // Boilerplate

    @Override
    protected Object doInBackground(Object[] params) {
        // The raw AsyncTask passes its parameter array as Object[]; the cast works because start
        // always executes with a String[].
        return doInBackground((String[])params);
    }

    public DownloadTask getTaskInfo() {
        return taskInfo;
    }
    public boolean isSambaTask(){
        return isSamba;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * These raw overrides forward to the typed handlers above.
     */
    @Override
    protected void onPostExecute(Object result) {
        onTaskFinished((Void)result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        onTaskProgress((Void[]) values);
    }

}
