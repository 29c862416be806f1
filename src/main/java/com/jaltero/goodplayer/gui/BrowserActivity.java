/*
 * Lets the user walk the device's storage directories as a list. It starts in a root view listing
 * each existing storage directory, descends into a tapped directory that has visible
 * subdirectories, and climbs back up with the Back key. currentDir is null in the root view and
 * otherwise holds the directory on screen. browsePaths and browseDirectory both clear and refill
 * the shared adapter. Each descent pushes the list's scroll position onto positionStack, and
 * moving back to a parent pops the latest one. The media receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.jaltero.goodplayer.gui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jaltero.goodplayer.MediaItem;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.UiUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class BrowserActivity extends SherlockListActivity {
    public final static String TAG = "VLC/BrowserActivity";

    private BrowserAdapter adapter;
    private String rootPaths[];
    private File currentDir;
    /**
     * Holds one saved scroll position per descent. Back pops the newest one when it moves to a
     * parent directory.
     */
    private final Stack<ScrollPosition> positionStack = new Stack<ScrollPosition>();
    private final BroadcastReceiver mediaReceiver = new MediaReceiver(this);

    /**
     * Accepts only directories whose lower-cased path is not in MediaItem.FOLDER_BLACKLIST, so
     * files and blacklisted folders never appear. Locale.ENGLISH keeps the lower-casing the same
     * on every device locale.
     */
    private class DirectoryFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory() && !MediaItem.FOLDER_BLACKLIST.contains(pathname.getPath().toLowerCase(Locale.ENGLISH));
        }
    }

    /**
     * Rebuilds rootPaths from UiUtils.getStorageDirectories(). refresh calls it again, so a change
     * in mounted storage can change the root list.
     */
    private void loadRootPaths() {
        List<String> rootPathsList = new ArrayList<String>();
        rootPathsList.addAll(Arrays.asList(UiUtils.getStorageDirectories()));
        rootPaths = rootPathsList.toArray(new String[rootPathsList.size()]);
    }

    /**
     * Does nothing for a null or missing dir. Otherwise it shows dir's visible subdirectories
     * sorted and scrolled to the top, or it shows a message and finishes the activity when there
     * are none or listFiles returns null.
     */
    private void browseDirectory(File dir) {
        if (dir == null || !dir.exists() || dir.getPath() == null || dir.getPath().equals("/add/a/path"))
            return;
        // The adapter is cleared and currentDir is set before the listing is checked, so an empty
        // result closes the activity with an empty list.
        adapter.clear();
        currentDir = dir;
        File listFiles[] = dir.listFiles(new DirectoryFilter());
        if (listFiles == null || listFiles.length < 1) {
            UiUtils.showMessage(this, R.string.nosubdirectory);
            finish();
        } else {
            for (int i = 0; i < listFiles.length; i++)
                adapter.addFile(listFiles[i]);
            adapter.sortFiles();
            getListView().setSelection(0);
        }
    }

    /**
     * A null currentDir marks the root view. Paths that do not exist on disk are skipped, so
     * absent storage is not listed.
     */
    private void browsePaths(String paths[]) {
        currentDir = null;
        adapter.clear();
        for (String path : paths) {
            File root = new File(path);
            if (root.exists())
                adapter.addFile(root);
        }
        adapter.sortFiles();
        getListView().setSelection(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme comes from the "app_theme" preference: "0" (also the default) gives the white
        // theme and any other value the black one. It is set before super.onCreate and
        // setContentView so the window uses it.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String theme = settings.getString("app_theme", "0");

        if (theme.equals("0")) {
            setTheme(R.style.Theme_GoodPlayerWhite);
        } else {
            setTheme(R.style.Theme_GoodPlayerBlack);
        }

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The home icon's id depends on which action bar is in use: android.R.id.home on Honeycomb
        // or later, ActionBarSherlock's R.id.abs__home before that. The view may not be found,
        // hence the null check.
        ImageView homeIcon = (ImageView) findViewById(UiUtils.isHoneycombOrLater() ? android.R.id.home : R.id.abs__home);
        if (homeIcon != null) {
            homeIcon.setPadding(20, 0,0,0);
        }

        setContentView(R.layout.browser);
        adapter = new BrowserAdapter(this);
        setListAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Storage broadcasts carry a file: URI. A filter with actions but no data scheme would not
        // match them.
        filter.addDataScheme("file");
        registerReceiver(mediaReceiver, filter);

        // rootPaths must be filled before the first browsePaths call.
        loadRootPaths();
        browsePaths(rootPaths);

        registerForContextMenu(getListView());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The cast holds because the context menu is registered on the list view in onCreate.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position;
        File item = adapter.getItem(index);

        if (currentDir == null && !item.getPath().equals("/add/a/path")
                && Arrays.asList(UiUtils.getStorageDirectories()).contains(item.getPath())) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registerReceiver call in onCreate.
        unregisterReceiver(mediaReceiver);
        adapter.clear();
        positionStack.clear();
    }

    /**
     * In the root view, Back goes to the default handling. At a storage root it returns to the
     * root list. Anywhere else it shows the parent and restores the popped scroll position,
     * falling back to the default handling if the stack is empty.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK)
            return super.onKeyDown(keyCode, event);

        if (currentDir == null)
            return super.onKeyDown(keyCode, event);

        // Matches currentDir against each root path by exact string equality.
        boolean isRoot = false;
        for (String rootPath : rootPaths)
            if (currentDir.getPath().equals(rootPath))
                isRoot = true;
        if (isRoot) {
            browsePaths(rootPaths);
            return true;
        }

        browseDirectory(currentDir.getParentFile());
        if (positionStack.size() > 0) {
            ScrollPosition pos = positionStack.pop();
            getListView().setSelectionFromTop(pos.position, pos.top);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final File file = adapter.getItem(position);
        if (file.getPath().equals("/add/a/path")) {
        }
        // The activity only descends when the tapped item has at least one visible subdirectory,
        // so a click never reaches browseDirectory's finish branch.
        File listFile[] = file.listFiles(new DirectoryFilter());
        if (listFile != null && listFile.length > 0) {
            // save current scroll position
            int index = l.getFirstVisiblePosition();
            // The first visible row's top edge is negative when it is partly scrolled off.
            // Together with the index, it lets setSelectionFromTop restore the exact pixel
            // position later.
            int top = l.getChildAt(0).getTop();
            positionStack.push(new ScrollPosition(index, top));
            // browse to selected directory
            browseDirectory(file);
        } else {
            UiUtils.showMessage(this, R.string.nosubdirectory);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Every menu item is reported as handled. Only the action-bar home item acts, and it
        // closes the activity.
        return true;
    }

    /**
     * Rebuilds whatever is on screen: it reloads and lists the storage roots in the root view, or
     * re-lists currentDir otherwise.
     */
    public void refresh() {
        if (currentDir == null) {
            loadRootPaths();
            browsePaths(rootPaths);
        }
        else
            browseDirectory(currentDir);
        adapter.notifyDataSetChanged();
    }

    /**
     * Pairs the index of the first visible row with that row's top offset in pixels.
     */
    private class ScrollPosition {
        int top;
        int position;

        public ScrollPosition(int index, int top) {
            this.position = index;
            this.top = top;
        }
    }
}
