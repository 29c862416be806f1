package com.jaltero.goodplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Display;

import com.jaltero.goodplayer.gui.cover.CoverArtLoader;
import com.jaltero.util.Logger;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Makes thumbnails for a queue of MediaItems in a background thread: a frame from the media
 * engine, for audio the cover art when there is no frame, else a 1x1 bitmap meaning "none".
 * The result is stored on the item.
 */
public class Thumbnailer implements Runnable {
    public final static String TAG = "Thumbnailer";

    /** Where in the media the frame is taken, as a fraction of its length. */
    private static final float FRAME_POSITION = 0.4f;

    private final Context context;
    private final int width;
    private final int height;
    private final LinkedList<MediaItem> jobs = new LinkedList<MediaItem>();
    private Thread thread;
    private boolean running;

    public Thumbnailer(Context context, Display display) {
        this.context = context.getApplicationContext();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // 120dp wide, 16:9
        width = (int) (120 * metrics.density);
        height = width * 9 / 16;
    }

    public synchronized void start() {
        running = true;
        if (thread == null) {
            thread = new Thread(this, TAG);
            thread.start();
        }
    }

    public synchronized void stop() {
        running = false;
        notifyAll();
    }

    public synchronized void clearJobs() {
        jobs.clear();
    }

    public synchronized void addJob(MediaItem item) {
        jobs.add(item);
        notifyAll();
    }

    /** The next job, waiting for one; null once stopped, and the worker thread then ends. */
    private synchronized MediaItem nextJob() {
        while (running && jobs.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                break;
            }
        }
        if (!running || jobs.isEmpty()) {
            thread = null;
            return null;
        }
        return jobs.removeFirst();
    }

    @Override
    public void run() {
        LibVLC libVlc;
        try {
            libVlc = UiUtils.getLibVlcInstance();
        } catch (LibVlcException e) {
            Logger.error(TAG, "No media engine, no thumbnails");
            synchronized (this) {
                thread = null;
            }
            return;
        }
        MediaItem item;
        while ((item = nextJob()) != null) {
            Bitmap thumbnail = null;
            byte[] frame = libVlc.getThumbnail(item.getLocation(), width, height, FRAME_POSITION);
            if (frame != null && frame.length == width * height * 4) {
                thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                thumbnail.copyPixelsFromBuffer(ByteBuffer.wrap(frame));
                item.setThumbnail(context, thumbnail);
            } else if (item.getType() == MediaItem.TYPE_AUDIO
                    && (thumbnail = CoverArtLoader.loadCover(context, item, width)) != null) {
                item.setArtwork(context, thumbnail);
            } else {
                item.setThumbnail(context, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
            }
            Logger.debug(TAG, "Thumbnail done for " + item.getLocation());
        }
    }
}
