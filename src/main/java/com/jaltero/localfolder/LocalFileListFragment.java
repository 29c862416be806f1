/*
 * Shows the media files and subfolders of one directory, passed as the ContainerDirString
 * argument. Rows load in pages as the user scrolls. Rows can be renamed, deleted or given a
 * thumbnail, and a multi-select action mode deletes files or saves them as an m3u playlist.
 * refreshListView reads the directory into folders and files, sorts both and builds mediaItems in
 * file order. loadFirstPage then fills the adapter with folders followed by files, and scrolling
 * near the end appends more through loadNextPage. sortBy, the action mode and the package's
 * callback classes read or change these lists, sortKey, sortOrder and actionMode.
 */
package com.jaltero.localfolder;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.jaltero.goodplayer.ActionCallback2;
import com.jaltero.goodplayer.MediaItem;
import com.jaltero.goodplayer.MediaLibrary;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.gui.CommonDialogs;
import com.jaltero.goodplayer.interfaces.IActionModeListener;
import com.jaltero.goodplayer.interfaces.IRefreshListView;
import com.jaltero.goodplayer.interfaces.ISortable;
import com.jaltero.goodplayerpro.AudioServiceController;
import com.jaltero.goodplayerpro.MainActivity;
import com.jaltero.util.Logger;
import com.jaltero.util.MediaFileFilter;
import com.jaltero.util.MediaUtil;
import com.jaltero.util.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.videolan.libvlc.LibVLC;

public class LocalFileListFragment extends SherlockListFragment implements AbsListView.OnScrollListener, IActionModeListener, IRefreshListView, ISortable {
    /**
     * The directory shown. When it is null, refreshListView does nothing and the list stays empty.
     */
    protected String containerDir = null;
    protected LocalFileListAdaper adapter = null;
    /**
     * Holds one item per entry of files, in the same order. A row position minus folders.size()
     * indexes it for playback.
     */
    protected ArrayList<MediaItem> mediaItems = null;
    // store all sub folders and files in the selected folder
    protected ArrayList<File> folders = null;
    protected ArrayList<File> files = null;

    /**
     * 1 for ascending and -1 for descending. The comparators multiply their result by it.
     */
    protected int sortOrder = 1;
    /**
     * 0 sorts by path and 1 by file length. The comparators of this package read it.
     */
    protected int sortKey = 0;

    /**
     * Non-null while the multi-select mode runs. startActionMode sets it and onDestroyActionMode
     * clears it. It decides whether a row tap opens or plays the entry, or toggles its selection.
     */
    ActionMode actionMode;

    public static Fragment newInstance(String containerDirString) {
        Fragment fragment = new LocalFileListFragment();
        Bundle args = new Bundle();
        args.putString("ContainerDirString", containerDirString);
        fragment.setArguments(args);
        return fragment;
    }

    public LocalFileListFragment() {

    }

    ListView listView = null;
    /**
     * Index one past the last row on screen. onScroll updates it and onScrollStateChanged reads
     * it.
     */
    private int lastVisibleIndex = 0;
    private int pageSize = 100;
    /**
     * The number of rows appended per page. A third of it, 10 rows from the end, is also the
     * distance that triggers the next page.
     */
    private int loadBatchSize = 30;
    private int pendingLoad = 0;

    /**
     * load more remaining files into ListView while scrolling
     */
    private void loadNextPage() {
        // The rows already shown form a prefix of folders followed by files, so their count is the
        // index of the next entry.
        int offset = adapter.getCount();
        // The first visible row and its pixel offset are saved so the scroll position can be
        // restored after rows are added. getChildAt(0) needs at least one row on screen.
        int top = listView.getFirstVisiblePosition();
        int y = listView.getChildAt(0).getTop();
        // Example: with 120 entries and 100 shown, i runs from 0 to 19 and adds entries 100 to
        // 119. An index below folders.size() takes a folder; otherwise it takes files[index -
        // folders.size()].
        for (int i = 0; i < loadBatchSize && offset + i < folders.size() + files.size(); i++) {
            if (offset + i < folders.size()) {
                adapter.add(folders.get(offset + i));
            } else {
                adapter.add(files.get(offset + i - folders.size()));
            }
            adapter.notifyDataSetChanged();
            listView.setSelectionFromTop(top, y);
        }
    }

