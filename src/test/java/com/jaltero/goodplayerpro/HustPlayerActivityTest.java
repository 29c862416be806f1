/*
 * Robolectric tests of HustPlayerActivity. The main test opens a temporary file by a VIEW intent,
 * with the file length setting a 60 s duration. It drives the control buttons, seekbar,
 * audio-track dialog, more-controls dialog, size and lock buttons, then reopens the file to check
 * the saved track and resume position. The other tests move through the service's list with
 * next/previous and check the error dialog for a missing file. Every activity opened by open() is
 * kept in players for tearDown, which then unbinds the shared controller and destroys the
 * services.
 */
package com.jaltero.goodplayerpro;

import static com.jaltero.ftp.FtpJobTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.goodplayer.MediaItem;
import com.jaltero.goodplayer.R;
import com.jaltero.player.PlaybackSpeedControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HustPlayerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Tests that destroy a player themselves remove it from this list, so tearDown does not
     * destroy it a second time.
     */
    private final ArrayList<ActivityController<HustPlayerActivity>> players = new ArrayList<ActivityController<HustPlayerActivity>>();

    @Before
    public void setUp() {
        Services.register();
    }

    @After
    public void tearDown() {
        for (ActivityController<HustPlayerActivity> c : players)
            c.pause().stop().destroy();
        // Unbinds the shared controller, which the list test binds.
        AudioServiceController.getInstance().unbind(RuntimeEnvironment.getApplication());
        Services.unregister();
    }

    /** A file of a nominal 60 s (16000 bytes per second, see the engine stand-in). */
    private Uri media(String name) throws Exception {
        // The length is set without writing data: 60 * 16000 = 960000 bytes, which the first test
        // awaits as a length of 60000 ms.
        File file = tmp.newFile(name);
        RandomAccessFile f = new RandomAccessFile(file, "rw");
        f.setLength(60 * 16000);
        f.close();
        return Uri.fromFile(file);
    }

    private HustPlayerActivity open(Intent intent) {
        // setup() runs create through resume, and the controller just added is the one returned.
        players.add(Robolectric.buildActivity(HustPlayerActivity.class, intent).setup());
        return players.get(players.size() - 1).get();
    }

    /** The control bar's buttons: previous, rewind, play/pause, forward, next. */
    private static View button(HustPlayerActivity a, int index) {
        // Goes from player_control to its first child, then to that child's first child, whose
        // children are the buttons in the order given above.
        ViewGroup control = (ViewGroup) ((ViewGroup) a.findViewById(R.id.player_control)).getChildAt(0);
        return ((ViewGroup) control.getChildAt(0)).getChildAt(index);
    }

    private static void menu(HustPlayerActivity a, int id) {
        // Builds the options menu into a fresh RoboMenu first, so clickMenuItem can find the item.
        a.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenu(a));
        shadowOf(a).clickMenuItem(id);
    }

    @Test
    public void playsPausesSeeksAndSetsAVideoOpenedByViewIntent() throws Exception {
        Uri uri = media("movie.mp4");
        final HustPlayerActivity a = open(new Intent(Intent.ACTION_VIEW, uri));
        // A length of 60000 ms matches the 960000-byte file.
        await(() -> a.libVlc.isPlaying() && a.libVlc.getLength() == 60000);
        View playPause = button(a, 2);

        playPause.performClick();
        await(() -> !a.libVlc.isPlaying());
        SeekBar seekBar = (SeekBar) a.findViewById(R.id.player_overlay_seekbar);
        // Calls the listener directly with fromUser true, as a drag to 30000 ms would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        // Gives the seek a moment to reach the player before its time is read.
        Thread.sleep(50);
        assertEquals(30000, a.libVlc.getTime());
        // 30000 ms is shown as "0:30".
        assertEquals("0:30", ((TextView) a.findViewById(R.id.player_overlay_time)).getText().toString());
        playPause.performClick();
        // Playback resumes from the seek point and must move past 30000 ms.
        await(() -> a.libVlc.isPlaying() && a.libVlc.getTime() > 30000);

        menu(a, R.id.video_player_menu_audio_track);
        AlertDialog tracks = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog offers three tracks; choosing row 2 sets track 2 on the player and stores it
        // in the media database under the URI string.
        assertEquals(3, tracks.getListView().getCount());
        shadowOf(tracks).clickOnItem(2);
        assertEquals(2, a.libVlc.getAudioTrack());
        assertEquals(2, MediaDatabase.getInstance(a).getMedia(uri.toString()).getAudioTrack());

        menu(a, R.id.video_player_menu_more_control);
        View more = ShadowDialog.getLatestDialog().findViewById(R.id.add_subtitle_file);
        ((PlaybackSpeedControl) ((ViewGroup) more.getParent()).getChildAt(0)).speedSeekBar.setProgress(129);
        // Speed progress 129 must give a rate of about 1.5, within 0.01.
        assertEquals(1.5f, a.libVlc.getRate(), 0.01f);
        // Two clicks on audio_plus must reach an audio delay of 200.
        more.getRootView().findViewById(R.id.audio_plus).performClick();
        more.getRootView().findViewById(R.id.audio_plus).performClick();
        assertEquals(200, a.libVlc.getAudioDelay());

        TextView info = (TextView) a.findViewById(R.id.player_overlay_info);
        // The first click on the size button shows the fit-horizontal mode in the info text.
        a.findViewById(R.id.player_overlay_size).performClick();
        assertEquals(a.getString(R.string.surface_fit_horizontal), info.getText().toString());
        // Locking hides the interface overlay, and the glow button unlocks and shows it again.
        a.findViewById(R.id.lock_overlay).performClick();
        assertTrue(a.locked);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.interface_overlay).getVisibility());
        a.findViewById(R.id.lock_overlay_glow).performClick();
        assertFalse(a.locked);
        assertEquals(View.VISIBLE, a.findViewById(R.id.interface_overlay).getVisibility());
        a.onBackPressed();
        // Removed from players so tearDown does not destroy it again.
        players.remove(0).pause().stop().destroy();

        // reopening applies the saved track and resumes where it was left
        final HustPlayerActivity b = open(new Intent(Intent.ACTION_VIEW, uri));
        // The reopened player must apply the saved track 2 and start at or after the 30000 ms it
        // reached before.
        await(() -> b.libVlc.isPlaying() && b.libVlc.getAudioTrack() == 2 && b.libVlc.getTime() >= 30000);
        // a media played to its end starts again from the beginning
        b.libVlc.setTime(59990);
        await(() -> !b.libVlc.isPlaying());
        players.remove(0).pause().stop().destroy();
        final HustPlayerActivity c = open(new Intent(Intent.ACTION_VIEW, uri));
        // The next opening starts before 30000 ms, so the position saved at the end is not
        // resumed.
        await(() -> c.libVlc.isPlaying() && c.libVlc.getTime() < 30000);
    }

    @Test
    public void nextAndPreviousMoveThroughTheServiceList() throws Exception {
        AudioServiceController service = AudioServiceController.getInstance();
        // Binding and idling deliver the connection before playMediaList needs the service.
        service.bind(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        for (String name : new String[] { "a.mp4", "b.mp4", "c.mp4" })
            list.add(new MediaItem(media(name).toString(), false));
        service.playMediaList(list, 0, false);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The activity is opened from the very intent that playMediaList started.
        HustPlayerActivity a = open(started);

        // Button 4 moves to list item 1 and button 0 back to item 0; mediaPath follows each move.
        button(a, 4).performClick();
        assertEquals(list.get(1).getLocation(), a.mediaPath);
        button(a, 0).performClick();
        assertEquals(list.get(0).getLocation(), a.mediaPath);
        // with the service gone, a playlist row taken returns to the main screen
        menu(a, R.id.video_player_menu_playlist);
        // The service is unbound before a playlist row is taken, so the activity must finish.
        service.unbind(RuntimeEnvironment.getApplication());
        a.onItemClick(null, null, 1, 1);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aMissingFileShowsTheErrorDialog() throws Exception {
        // The file is never created under the temporary folder.
        final HustPlayerActivity a = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(tmp.getRoot(), "missing.mp4"))));
        // The error dialog is awaited because it appears only once opening the file has failed.
        await(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(a.getString(R.string.encountered_error_message), message.getText().toString());
        assertFalse(a.libVlc.isPlaying());
    }
}
