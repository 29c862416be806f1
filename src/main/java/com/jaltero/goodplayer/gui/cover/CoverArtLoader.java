package com.jaltero.goodplayer.gui.cover;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.jaltero.goodplayer.MediaItem;
import com.jaltero.util.BitmapScaler;
import com.jaltero.util.Logger;

import java.io.File;

/**
 * Cover art of a local audio file: the picture embedded in the file, else an image lying beside
 * it (cover.jpg, folder.jpg, ...). Scaled to the given width.
 */
public class CoverArtLoader {
    public final static String TAG = "CoverArtLoader";

    private static final String[] COVER_NAMES = { "cover.jpg", "cover.png", "folder.jpg",
            "folder.png", "albumart.jpg", "front.jpg" };

    /** The cover scaled to width (height kept in proportion), or null when there is none. */
    public static Bitmap loadCover(Context context, MediaItem media, int width) {
        String location = media.getLocation();
        if (location == null || !location.startsWith("file://"))
            return null;
        File file = new File(Uri.parse(location).getPath());
        Bitmap cover = null;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            byte[] picture = retriever.getEmbeddedPicture();
            if (picture != null)
                cover = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "Can't read the embedded picture of " + location);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to release
            }
        }

        File[] siblings = file.getParentFile() != null ? file.getParentFile().listFiles() : null;
        for (int i = 0; cover == null && siblings != null && i < COVER_NAMES.length; i++) {
            for (File sibling : siblings) {
                if (sibling.getName().equalsIgnoreCase(COVER_NAMES[i])) {
                    cover = BitmapFactory.decodeFile(sibling.getPath());
                    break;
                }
            }
        }

        if (cover == null || cover.getWidth() == 0)
            return null;
        int height = Math.max(1, cover.getHeight() * width / cover.getWidth());
        return BitmapScaler.resize(cover, width, height);
    }
}