    /**
     * load the first page of files into ListView
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void loadFirstPage() {
        // Clearing first makes offset 0, so the page always starts at the first folder.
        adapter.clear();
        int offset = adapter.getCount();
        // Adds up to pageSize (100) entries, folders before files.
        for (int i = 0; i < pageSize && offset + i < folders.size() + files.size(); i++) {
            if (offset + i < folders.size()) {
                adapter.add(folders.get(offset + i));
            } else {
                adapter.add(files.get(offset + i - folders.size()));
            }
        }
        // An empty directory shows one placeholder File named by the no_media_file string.
        // onListItemClick recognises it by that name and does not play it.
        if (adapter.getCount() == 0) {
            adapter.add(new File(getResources().getString(R.string.no_media_file)));
        }
        adapter.notifyDataSetChanged();

    }

    /**
     * Returns true for every item id, so the menu event always counts as handled here.
     */
    protected boolean handleContextMenuItem(MenuItem item, int position) {
        File file = (File) getListAdapter().getItem(position);

        switch (item.getItemId()) {
        case R.id.file_edit_context_menu_rename:
            // RenameCallback reloads the media library and rebuilds this list when the dialog
            // completes.
            CommonDialogs.createRenameDialog(getActivity(), file.getAbsolutePath(), new RenameCallback(this)).show();

            break;
        case R.id.file_edit_context_menu_delete:
            CommonDialogs.createDeleteDialog(getActivity(), file.getAbsolutePath(), new DeleteCallback(this)).show();
            break;
        case R.id.file_edit_context_menu_thumbnail: {
            // The thumbnail size is 120x80 density-independent pixels turned into physical pixels.
            // At density 2.0 that requests 240x160. NotifyAdapterRunnable then redraws the rows on
            // the UI thread.
            Display display = this.getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            float density = dm.density;
            StorageUtil.runInBackground(file.getAbsolutePath(), (int) (120 * density), (int) (80 * density), new NotifyAdapterRunnable(this));
            break;
        }
        default:
            break;
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Items not opened from a list row carry no AdapterContextMenuInfo and go to the
        // superclass.
        if (info != null && handleContextMenuItem(item, info.position)) {
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("LocalFileListFragment", "onCreate");
        // A fragment created without newInstance has no arguments and gets a null containerDir.
        containerDir = getArguments() != null ? getArguments().getString("ContainerDirString") : null;
        // The adapter and the three lists must exist before onStart calls refreshListView.
        adapter = new LocalFileListAdaper(getActivity());
        mediaItems = new ArrayList<MediaItem>();
        folders = new ArrayList<File>();
        files = new ArrayList<File>();
        setListAdapter(adapter);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.file_edit_context_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        listView = (ListView) v.findViewById(android.R.id.list);
        // Multiple choice makes the list track the checked positions that the action mode reads
        // back.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // This fragment is the scroll listener that drives paging.
        listView.setOnScrollListener(this);
        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        File file = adapter.getItem(position);
        // A folder opens in a new fragment only outside the action mode. Inside the mode, a tap
        // toggles the row.
        if (file.isDirectory() && actionMode == null) {
            LocalFileListFragment subDirectoryFragment = (LocalFileListFragment) newInstance(file.getAbsolutePath());
            FragmentTransaction transaction = this.getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_placeholder, subDirectoryFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            if (actionMode != null) {
                // The checkbox comes from the row's ViewHolder, stored as the view's tag.
                LocalFileListAdaper.ViewHolder holder = (LocalFileListAdaper.ViewHolder) v.getTag();
                holder.checkBox.toggle();
                // Only a file can end up checked. For a folder, both the adapter map and the list
                // store false.
                adapter.getCheckedItems().put(position, holder.checkBox.isChecked() && file.isFile());
                // enable the CAB
                listView.setItemChecked(position, holder.checkBox.isChecked() && file.isFile());
                adapter.notifyDataSetChanged();
            } else {
                if (!file.getName().equals(getResources().getString(R.string.no_media_file))) {
                    // An m3u playlist is opened through loadSavedPlaylist instead of the media list.
                    if (MediaUtil.isM3uFile(file.getName())) {
                        AudioServiceController.getInstance().loadSavedPlaylist(file.getAbsolutePath(), file.getName());
                    } else {
                        // Files follow folders in the list and mediaItems matches files. So with 3
                        // folders, a tap on position 5 plays mediaItems[2].
                        AudioServiceController.getInstance().playMediaList(mediaItems, position - folders.size(), false);
                    }
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        Logger.debug("LocalFileListFragment", "onScroll:" + firstVisibleItem + ":" + visibleItemCount + ":" + totalItemCount);
        // Counts the rows up to and including the last one on screen.
        lastVisibleIndex = firstVisibleItem + visibleItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Logger.debug("LocalFileListFragment", "onScrollStateChanged:" + scrollState);
        // Loads the next page when the view is within loadBatchSize / 3 = 10 rows of the end and
        // entries remain. Example: with 100 rows shown, a last visible index of 92 is at least 90,
        // so 30 more rows are appended.
        if (lastVisibleIndex >= adapter.getCount() - loadBatchSize / 3 && pendingLoad == 0 && adapter.getCount() < folders.size() + files.size()) {
            loadNextPage();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("LocalFileListFragment", "onStart");
        // Reading the directory again on each start picks up changes made meanwhile and resets
        // paging to the first page.
        refreshListView();
        if (containerDir != null) {
            getSherlockActivity().getSupportActionBar().setTitle(MediaUtil.getFileNameFromPath(containerDir));
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A long press on a row opens file_edit_context_menu through onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    @Override
    public void refreshListView() {
        // Rebuilds folders, files and mediaItems from disk. Files the library does not know still
        // appear in the list, with an item of their own so rows and mediaItems stay aligned.
        if (containerDir != null) {
            folders.clear();
            files.clear();
            mediaItems.clear();
            boolean mediaItemError = false;
            File dir = new File(containerDir);
            // MediaFileFilter decides which entries appear. listFiles returns null for a path that
            // is not a readable directory, which leaves both lists empty.
            File[] fileArray = dir.listFiles(new MediaFileFilter());
            if (fileArray != null) {
                for (File f : fileArray) {
                    if (f.isFile()) {
                        files.add(f);
                    } else if (dir.isDirectory()) {
                        folders.add(f);
                    }
                }
            }
            // Sorting before mediaItems is built keeps mediaItems in the same order as files.
            Collections.sort(folders, new FolderNameComparator(this));
            Collections.sort(files, new FileNameComparator(this));
            for (File f : files) {
                // The library is looked up by the file's URI, as made by LibVLC.PathToURI.
                MediaItem item = MediaLibrary.getInstance(getActivity()).getMediaItem(LibVLC.PathToURI(f.getAbsolutePath()));
                if (item == null) {
                    item = new MediaItem(LibVLC.PathToURI(f.getAbsolutePath()), false);
                    mediaItemError = true;
                }
                mediaItems.add(item);
            }
            // If any file was unknown to the library, a reload of the library is started. This
            // list keeps its new items until the next refresh or sort.
            if (mediaItemError) {
                MediaLibrary.getInstance(getActivity()).loadMediaItems(getActivity(), true);
            }
            loadFirstPage();
        }
    }

    /**
     * Runs the multi-select mode. It inflates the contextual actions, starts a new playlist or a
     * delete for the checked rows, and unchecks everything when the mode ends.
     */
    final class FileActionModeCallback implements ActionMode.Callback {
        // the enclosing fragment, used by the callbacks of this action mode
        final LocalFileListFragment fragment = LocalFileListFragment.this;
        /**
         * Set by NewPlaylistClickListener before PlaylistSaveCallback writes the file under this
         * name.
         */
        String playlistName;
        /**
         * Reused across saves; PlaylistSaveCallback empties it before each write.
         */
        StringBuilder playlistBuffer = new StringBuilder();

        /**
         * The field is prefilled with NewPlaylist.m3u. Its OK button stores the chosen name and
         * then runs onComplete, which writes the playlist.
         */
        private AlertDialog createPlaylistDialog(Context context, final ActionCallback2 onComplete) {
            final EditText fileNameEditText = new EditText(context);
            fileNameEditText.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
            fileNameEditText.setText("NewPlaylist.m3u");
            fileNameEditText.setOnFocusChangeListener(new FileNameFocusListener(FileActionModeCallback.this, context));

            return new AlertDialog.Builder(context).setTitle(R.string.new_playlist).setView(fileNameEditText).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(android.R.string.yes, new NewPlaylistClickListener(FileActionModeCallback.this, fileNameEditText, onComplete)).setNegativeButton(android.R.string.cancel, null).create();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, com.actionbarsherlock.view.MenuItem item) {
            // 1.check if any row is selected
            boolean isAnyItemSelected = false;
            // Entries can stay present with false, so each value is tested rather than the size.
            SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
            for (int i = 0; i < checkedPositions.size(); i++) {
                if (checkedPositions.valueAt(i)) {
                    isAnyItemSelected = true;
                    break;
                }
            }
            // 2.if selected, save as playlist or delete the file
            if (isAnyItemSelected) {
                switch (item.getItemId()) {
                case R.id.cab_action_new_playlist:
                    // The checked positions are kept by the callback and read only when the dialog
                    // completes.
                    createPlaylistDialog(getActivity(), new PlaylistSaveCallback(FileActionModeCallback.this, checkedPositions)).show();
                    break;
                case R.id.cab_action_delete:
                    CommonDialogs.createValidationDialog(getActivity(), new DeleteSelectedCallback(FileActionModeCallback.this, checkedPositions)).show();
                    // Do not finish the CAB here
                    break;
                default:
                    break;
                }
            }
            // 3.if not, finish the action mode
            else {
                // With nothing checked, any action button just leaves the mode.
                actionMode.finish();
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            ((MainActivity) getActivity()).getSupportMenuInflater().inflate(R.menu.contextual_actions, menu);
            // Puts the adapter into selection mode; onDestroyActionMode turns this off.
            adapter.setSelectionMode(true);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // unselect all rows
            for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                listView.setItemChecked(i, false);
            }
            // actionMode is cleared only when it still refers to this mode, so a newer mode stored
            // there is kept.
            if (mode == actionMode) {
                actionMode = null;
            }
            adapter.setSelectionMode(false);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was left unchanged.
            return false;
        }

    }

    @Override
    public void sortBy(int sortKey) {
        // Choosing the current key again flips the order, so calling sortBy(0) twice from the
        // default gives -1. Switching to another key resets to ascending. An unknown key resets to
        // path ascending.
        switch (sortKey) {
        case 0: {
            if (this.sortKey == 0) {
                this.sortOrder = this.sortOrder * (-1);
            } else {
                this.sortKey = 0;
                this.sortOrder = 1;
            }
        }
            break;
        case 1: {
            if (this.sortKey == 1) {
                this.sortOrder = this.sortOrder * (-1);
            } else {
                this.sortKey = 1;
                this.sortOrder = 1;
            }
        }
            break;
        default: {
            this.sortKey = 0;
            this.sortOrder = 1;
        }
            break;
        }
        // Sorts in place with the IgnoreCase comparators rather than refreshListView's Name
        // comparators. mediaItems is then rebuilt so it follows the new file order.
        Collections.sort(folders, new FolderIgnoreCaseComparator(LocalFileListFragment.this));
        Collections.sort(files, new FileIgnoreCaseComparator(LocalFileListFragment.this));
        mediaItems.clear();
        for (File f : files) {
            MediaItem item = MediaLibrary.getInstance(getActivity()).getMediaItem(LibVLC.PathToURI(f.getAbsolutePath()));
            // Files unknown to the library get a new item, but unlike in refreshListView no
            // library reload is started.
            mediaItems.add(item != null ? item : new MediaItem(LibVLC.PathToURI(f.getAbsolutePath()), false));
        }
        // The new order is shown again from its first page.
        loadFirstPage();
    }

    @Override
    public void startActionMode() {
        if (actionMode == null) {
            // Taps outside the mode leave rows checked; the mode starts with none.
            listView.clearChoices();
            // The returned mode is stored so that row taps toggle selection rather than opening
            // entries.
            actionMode = ((MainActivity) getActivity()).startActionMode(new FileActionModeCallback());
            adapter.setSelectionMode(true);
        }
    }
}
