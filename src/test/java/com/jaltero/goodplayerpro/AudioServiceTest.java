/*
 * Robolectric tests of AudioServiceController bound to the audio service that setUp registers and
 * binds. Temporary mp3 files of a chosen size are the media, and that size sets how long each one
 * plays. One test walks next/previous, the notification, the noisy-audio and remote play/pause
 * broadcasts and the headset switch. The other checks repeat-all wraparound, shuffle, and the
 * repeat-once ending, which a receiver counts in ends. tearDown stops the service, unbinds, then
 * destroys the services.
 */
package com.jaltero.goodplayerpro;

import static com.jaltero.ftp.FtpJobTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.jaltero.goodplayer.MediaItem;
import com.jaltero.goodplayer.RepeatMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/** Issue 14: lists play through AudioServiceController and the audio service. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * JUnit builds a new instance per test, so these fields are set up again each time; the
     * controller itself is one shared instance across tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioServiceController controller = AudioServiceController.getInstance();
    /**
     * Counts REACH_PLAYLIST_END broadcasts; it starts at 0 in each test and is polled by await.
     */
    private int ends;

    @Before
    public void setUp() throws Exception {
        Services.register();
        // Binds before anything plays; idling the main looper then delivers the service connection
        // that the bind posts.
        controller.bind(app);
        ShadowLooper.idleMainLooper();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ends++;
            }
        }, new IntentFilter(HustPlayerActivity.REACH_PLAYLIST_END));
    }

    @After
    public void tearDown() {
        // Stops and unbinds before Services.unregister destroys the service.
        controller.stopService();
        controller.unbind(app);
        Services.unregister();
    }

    /**
     * Makes count temporary files named song0, song1, ... with .mp3 suffix, each of size zero
     * bytes, and deleted when the JVM exits. For example, files(3, 1) gives three 1-byte files
     * that end almost at once.
     */
    private ArrayList<MediaItem> files(int count, int size) throws Exception {
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        for (int i = 0; i < count; i++) {
            File file = File.createTempFile("song" + i, ".mp3");
            file.deleteOnExit();
            FileOutputStream out = new FileOutputStream(file);
            out.write(new byte[size]);
            out.close();
            list.add(new MediaItem(file.getPath(), false));
        }
        return list;
    }

    @Test
    public void playsListInBackgroundAndAnswersRemoteAndHeadset() throws Exception {
        // 100 s each at the engine's nominal rate
        ArrayList<MediaItem> list = files(3, 1600000);
        // Starts at index 0 and launches the player activity, which the next assertion reads.
        controller.playMediaList(list, 0, false);
        assertEquals(HustPlayerActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(list.get(0), controller.getCurrentMedia());
        // From item 0, two nexts reach item 2 and previous goes back to item 1; one more next
        // returns to item 2.
        controller.next();
        controller.next();
        controller.previous();
        assertEquals(list.get(1), controller.getCurrentMedia());
        controller.next();
        assertEquals(list.get(2), controller.getCurrentMedia());
        // Polls until playback has actually started before the background checks.
        await(controller::isPlaying);

        // The player is left with background play on: it shows the notification, playback goes on.
        controller.showNotification();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, whose content intent opens the player.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(HustPlayerActivity.class.getName(), shadowOf(shadowOf(notifications).getAllNotifications()
                .get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        // Half a second of main looper time passes while the notification is shown, and playback
        // must still be going.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(controller.isPlaying());

        // A noisy-audio broadcast, as on a headset unplug, pauses playback while headset detection
        // is on.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertFalse(controller.isPlaying());
        // The remote play/pause action toggles the paused playback back on.
        app.sendBroadcast(new Intent(AudioService.ACTION_REMOTE_PLAYPAUSE));
        ShadowLooper.idleMainLooper();
        assertTrue(controller.isPlaying());
        // headset detection off (the settings' switch): an unplug no longer pauses
        controller.setHeadsetDetection(false);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertTrue(controller.isPlaying());

        // The player comes back: the notification goes.
        controller.hideNotification();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void repeatModesAndShuffleAtTheEndOfTheList() throws Exception {
        ArrayList<MediaItem> list = files(3, 1);
        // Starts on the last item, index 2, so with repeat all the next call wraps to index 0 and
        // previous wraps back to index 2.
        controller.playMediaList(list, 2, false);
        controller.setRepeatType(RepeatMode.All);
        controller.next();
        assertEquals(list.get(0), controller.getCurrentMedia());
        controller.previous();
        assertEquals(list.get(2), controller.getCurrentMedia());

        // Shuffled, next reaches each of the other items once.
        controller.shuffle();
        assertTrue(controller.isShuffling());
        // Three distinct items after two next calls show that each of the other two was reached
        // once with no repeat.
        HashSet<MediaItem> seen = new HashSet<MediaItem>();
        seen.add(controller.getCurrentMedia());
        controller.next();
        seen.add(controller.getCurrentMedia());
        controller.next();
        seen.add(controller.getCurrentMedia());
        assertEquals(3, seen.size());
        controller.shuffle();

        // Repeat once: the last item ends, playback stops and the player is told to close.
        controller.setRepeatType(RepeatMode.ONCE);
        // Item 2 is only 1 byte long, so it ends at once; with repeat once playback stops on it
        // and the end broadcast raises ends.
        controller.setCurrentMedia(2);
        await(() -> ends > 0);
        assertEquals(list.get(2), controller.getCurrentMedia());
        assertFalse(controller.isPlaying());
    }
}
