/*
 * One long Robolectric test drives MainActivity's navigation. It starts with the sidebar open on
 * the video page, then visits all 11 sidebar entries, checking each fragment's tag against
 * SidebarAdapter.ENTRIES. Along the way it checks the shared-servers page across a pause, the home
 * toggle, sort visibility and reversal on the folder page, and the return to that page from an
 * opened folder. It then checks back behaviour and that the next start shows the folder page
 * again. The flashair.host property is set at the start and cleared at the end.
 */
package com.jaltero.goodplayerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.widget.ListView;

import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.gui.SidebarAdapter;
import com.jaltero.localfolder.FolderListFragment;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void tearDown() {
        Services.unregister();
    }

    /**
     * The page shown is whatever fragment sits in the placeholder.
     */
    private static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
    }

    /** Start, open every sidebar page, toggle the sidebar, sort, back out; the last page comes back. */
    @Test
    public void movesBetweenPages() {
        System.setProperty("flashair.host", "127.0.0.1:9");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Creates a Music folder on the mounted storage for the folder page to list.
        new File(Environment.getExternalStorageDirectory(), "Music").mkdirs();
        Services.register();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // On first start the sidebar is open and the video page is shown.
        assertTrue(activity.slidingMenu.isMenuShowing());
        assertEquals("video", page(activity).getTag());

        ListView sidebar = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(11, sidebar.getCount());
        for (int i = 1; i <= 11; i++) {
            // i runs 1 to 11, so positions go 1 to 10 and then 0; the video page is visited last
            // and the first click always changes page.
            int position = i % 11;
            // The sidebar is reopened before each click because picking an entry closes it.
            activity.slidingMenu.showMenu();
            shadowOf(sidebar).performItemClick(position);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Fragment page = page(activity);
            assertEquals(SidebarAdapter.ENTRIES.get(position).key, page.getTag());
            assertTrue(page.isResumed() && page.getView() != null);
            assertFalse(activity.slidingMenu.isMenuShowing());
            if (position == 10) {
                // the shared-servers page finds UPnP servers again after a pause
                controller.pause().resume();
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                // After a pause and resume, the same fragment instance stays resumed and the UPnP
                // service is present.
                assertTrue(page(activity) == page && page.isResumed());
                assertNotNull(activity.upnpService);
            }
        }

        // the home button toggles the sidebar
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.slidingMenu.isMenuShowing());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertFalse(activity.slidingMenu.isMenuShowing());

        // sort shows only on sortable pages; sorting by name again reverses the media folders
        android.view.Menu menu = new com.android.internal.view.menu.MenuBuilder(activity);
        // The menu is built once and prepared again after each page change; on the video page,
        // shown last in the loop, sort is hidden.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertFalse(menu.findItem(R.id.ml_menu_sortby).isVisible());
        // Position 1 is the folder page, where sort must be visible.
        shadowOf(sidebar).performItemClick(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertTrue(menu.findItem(R.id.ml_menu_sortby).isVisible());
        FolderListFragment folders = (FolderListFragment) page(activity);
        int count = folders.getListAdapter().getCount();
        assertTrue(count >= 2);
        shadowOf(activity).clickMenuItem(R.id.ml_menu_sortby_name);
        // Sorting by name twice reverses the list, e.g. [A, B] becomes [B, A], so the first item
        // ends at count - 1.
        Object first = folders.getListAdapter().getItem(0);
        shadowOf(activity).clickMenuItem(R.id.ml_menu_sortby_name);
        assertEquals(first, folders.getListAdapter().getItem(count - 1));

        // from a folder opened on that page, its sidebar entry brings the page back
        folders.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(page(activity) instanceof FolderListFragment);
        shadowOf(sidebar).performItemClick(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(page(activity) == folders && folders.isResumed());

        // back opens the sidebar, then leaves
        activity.onBackPressed();
        assertTrue(activity.slidingMenu.isMenuShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        // the last page is shown again at the next start
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A new activity starts on the folder page, the last one shown.
        assertTrue(page(controller.get()) instanceof FolderListFragment);
        controller.pause().stop().destroy();
        System.clearProperty("flashair.host");
    }
}
