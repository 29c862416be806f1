package com.jaltero.goodplayer.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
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
    private ShadowActivity.IntentForResult request;

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Services.register();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        AudioServiceController.getInstance().unbind(RuntimeEnvironment.getApplication());
    }

    /** Opens the settings from the menu (request 1); returns the settings screen. */
    private PreferencesActivity openSettings() {
        main.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.ml_menu_preferences)));
        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        return Robolectric.buildActivity(PreferencesActivity.class, request.intent).setup().get();
    }

    /** Taps the preference with that key in the settings list. */
    private static void tap(PreferenceActivity settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError(key);
    }

    /** Leaves the settings: MainActivity gets their result for request 1. */
    private void closeSettings(PreferencesActivity settings) {
        settings.finish();
        shadowOf(main).receiveResult(request.intent, shadowOf(settings).getResultCode(), null);
        idle();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private int shownMedia() throws Exception {
        return ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder))
                .getListAdapter().getCount();
    }

    /** Settings, media folders: the picker ticks or unticks the folder; back to the main screen. */
    private void pickFolder(File folder, boolean tick) throws Exception {
        PreferencesActivity settings = openSettings();
        tap(settings, "directories");
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView list = browser.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            File file = (File) list.getItemAtPosition(i);
            if (folder.getPath().startsWith(file.getPath() + "/")) {
                list.performItemClick(null, i, i);
                i = -1;
            } else if (file.equals(folder)) {
                ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
                CheckBox box = (CheckBox) row.getChildAt(1);
                assertEquals(!tick, box.isChecked());
                box.performClick();
                break;
            }
        }
        browser.finish();
        System.out.println("DBG folders " + com.jaltero.goodplayer.MediaDatabase.getInstance(main).getMediaFolders() + " result " + shadowOf(settings).getResultCode());
        closeSettings(settings);
    }

    @Test
    public void mediaFolderTickedInThePickerIsScannedOnReturn() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Movies");
        folder.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(folder, "clip.mp4"));
        out.write(new byte[100]);
        out.close();

        pickFolder(folder, true);
        for (int i = 0; i < 100 && shownMedia() == 0; i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(1, shownMedia());

        pickFolder(folder, false);
        for (int i = 0; i < 100 && shownMedia() == 1; i++) {
            idle();
            Thread.sleep(20);
        }
        System.out.println("DBG lib " + com.jaltero.goodplayer.MediaLibrary.getInstance(main).getMediaItems());
        assertEquals(0, shownMedia());
    }

    @Test
    public void themeChangeRestartsMainScreenInTheOtherTheme() {
        PreferencesActivity settings = openSettings();
        tap(settings, "app_theme");
        android.app.AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("DBG dialog " + dlg.isShowing() + " lv " + dlg.getListView() + " count " + (dlg.getListView() == null ? -1 : dlg.getListView().getCount()) + " listener " + (dlg.getListView() == null ? null : dlg.getListView().getOnItemClickListener()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        System.out.println("DBG after " + dlg.isShowing() + " " + ((android.preference.ListPreference) settings.findPreference("app_theme")).getValue());
        System.out.println("DBG theme " + android.preference.PreferenceManager.getDefaultSharedPreferences(main).getAll() + " result " + shadowOf(settings).getResultCode());
        closeSettings(settings);
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(R.style.Theme_GoodPlayerBlack, (int) shadowOf(again).callGetThemeResId());
    }

    @Test
    public void orientationChosenInSettingsIsThePlayers() throws Exception {
        PreferencesActivity settings = openSettings();
        tap(settings, "screen_orientation");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        closeSettings(settings);
        File file = File.createTempFile("clip", ".mp4");
        HustPlayerActivity player = Robolectric.buildActivity(HustPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
    }

    @Test
    public void aboutShowsTheVersionAndCompatErrorTheMessage() {
        HustAboutActivity about = Robolectric.buildActivity(HustAboutActivity.class).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.about)).getText().toString()
                .endsWith(about.getString(R.string.version_name)));
        Intent intent = new Intent(main, CompatErrorActivity.class).putExtra("runtimeError", true)
                .putExtra("message", "no engine");
        CompatErrorActivity error = Robolectric.buildActivity(CompatErrorActivity.class, intent).setup().get();
        assertEquals(error.getString(R.string.error_not_compatible),
                ((TextView) error.findViewById(R.id.message)).getText().toString());
        assertTrue(((TextView) error.findViewById(R.id.errormsg)).getText().toString().endsWith("\nno engine"));
    }
}
