/*
 * Static logging front end that sends each message to logcat, to a log file, or both, as the level
 * flag chooses. For the file, the calling thread builds a timestamped line with thread id, level,
 * tag and text, then hands it as a Message to a handler bound to the main looper, which appends it
 * to log.txt in the storage log folder. The handler is created on the first file-bound call and
 * keeps its stream open between writes. Messages with a null tag or text are dropped on both
 * paths.
 */
package com.jaltero.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class Logger {
    // 1: logcat, 2: file, 3: both
    private static int logLevel = 1;
    /**
     * Created once by initHandler; appendLog uses it without a null check, so each caller runs
     * initHandler first.
     */
    private static FileLogHandler handler = null;
    private static SimpleDateFormat dateFormat = null;

    /**
     * Synchronized so two threads logging at once cannot each create a handler.
     */
    private static synchronized void initHandler(){
        if(handler == null){
            handler = new FileLogHandler();
        }
    }

    public static void info(String tag, String msg){
        if((logLevel == 1 || logLevel == 3) && tag != null && msg != null){
            Log.i(tag,msg);
        }
        if(logLevel == 2 || logLevel == 3){
            initHandler();
            if(tag != null && msg != null){
                appendLog("Info",tag,msg);
            }
        }
    }

    /**
     * Synchronized because the shared SimpleDateFormat is not thread-safe; the lock also makes its
     * lazy creation happen once.
     */
    private static synchronized void appendLog(String level, String tag,String msg){
        if(dateFormat == null){
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
        }
        StringBuilder sb = new StringBuilder();
        sb.append(dateFormat.format(Calendar.getInstance().getTime())).append(" [");
        // The thread id is included because lines from every thread end up in one file, in the
        // order the messages were sent.
        sb.append("Thread-").append(Thread.currentThread().getId()).append("] ");
        sb.append(level).append(" ").append(tag).append(" : ").append(msg);
        Message message = handler.obtainMessage();
        message.obj = sb.toString();
        // The write runs in handleMessage, on the main thread.
        handler.sendMessage(message);
    }

    public static void debug(String tag, String msg){
        if((logLevel == 1 || logLevel == 3) && tag != null && msg != null){
            Log.d(tag,msg);
        }
        if(logLevel == 2 || logLevel == 3){
            initHandler();
            if(tag != null && msg != null){
                appendLog("Debug",tag,msg);
            }
        }
    }

    public static void warn(String tag, String msg){
        if((logLevel == 1 || logLevel == 3) && tag != null && msg != null){
            Log.w(tag,msg);
        }
        if(logLevel == 2 || logLevel == 3){
            initHandler();
            if(tag != null && msg != null){
                appendLog("Warn",tag,msg);
            }
        }
    }
    public static void error(String tag, String msg){
        if((logLevel == 1 || logLevel == 3) && tag != null && msg != null){
            Log.e(tag,msg);
        }
        if(logLevel == 2 || logLevel == 3){
            initHandler();
            if(tag != null && msg != null){
                appendLog("Error",tag,msg);
            }
        }
    }

    private static class FileLogHandler extends Handler {

        private FileOutputStream mOutputStream = null;
        private File logFile = null;

        public FileLogHandler() {
            // Opening the file here runs on whichever thread first logs to file, not on the main
            // thread.
            super(Looper.getMainLooper());
            openLogFile();
        }

        /**
         * Returns true when log.txt exists or was created. If storage is unmounted or creation
         * fails, logFile is left null, and since handleMessage only reopens inside its non-null
         * branch, every later message is dropped.
         */
        private boolean openLogFile(){
            boolean result = false;
            if (StorageUtil.isExternalStorageMounted()) {
                File folder = StorageUtil.getLogDir();
                if(!folder.exists()){
                    // If this fails, createNewFile below throws and the catch clears logFile.
                    folder.mkdirs();
                }
                logFile = new File(folder.getAbsolutePath() + "/log.txt");
                if(!logFile.exists()){
                    try {
                        logFile.createNewFile();
                    } catch (IOException e) {
                        logFile = null;
                        return result;
                    }
                }
                result = true;
            } else {
                logFile = null;
            }
            return result;
        }

        @Override
        public void handleMessage(Message msg) {
            if (logFile != null) {
                try {
                    // The stream is opened on first use and then reused, in append mode, so lines
                    // from earlier runs are kept.
                    if(mOutputStream == null){
                        mOutputStream = new FileOutputStream(logFile, true);
                    }
                } catch (final FileNotFoundException e) {
                    if(openLogFile() == false){
                        return;
                    }

                }
                if(mOutputStream != null) {
                    // Each entry ends with a blank line; getBytes uses the platform default
                    // charset.
                    final String log = ((String) msg.obj) + "\n\n";
                    if (log != null) {
                        byte[] bytes = log.getBytes();
                        try {
                            mOutputStream.write(bytes, 0, bytes.length);
                        } catch (IOException e) {
                            // The stream is closed and the next message opens a new one.
                            try {
                                mOutputStream.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            mOutputStream = null;
                        }
                    }
                }
            }

        }
    }

}
