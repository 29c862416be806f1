/*
 * Runs ThumbnailTask synchronously on three files in a temporary media folder and checks both how
 * often its callback fires and what thumbnails the library's media items end up with. The folder
 * is added to MediaDatabase and scanned by MediaLibrary before any task runs, and LibVLC is
 * created first so the tasks can use the engine.
 */
package com.jaltero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.goodplayer.MediaItem;
import com.jaltero.goodplayer.MediaLibrary;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.LibVLC;

/** The media-folder "thumbnail" action: a frame (or the "none" picture) for video, the cover for audio, nothing for unknown files. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * 32000 zero bytes, not real media, so the engine has no frame or cover to give.
     */
    private File media(String name) throws Exception {
        File file = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[32000]);
        out.close();
        return file;
    }

    @Test
    public void pictureByMediaType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // x.mkv is only a path; no file is written for it.
        File video = media("v.mp4"), audio = media("a.mp3"), unknown = new File(tmp.getRoot(), "x.mkv");
        MediaDatabase.getInstance(app).addDir(tmp.getRoot().getPath());
        MediaLibrary.getInstance(app).loadMediaItems(app, true);
        // Waits up to 500 times 20 ms, 10 s, for the scan; the loop ends early once the library
        // stops working, and a timeout is not asserted.
        for (int i = 0; i < 500 && MediaLibrary.getInstance(app).isWorking(); i++)
            Thread.sleep(20);
        LibVLC.getInstance();
        final AtomicInteger done = new AtomicInteger();
        Runnable callback = new Runnable() {
            public void run() {
                done.incrementAndGet();
            }
        };

        // run is called on this thread, so all three calls have finished when the count is read.
        new ThumbnailTask(video.getPath(), 16, 9, callback).run();
        new ThumbnailTask(audio.getPath(), 16, 9, callback).run();
        new ThumbnailTask(unknown.getPath(), 16, 9, callback).run();
        // Two callbacks, video and audio; the unknown file gives none.
        assertEquals(2, done.get());
        // the engine gives no frame: a video gets the 1x1 "none" picture, a song its cover (none here)
        Bitmap none = MediaLibrary.getInstance(app).getMediaItem(LibVLC.PathToURI(video.getPath())).getThumbnail();
        assertTrue(none.getWidth() == 1 && none.getHeight() == 1);
        MediaItem song = MediaLibrary.getInstance(app).getMediaItem(LibVLC.PathToURI(audio.getPath()));
        assertTrue(song.getThumbnail() == null);
    }
}
