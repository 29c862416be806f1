/*
 * Exercises the settings screen that MainActivity's menu opens: the media-folder picker, the theme
 * and screen-orientation choices, and the about and compat-error screens. Each test starts with
 * services registered and a fresh MainActivity idled past startup; tearDown unbinds the audio
 * controller and unregisters the services. Settings are opened with request code 1 and closed by
 * handing their result code back to MainActivity, and the rescans and restarts the tests assert on
 * are observed after that.
 */
package com.jaltero.goodplayer.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.support.v4.app.ListFragment;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltero.ftp.FtpJobTest;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayerpro.AudioServiceController;
import com.jaltero.goodplayerpro.HustPlayerActivity;
import com.jaltero.goodplayerpro.MainActivity;
import com.jaltero.goodplayerpro.Services;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** Issue 16: settings from the main screen's menu, the media-folder picker, about and compat screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity main;
    /**
     * Holds the pending start request of the open settings screen, so closeSettings can answer it
     * with the same intent.
     */
    private ShadowActivity.IntentForResult request;

    @Before
    public void setUp() {
        Services.register();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // past the startup scan
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @After
    public void tearDown() {
        // The audio controller comes from getInstance rather than from this test's activity, so
        // its binding is dropped here before the services go.
        AudioServiceController.getInstance().unbind(RuntimeEnvironment.getApplication());
        Services.unregister();
    }

    /** Opens the settings from the menu (request 1); returns the settings screen. */
    private PreferencesActivity openSettings() {
        shadowOf(main).clickMenuItem(R.id.ml_menu_preferences);
        // The menu item must start the settings for a result with request code 1, which
        // closeSettings later answers.
        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        return Robolectric.buildActivity(PreferencesActivity.class, request.intent).setup().get();
    }

    /** Taps the preference with that key in the settings list. */
    private static void tap(PreferenceActivity settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches by identity: the row's item must be the very Preference object found for the
            // key. If no row holds it, an AssertionError names the key.
            if (adapter.getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError(key);
    }

    /** Taps the list preference and picks the entry at index in its dialog. */
    private static void choose(PreferenceActivity settings, String key, int index) {
        tap(settings, key);
        // The latest dialog is the one the tap just opened for this list preference.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(index);
        // The pick closes the dialog through a runnable posted to its window, which Robolectric leaves queued.
        dialog.dismiss();
        idle();
    }

    /** Leaves the settings: MainActivity gets their result for request 1. */
    private void closeSettings(PreferencesActivity settings) {
        settings.finish();
        // Finishing the settings does not by itself return anything to MainActivity in this test,
        // so their result code is delivered by hand, with no data intent.
        shadowOf(main).receiveResult(request.intent, shadowOf(settings).getResultCode(), null);
        idle();
    }

    private static void idle() {
        // Runs 100 ms of main-looper time, enough for posted work without the full second setUp
        // waits.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Waits for the rescan to list count media on the main screen. */
    private void scannedShows(int count) throws Exception {
        // The adapter is read once and then polled, so the wait works only while the list fragment
        // keeps that same adapter through the rescan.
        ListAdapter shown = ((ListFragment) FtpJobTest.page(main)).getListAdapter();
        FtpJobTest.await(() -> shown.getCount() == count);
    }

    /** Settings, media folders: the picker ticks or unticks the folder; back to the main screen. */
    private void pickFolder(File folder, boolean tick) throws Exception {
        PreferencesActivity settings = openSettings();
        tap(settings, "directories");
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView list = browser.getListView();
        // The picker lists one directory level at a time. Clicking a row whose path is an ancestor
        // of the target opens it, and i = -1 restarts the loop at row 0 on the new listing. The
        // "/" appended before startsWith stops a sibling such as "Mov" from counting as an
        // ancestor of "Movies".
        for (int i = 0; i < list.getCount(); i++) {
            File file = (File) list.getItemAtPosition(i);
            if (folder.getPath().startsWith(file.getPath() + "/")) {
                list.performItemClick(null, i, i);
                i = -1;
            } else if (file.equals(folder)) {
                ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
                // The second child of the row view is taken as its checkbox. The assertion of
                // !tick checks the folder's state before the click, so ticking an already-ticked
                // folder fails.
                CheckBox box = (CheckBox) row.getChildAt(1);
                assertEquals(!tick, box.isChecked());
                box.performClick();
                break;
            }
        }
        // The picker is finished before the settings close, so the folder change is in place when
        // MainActivity gets the result.
        browser.finish();
        closeSettings(settings);
    }

    @Test
    public void mediaFolderTickedInThePickerIsScannedOnReturn() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Movies");
        folder.mkdirs();
        // A 100-byte file with an .mp4 name is enough for the scan to list one media.
        FileOutputStream out = new FileOutputStream(new File(folder, "clip.mp4"));
        out.write(new byte[100]);
        out.close();

        pickFolder(folder, true);
        // Ticking the folder makes the rescan show its one clip; unticking it brings the count
        // back to zero.
        scannedShows(1);
        pickFolder(folder, false);
        scannedShows(0);
    }

    @Test
    public void themeChangeRestartsMainScreenInTheOtherTheme() {
        PreferencesActivity settings = openSettings();
        // Entry 1 of the theme list leads to the black theme, as the last assertion of this test
        // checks.
        choose(settings, "app_theme", 1);
        closeSettings(settings);
        // A theme applies when an activity is created, so the change finishes the main screen and
        // starts a new one with the intent read next.
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(R.style.Theme_GoodPlayerBlack, (int) shadowOf(again).callGetThemeResId());
    }

    @Test
    public void orientationChosenInSettingsIsThePlayers() throws Exception {
        PreferencesActivity settings = openSettings();
        // Entry 3 of the orientation list is expected to make the player request portrait.
        choose(settings, "screen_orientation", 3);
        closeSettings(settings);
        // A real temp file gives the player an existing file uri; deleteOnExit removes it when the
        // JVM ends.
        File file = File.createTempFile("clip", ".mp4");
        file.deleteOnExit();
        ActivityController<HustPlayerActivity> player = Robolectric.buildActivity(HustPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        // The setting is read by the player itself when it is created, so it requests portrait
        // without any intent extra.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.get().getRequestedOrientation());
        player.pause().stop().destroy();
    }

    @Test
    public void aboutShowsTheVersionAndCompatErrorTheMessage() {
        shadowOf(main).clickMenuItem(R.id.ml_menu_about);
        HustAboutActivity about = Robolectric.buildActivity(HustAboutActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The about text must end with the version name resource.
        assertTrue(((TextView) about.findViewById(R.id.about)).getText().toString()
                .endsWith(about.getString(R.string.version_name)));
        // The runtimeError flag with a message makes the compat screen show the standard
        // not-compatible text, plus the message on its own line in the error field.
        Intent intent = new Intent(main, CompatErrorActivity.class).putExtra("runtimeError", true)
                .putExtra("message", "no engine");
        CompatErrorActivity error = Robolectric.buildActivity(CompatErrorActivity.class, intent).setup().get();
        assertEquals(error.getString(R.string.error_not_compatible),
                ((TextView) error.findViewById(R.id.message)).getText().toString());
        // The message follows a newline at the end of the error text, so "no engine" appears on a
        // line of its own.
        assertTrue(((TextView) error.findViewById(R.id.errormsg)).getText().toString().endsWith("\nno engine"));
    }
}
