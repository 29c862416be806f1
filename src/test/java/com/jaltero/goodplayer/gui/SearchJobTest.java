/*
 * Drives one search flow from end to end under Robolectric. Three media files are written to the
 * Movies folder and scanned by MainActivity. A search intent sent to MainActivity starts
 * SearchActivity, whose list filters by the typed text, plays a tapped item, and lists and edits
 * the search history when the box is empty. The test then asks the system search service for
 * suggestions built from MainActivity's searchable metadata and sends the chosen suggestion back
 * to MainActivity to play. Singletons are reset before the database is fetched, and the registered
 * services are unregistered after the test.
 */
package com.jaltero.goodplayer.gui;

import static com.jaltero.goodplayer.gui.video.AllMediaJobTest.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.view.ContextMenu;
import android.widget.AdapterView;

import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.goodplayer.MediaLibrary;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayerpro.AudioServiceController;
import com.jaltero.goodplayerpro.HustPlayerActivity;
import com.jaltero.goodplayerpro.MainActivity;
import com.jaltero.goodplayerpro.Services;
import com.jaltero.samba.SambaJobTest;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Search: the action bar's query opens SearchActivity; typing filters, a tap plays, history; suggestions. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {
    @After
    public void tearDown() {
        Services.unregister();
    }


    /**
     * Runs main-looper tasks due within the next second, so posted UI work and short delays finish
     * before the assertions read the screen.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Joins each adapter item's text with a trailing semicolon, so an empty list gives "" and one
     * match gives e.g. "Clip one.mp4;".
     */
    private static String rows(SearchActivity search) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < search.getListAdapter().getCount(); i++)
            sb.append(search.getListAdapter().getItem(i)).append(';');
        return sb.toString();
    }

    /**
     * Simulates choosing a context-menu item on the history row at the given position. The menu
     * info carries a null target view, so the handler gets only the position and id.
     */
    private static void historyMenu(SearchActivity search, int id, final int position) {
        search.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
    }

    @Test
    public void searchPlayHistoryAndSuggestions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resetting the singletons gives a database with empty search history, which the history
        // assertions below rely on.
        SambaJobTest.freshSingletons();
        MediaDatabase db = MediaDatabase.getInstance(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        write(movies, "Clip one.mp4");
        write(movies, "beach.mkv");
        write(movies, "song.mp3");
        Services.register();
        // as on a device, an unbind does not report a disconnection (MainActivity rebinds on resume)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Polls for at most 500 × 20 ms, ten seconds, until the background media scan ends, so the
        // search can see all three files.
        for (int i = 0; i < 500 && MediaLibrary.getInstance(app).isWorking(); i++)
            Thread.sleep(20);

        // the action bar's search delivers the query to MainActivity, which opens SearchActivity
        main.pause().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "CLIP")).resume();
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, started).setup();
        SearchActivity search = controller.get();
        idle();
        // The upper-case "CLIP" still finds "Clip one.mp4", so matching ignores case; beach.mkv
        // and song.mp3 are left out.
        assertEquals("Clip one.mp4;", rows(search));

        search.searchText.setText("so");
        // The list refilters as soon as the text changes, without idling: "so" leaves only
        // song.mp3.
        assertEquals("song.mp3;", rows(search));
        shadowOf(search.getListView()).performItemClick(1);
        idle();
        // The tapped item plays through the audio service controller, and the player activity is
        // started.
        assertEquals("song.mp3", AudioServiceController.getInstance().getCurrentMedia().getTitle());
        assertEquals(HustPlayerActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // an empty box lists the history, newest first; delete one, then clear all
        search.searchText.setText("");
        // With the box empty, the two queries entered so far are listed, with the later "so"
        // before "CLIP".
        assertEquals("so;CLIP;", rows(search));
        // Position 1 removes "so", the first row shown, just as the tap at position 1 above
        // reached the first row; list positions here run one ahead of adapter indexes.
        historyMenu(search, R.id.search_delete, 1);
        assertEquals("CLIP;", rows(search));
        // The deletion reaches the stored history, not only the list on screen.
        assertEquals("[CLIP]", db.getSearchHistory(20).toString());
        historyMenu(search, R.id.search_clear_history, 1);
        assertEquals("", rows(search));
        // Clearing empties both the shown list and the database rows.
        assertEquals(0, db.getSearchHistory(20).size());
        controller.pause().stop().destroy();

        // the system's suggestion query, as the searchable configuration of MainActivity builds it
        SearchableInfo searchable = SearchableInfo.getActivityMetaData(app, app.getPackageManager()
                .getActivityInfo(new ComponentName(app, MainActivity.class), PackageManager.GET_META_DATA), 0);
        Cursor cursor = ((SearchManager) app.getSystemService(Context.SEARCH_SERVICE)).getSuggestions(searchable, "clip one");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Clip one.mp4", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        String data = cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
        // The suggestion data is a file uri with the space percent-encoded, so "Clip one.mp4"
        // appears as Clip%20one.mp4.
        assertEquals("file://" + new File(movies, "Clip%20one.mp4").getPath(), data);
        cursor.close();
        // picking it sends the searchable's intent action with that data to MainActivity, which plays it
        main.pause().newIntent(new Intent(searchable.getSuggestIntentAction(), android.net.Uri.parse(data))).resume();
        idle();
        assertEquals("Clip one.mp4", AudioServiceController.getInstance().getCurrentMedia().getTitle());
        main.pause().stop().destroy();
    }
}
