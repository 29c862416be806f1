/*
 * Robolectric test that puts dummy media and non-media files in the external Movies and Music
 * folders, starts MainActivity and checks that the video page lists only the playable files. It
 * also checks that a file in a dot-folder and one in a blacklisted folder are left out. It then
 * adds a file, clicks Refresh and checks the list again, and finally taps a row to check the
 * controller's current media and the started player activity. The scanned helper waits for the
 * library's background scan between these steps.
 */
package com.jaltero.goodplayer.gui.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.jaltero.goodplayer.MediaItem;
import com.jaltero.goodplayer.MediaLibrary;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayerpro.AudioServiceController;
import com.jaltero.goodplayerpro.HustPlayerActivity;
import com.jaltero.goodplayerpro.MainActivity;
import com.jaltero.goodplayerpro.Services;
import com.jaltero.samba.SambaJobTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** All media: the media folders are scanned (but hidden and blacklisted folders) at start and on Refresh; the list plays on tap. */
@RunWith(RobolectricTestRunner.class)
public class AllMediaJobTest {
    @After
    public void tearDown() {
        // Runs after the test whether it passes or fails, so the services set up by
        // Services.register are destroyed each time.
        Services.unregister();
    }

    /**
     * Creates any missing parent folders, then writes 32000 zero bytes so the file is not empty;
     * an existing file of the same name is overwritten.
     */
    public static void write(File dir, String name) throws Exception {
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(new byte[32000]);
        out.close();
    }

    /**
     * Idles the main looper so posted work such as a scan start runs, then polls isWorking every
     * 20 ms up to 500 times (about 10 s). It idles again so results posted back to the main thread
     * reach the adapter; if the scan is still working after the last poll, the test goes on
     * anyway.
     */
    private static void scanned() throws Exception {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int i = 0; i < 500 && MediaLibrary.getInstance(null).isWorking(); i++)
            Thread.sleep(20);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Sorted so the check does not depend on scan order, e.g. items clip.mp4, song.mp3, beach.MKV
     * give "[beach.MKV, clip.mp4, song.mp3]".
     */
    private static ArrayList<String> titles(VideoFragment page) {
        ArrayList<String> titles = new ArrayList<String>();
        for (int i = 0; i < page.getListAdapter().getCount(); i++)
            titles.add(page.getListAdapter().getItem(i).toString());
        Collections.sort(titles);
        return titles;
    }

    @Test
    public void scanListRefreshPlay() throws Exception {
        SambaJobTest.freshSingletons();
        // Storage must read as mounted before the activity starts, because the expected list
        // depends on the startup scan.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        write(movies, "clip.mp4");
        write(new File(movies, "Holiday"), "beach.MKV");
        write(music, "song.mp3");
        // Not a media file, so it must not be listed.
        write(movies, "notes.txt");
        // A folder whose name starts with a dot, so its video must not be listed.
        write(new File(movies, ".thumbnails"), "hidden.mp4");
        write(new File(music, "Ringtones"), "ring.mp3");
        // The blacklist entry is added as a lower-case path, so ring.mp3 must not be listed.
        MediaItem.FOLDER_BLACKLIST.add(new File(music, "Ringtones").getPath().toLowerCase(Locale.getDefault()));
        Services.register();
        // setup() runs create, start and resume, which is where the first scan starts.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        scanned();

        VideoFragment page = (VideoFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_placeholder);
        // The video from the Holiday subfolder is listed, while notes.txt, hidden.mp4 and ring.mp3
        // are not.
        assertEquals("[beach.MKV, clip.mp4, song.mp3]", titles(page).toString());
        assertEquals(View.GONE, activity.findViewById(R.id.info_layout).getVisibility());

        write(music, "tune.ogg");
        // Refresh rescans the folders, so the file written after startup must now appear.
        shadowOf(activity).clickMenuItem(R.id.ml_menu_refresh);
        scanned();
        assertEquals("[beach.MKV, clip.mp4, song.mp3, tune.ogg]", titles(page).toString());

        ListView list = page.getListView();
        // The title is read before the click because the adapter's order is not sorted, so the
        // assertion does not depend on which file sits at position 2.
        String tapped = list.getItemAtPosition(2).toString();
        shadowOf(list).performItemClick(2);
        // Lets the click's posted work run, including starting playback and the player activity.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(tapped, AudioServiceController.getInstance().getCurrentMedia().getTitle());
        Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HustPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The activity is destroyed here, and tearDown then destroys the services.
        controller.pause().stop().destroy();
    }
}
