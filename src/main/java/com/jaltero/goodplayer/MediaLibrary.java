package com.jaltero.goodplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.jaltero.goodplayerpro.MainActivity;
import com.jaltero.util.Logger;
import com.jaltero.util.MediaFileFilter;

import org.videolan.libvlc.LibVLC;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * The media files found in the MediaDatabase folders. A scan runs in a background thread, shows
 * its progress in MainActivity's info bar and, when done, sends message 100 to every handler
 * added with addHandler.
 */
public class MediaLibrary {
    public final static String TAG = "MediaLibrary";

    /** Sent to the handlers when the items have changed. */
    public static final int MEDIA_ITEMS_UPDATED = 100;

    private static MediaLibrary instance;

    private final ArrayList<MediaItem> items = new ArrayList<MediaItem>();
    private final ArrayList<Handler> handlers = new ArrayList<Handler>();
    private Thread scanThread;
    private volatile boolean stopped;

    private MediaLibrary() {
    }

    public synchronized static MediaLibrary getInstance(Context context) {
        if (instance == null)
            instance = new MediaLibrary();
        return instance;
    }

    /** Starts a scan unless one is already running. */
    public void loadMediaItems(Context context) {
        loadMediaItems(context, false);
    }

    /** Starts a scan; with restart a running scan is stopped and started again. */
    public synchronized void loadMediaItems(Context context, boolean restart) {
        if (isWorking()) {
            if (!restart && !stopped)
                return;
            stopped = true;
            try {
                scanThread.join();
            } catch (InterruptedException e) {
                Logger.warn(TAG, "Interrupted while stopping the scan");
            }
        }
        stopped = false;
        scanThread = new Thread(new ScanRunnable(context.getApplicationContext()));
        scanThread.start();
    }

    public boolean isWorking() {
        Thread thread = scanThread;
        return thread != null && thread.isAlive();
    }

    /** Ends a running scan early; the items found before it stay. */
    public void stop() {
        stopped = true;
    }

    public ArrayList<MediaItem> getMediaItems() {
        synchronized (items) {
            return new ArrayList<MediaItem>(items);
        }
    }

    /** The item with this location (a file:// URI), or null when the library has none. */
    public MediaItem getMediaItem(String location) {
        synchronized (items) {
            for (MediaItem item : items) {
                if (item.getLocation().equals(location))
                    return item;
            }
        }
        return null;
    }

    public void addHandler(Handler handler) {
        synchronized (handlers) {
            if (!handlers.contains(handler))
                handlers.add(handler);
        }
    }

    public void removeHandler(Handler handler) {
        synchronized (handlers) {
            handlers.remove(handler);
        }
    }

    private class ScanRunnable implements Runnable {
        private final Context context;

        ScanRunnable(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            MediaDatabase db = MediaDatabase.getInstance(context);
            MainActivity.showProgressBar(context);

            // Walk the media folders; the filter keeps folders (but blacklisted ones) and media
            // files.
            ArrayList<File> files = new ArrayList<File>();
            LinkedList<File> dirs = new LinkedList<File>(db.getMediaFolders());
            HashSet<String> visited = new HashSet<String>();
            MediaFileFilter filter = new MediaFileFilter();
            while (!dirs.isEmpty() && !stopped) {
                File dir = dirs.removeFirst();
                try {
                    if (!visited.add(dir.getCanonicalPath()))
                        continue;
                } catch (IOException e) {
                    continue;
                }
                File[] children = dir.listFiles(filter);
                if (children == null)
                    continue;
                for (File child : children) {
                    if (child.isDirectory())
                        dirs.add(child);
                    else if (child.isFile())
                        files.add(child);
                }
            }

            // Known media come from the database, new ones are read and stored.
            HashMap<String, MediaItem> stored = db.getMediaMap();
            ArrayList<MediaItem> found = new ArrayList<MediaItem>();
            for (int i = 0; i < files.size() && !stopped; i++) {
                File file = files.get(i);
                MainActivity.sendTextInfo(context, file.getName(), i, files.size());
                String location = LibVLC.PathToURI(file.getAbsolutePath());
                MediaItem item = stored.remove(location);
                if (item == null) {
                    item = new MediaItem(location, true);
                    db.addMedia(item);
                }
                found.add(item);
            }

            if (!stopped) {
                // Forget stored local media whose file is gone.
                for (String location : stored.keySet()) {
                    if (location.startsWith("file://") && !new File(Uri.parse(location).getPath()).exists())
                        db.removeMedia(location);
                }
                synchronized (items) {
                    items.clear();
                    items.addAll(found);
                }
                Logger.debug(TAG, "Scan done: " + found.size() + " media");
                synchronized (handlers) {
                    for (Handler handler : handlers)
                        handler.sendEmptyMessage(MEDIA_ITEMS_UPDATED);
                }
            }
            MainActivity.clearTextInfo(context);
            MainActivity.hideProgressBar(context);
        }
    }
}
