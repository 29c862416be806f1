/*
 * Builds a picture for one media file when run. The path is looked up in the media library; a
 * video gets a LibVLC frame from a random position, scaled and stored as its thumbnail, while
 * anything else gets cover art if it is audio or a 1×1 placeholder, stored as artwork. The
 * callback runs after storing, then a log line is written; a path missing from the library ends
 * the task without calling the callback.
 */
package com.jaltero.util;

import android.graphics.Bitmap;

import com.jaltero.goodplayer.MediaItem;
import com.jaltero.goodplayer.MediaLibrary;
import com.jaltero.goodplayer.gui.cover.CoverArtLoader;
import com.jaltero.goodplayerpro.GoodPlayerApplication;

import java.nio.ByteBuffer;

import org.videolan.libvlc.LibVLC;

final class ThumbnailTask implements Runnable {
    final Runnable callback;
    final int height;
    final String path;
    final int width;

    ThumbnailTask(String path, int width, int height, Runnable callback) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.callback = callback;
    }

    @Override
    public void run() {
        byte[] thumbnail;
        Bitmap bitmap;
        MediaItem media = MediaLibrary.getInstance(GoodPlayerApplication.getAppContext()).getMediaItem(LibVLC.PathToURI(this.path));
        if (media == null)
            return;
        // random position in the media to grab the frame from
        float random = (float) Math.random();
        // LibVLC's raw bytes are copied into this width×height ARGB_8888 bitmap, so they must hold
        // at least width*height*4 bytes.
        Bitmap frame = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
        if (MediaUtil.isVideoFile(media.getLocation()))
            thumbnail = LibVLC.getExistingInstance().getThumbnail(media.getLocation(), this.width, this.height, random);
        else
            thumbnail = null;
        if (thumbnail == null) {
            if (MediaUtil.isAudioFile(media.getFileName())) {
                bitmap = CoverArtLoader.loadCover(GoodPlayerApplication.getAppContext(), media, this.width);
            } else {
                // Files that are neither video with a frame nor audio get a 1×1 bitmap, so artwork
                // is still set.
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
            media.setArtwork(GoodPlayerApplication.getAppContext(), bitmap);
        } else {
            frame.copyPixelsFromBuffer(ByteBuffer.wrap(thumbnail));
            Bitmap scaled = BitmapScaler.resize(frame, this.width, this.height);
            media.setThumbnail(GoodPlayerApplication.getAppContext(), scaled);
        }
        this.callback.run();
        Logger.info(StorageUtil.logTag, "Thumbnail created for " + media.getFileName());
    }
}
