/*
 * Drives the media folders page of MainActivity through browsing, playing, sorting, renaming,
 * deleting and saving playlists. The static helpers share the static activity field: openPage sets
 * it, and the other helpers read it, so openPage has to run first. PlaylistsJobTest imports these
 * helpers. Every UI step goes through idle, which waits for the media library to finish and then
 * advances the main looper, so adapter contents are current before rows() reads them. tearDown
 * unbinds the audio service and unregisters Services after each test.
 */
package com.jaltero.localfolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.jaltero.ftp.FtpJobTest;
import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.goodplayer.MediaLibrary;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayerpro.AudioServiceController;
import com.jaltero.goodplayerpro.HustPlayerActivity;
import com.jaltero.goodplayerpro.MainActivity;
import com.jaltero.goodplayerpro.Services;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The media folders page: browse, play, sort, rename, delete, save a selection as a playlist. */
@RunWith(RobolectricTestRunner.class)
public class MediaFoldersJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Static so that the static helpers, and the test classes importing them, all reach the same
     * activity. It keeps the last one openPage started until the next call replaces it.
     */
    static MainActivity activity;

    @After
    public void tearDown() {
        AudioServiceController.getInstance().unbind(RuntimeEnvironment.getApplication());
        Services.unregister();
    }

    /** A media file of size bytes (the engine stand-in plays 16000 bytes a second). */
    static void media(File dir, String name, int size) throws Exception {
        // The file holds only zero bytes; only its length matters. For example, one.mp4 at 96000
        // bytes lasts six seconds.
        Files.write(new File(dir, name).toPath(), new byte[size]);
    }

    static void idle() throws Exception {
        // Polls at most 250 times at 20 ms, about five seconds, while the library reports it is
        // working. It does not fail if work is still running after that. It then advances the main
        // looper by 300 ms.
        for (int i = 0; i < 250 && MediaLibrary.getInstance(activity).isWorking(); i++)
            Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static Fragment page() {
        // Returns whichever fragment currently fills the placeholder container, so its type
        // changes as the test navigates between pages.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
    }

    /** Starts MainActivity and picks the sidebar entry key. */
    static void openPage(String key) throws Exception {
        activity = FtpJobTest.openPage(key).get();
        idle();
    }

    static void menu(int id) throws Exception {
        // Only the item id is set; the activity's handler picks its action from that id.
        activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, id, 0, 0, ""));
        idle();
    }

    /** Picks a context-menu entry on a row, then returns the dialog it shows. */
    static AlertDialog context(int id, final int row) throws Exception {
        // Overrides getMenuInfo so the fragment sees row as both position and id, with a null
        // target view. The method returns the latest alert dialog, which is an earlier one if this
        // entry shows none.
        page().onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, row, row);
            }
        });
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void confirm(AlertDialog dialog) throws Exception {
        // Clicks the positive button, then lets the work it starts finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String rows() {
        // The cast means rows() only works while the current page is a LocalFileListFragment.
        // Names are joined by single spaces and trimmed, so an empty list gives "".
        LocalFileListFragment page = (LocalFileListFragment) page();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < page.adapter.getCount(); i++)
            sb.append(page.adapter.getItem(i).getName()).append(' ');
        return sb.toString().trim();
    }

    static void rename(int row, String name) throws Exception {
        AlertDialog dialog = context(R.id.file_edit_context_menu_rename, row);
        ((EditText) shadowOf(dialog).getView()).setText(name);
        confirm(dialog);
    }

    @Test
    public void browsePlaySortRenameDeleteSavePlaylist() throws Exception {
        // Folder a gets four files of 96000, 64000, 80000 and 48000 bytes; folder b gets a single
        // 10-byte file.
        File a = tmp.newFolder("a"), b = tmp.newFolder("b");
        media(a, "one.mp4", 96000);
        media(a, "two.mp3", 64000);
        media(a, "three.avi", 80000);
        media(a, "four.mkv", 48000);
        media(b, "x.mp4", 10);
        // Registering both folders in the database is what makes the folders page list them.
        MediaDatabase.getInstance(RuntimeEnvironment.getApplication()).addDir(a.getPath());
        MediaDatabase.getInstance(RuntimeEnvironment.getApplication()).addDir(b.getPath());
        openPage("FolderFragmentId");
        FolderListFragment folders = (FolderListFragment) page();
        List<File> shown = new ArrayList<File>();
        for (int i = 0; i < folders.getListAdapter().getCount(); i++)
            shown.add((File) folders.getListAdapter().getItem(i));
        assertTrue(shown.containsAll(Arrays.asList(a, b)));

        // The position is looked up in the shown list because the folder order is not asserted.
        folders.getListView().performItemClick(null, shown.indexOf(a), 0);
        idle();
        // Rows start in alphabetical order by name.
        assertEquals("four.mkv one.mp4 three.avi two.mp3", rows());
        ((LocalFileListFragment) page()).getListView().performItemClick(null, 1, 1);
        idle();
        assertTrue(AudioServiceController.getInstance().getCurrentMedia().getLocation().endsWith("/a/one.mp4"));
        assertEquals(4, AudioServiceController.getInstance().getMediaList().size());
        assertEquals(HustPlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Ascending size gives four.mkv 48000, two.mp3 64000, three.avi 80000, one.mp4 96000.
        menu(R.id.ml_menu_sortby_size);
        assertEquals("four.mkv two.mp3 three.avi one.mp4", rows());
        // Sorting by name restores the alphabetical order.
        menu(R.id.ml_menu_sortby_name);
        assertEquals("four.mkv one.mp4 three.avi two.mp3", rows());

        // Row 0, four.mkv, becomes zero.mkv, which moves to the end of the alphabetical list.
        rename(0, "zero.mkv");
        assertEquals("one.mp4 three.avi two.mp3 zero.mkv", rows());
        assertTrue(new File(a, "zero.mkv").isFile());
        // an empty name would be the folder itself: renameTo fails and the list stays
        rename(3, "  ");
        // The failed rename shows the error toast and leaves zero.mkv on disk.
        assertEquals(activity.getString(R.string.rename_file_error), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(a, "zero.mkv").isFile());

        // After the rename, row 0 is one.mp4; confirming the delete removes it both from the list
        // and from disk.
        confirm(context(R.id.file_edit_context_menu_delete, 0));
        assertEquals("three.avi two.mp3 zero.mkv", rows());
        assertTrue(!new File(a, "one.mp4").exists());

        // a played row is not ticked when Edit starts
        LocalFileListFragment files = (LocalFileListFragment) page();
        // Row 1 is now two.mp3. Tapping it plays that file before Edit mode starts.
        files.getListView().performItemClick(null, 1, 1);
        menu(R.id.ml_menu_edit);
        // The loop visits i = 0 and 2, ticking three.avi and zero.mkv and skipping row 1, the
        // played two.mp3.
        for (int i = 0; i < 3; i += 2)
            files.getListView().performItemClick(files.getListView().getChildAt(i), i, i);
        // Saving goes through the action mode's menu, which then asks for a name in a dialog.
        files.actionMode.getMenu().performIdentifierAction(R.id.cab_action_new_playlist, 0);
        idle();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("roadtrip");
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        // The action mode is closed once the playlist has been saved.
        assertNull(files.actionMode);
        File playlist = new File(activity.getFilesDir(), "roadtrip.m3u");
        assertArrayEquals(("#EXTINF:0,three.avi\nfile://" + a + "/three.avi\n#EXTINF:0,zero.mkv\nfile://" + a
                + "/zero.mkv\n").getBytes(), Files.readAllBytes(playlist.toPath()));
        // a blank name still saves a playlist, as "null"
        menu(R.id.ml_menu_edit);
        // Only row 1, two.mp3, is ticked this time.
        files.getListView().performItemClick(files.getListView().getChildAt(1), 1, 1);
        files.actionMode.getMenu().performIdentifierAction(R.id.cab_action_new_playlist, 0);
        idle();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("");
        // The playlist saved under the blank name is later found as "null" on the playlists page,
        // where it plays two.mp3.
        confirm(ShadowAlertDialog.getLatestAlertDialog());

        // a file the library does not know yet plays from its own row after Refresh
        media(a, "six.mp4", 16000);
        // No idle runs between the refresh and the assertion, so the refresh must update the rows
        // at once. six.mp4 sorts first.
        activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.ml_menu_refresh, 0, 0, ""));
        assertEquals("six.mp4 three.avi two.mp3 zero.mkv", rows());
        // Row 0 is the new six.mp4.
        files.getListView().performItemClick(null, 0, 0);
        idle();
        assertTrue(AudioServiceController.getInstance().getCurrentMedia().getLocation().endsWith("/a/six.mp4"));

        // Switches the same activity to the playlists page through the sidebar.
        FtpJobTest.openSidebar(activity, "PlaylistFragmentId");
        List<String> lists = Arrays.asList(rows().split(" "));
        // a playlist has no library item: its row shows no playback progress
        assertEquals(View.GONE, page().getView().findViewById(R.id.ml_item_progress).getVisibility());
        ((PlaylistFragment) page()).getListView().performItemClick(null, lists.indexOf("roadtrip.m3u"), 0);
        idle();
        assertEquals("file://" + a + "/three.avi", AudioServiceController.getInstance().getCurrentMedia().getLocation());
        ((PlaylistFragment) page()).getListView().performItemClick(null, lists.indexOf("null"), 0);
        idle();
        // The "null" list holds only two.mp3, so that file plays.
        assertEquals("file://" + a + "/two.mp3", AudioServiceController.getInstance().getCurrentMedia().getLocation());
    }
}
