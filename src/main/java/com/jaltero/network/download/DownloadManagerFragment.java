/*
 * Shows downloads in an expandable list and acts on them through the shared DownloadManager. Group
 * 0 holds unfinished tasks, which can be paused, resumed or deleted, and the other group holds
 * finished ones, which can be played or deleted; both can be cleared and sorted. The fragment
 * listens for download events between onStart and onStop. Started, paused and finished events
 * reload the adapter, and a failure rebinds only that task's row. Between onResume and onPause, a
 * handler whose callback is a ProgressTickCallback on this fragment gets its first tick one second
 * after resume. A context-menu action first stores the long-pressed row in selectedTask, then
 * handleContextAction reads it.
 */
package com.jaltero.network.download;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.jaltero.goodplayer.MediaItem;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.interfaces.IRefreshListView;
import com.jaltero.goodplayer.interfaces.ISortable;
import com.jaltero.goodplayerpro.AudioServiceController;
import com.jaltero.util.Logger;
import com.jaltero.util.StorageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.videolan.libvlc.LibVLC;

public class DownloadManagerFragment extends SherlockFragment implements
        ExpandableListView.OnChildClickListener, IRefreshListView, ISortable, DownloadEventListener {
    static String TAG = "DownloadManagerFragment";
    /**
     * Set in onCreateView; onTaskFailed walks its currently visible child views.
     */
    ExpandableListView listView;
    private DownloadListAdapter adapter;
    DownloadManager downloadManager;
    /**
     * Sort state kept by sortBy: direction is 1 or -1, and field is 0 or 1.
     */
    private int sortDirection = 1;
    private int sortField = 0;
    /**
     * Null until the first onResume creates it; each onResume replaces it, and onPause drops its
     * pending messages.
     */
    Handler handler = null;
    private final int mode = 0;
    /**
     * Set by onContextItemSelected from the chosen row just before handleContextAction reads it,
     * and left set afterwards.
     */
    DownloadTask selectedTask = null;

    public static Fragment newInstance() {
        return new DownloadManagerFragment();
    }

    /**
     * When selectedTask is null, only the final tryStartNextDownload runs. It always returns true,
     * so onContextItemSelected treats every item as handled.
     */
    private boolean handleContextAction(MenuItem item, int groupPos, int childPos) {

        // One checkbox per call; only the two delete items put it in a dialog and pass it to that
        // dialog's yes listener.
        final CheckBox checkBox = new CheckBox(getActivity());
        if (selectedTask != null) {
            int status = selectedTask.getStatus();
            switch (item.getItemId()) {
                case R.id.downloaded_menu_playback:
                    DownloadTask task = selectedTask;
                    // The save directory and file name are joined with a slash and turned into a
                    // URI, then played as a one-item list from index 0.
                    String url = LibVLC.PathToURI(task.getSavePath() + "/" + task.getFileName());
                    List<MediaItem> list = new ArrayList<MediaItem>();
                    MediaItem mediaItem = new MediaItem(url, false);
                    mediaItem.setTitle(task.getFileName());
                    list.add(mediaItem);
                    AudioServiceController.getInstance().playMediaList(list, 0, true);
                    break;
                // Finished-row delete; the dialog matches the unfinished-row one below, but yes
                // goes to a CheckedCancelListener.
                case R.id.downloaded_menu_delete:
                    checkBox.setText(R.string.delete_file);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.validation)
                            .setMessage(
                                    getActivity().getResources().getString(R.string.confirm_delete,
                                            selectedTask.getFileName()))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setView(checkBox).setPositiveButton(android.R.string.yes,
                                    new CheckedCancelListener(this, checkBox))
                            .setNegativeButton(android.R.string.cancel, null).show();
                    break;
                case R.id.downloading_menu_delete:
                    checkBox.setText(R.string.delete_file);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.validation)
                            .setMessage(
                                    getActivity().getResources().getString(R.string.confirm_delete,
                                            selectedTask.getFileName()))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setView(checkBox).setPositiveButton(android.R.string.yes,
                                    new CheckedOkListener(this, checkBox))
                            .setNegativeButton(android.R.string.cancel, null).show();
                    break;
                // Pausing is done by cancelling. The manager then sets status 6 and keeps the task
                // in the unfinished list, where resumeTask can pick it up again.
                case R.id.downloading_menu_pause:
                    if (status == 2
                            || status == 1
                            || status == 0) {

                        downloadManager.cancelTask(selectedTask.getDownloadId());
                    }
                    break;
                case R.id.downloading_menu_start:
                    // resumeTask does nothing unless the task is unfinished and in status 4, 5 or
                    // 6.
                    downloadManager.resumeTask(selectedTask.getDownloadId());
                    break;
            }
        }
        // Runs after every item. The manager posts a start request only when tasks are queued and
        // fewer than two are running.
        downloadManager.tryStartNextDownload();
        return true;
    }

    private ExpandableListView getListView() {
        return listView;
    }

    /**
     * onTaskStarted, refresh the listview
     */
    @Override
    public void onTaskStarted(DownloadTask downloadTaskInfo) {
        refreshListView();
    }

    /**
     * onTaskFailed, rebind the failed task's row and show the error message
     */
    @Override
    public void onTaskFailed(DownloadTask downloadTask, String errorMsg) {
        // Only visible rows are scanned, and rows without a holder tag are skipped. If the failed
        // task's row is off screen, it gets neither a rebind nor a toast.
        int count = listView.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = listView.getChildAt(i);
            DownloadViewHolder downloadingHolder = (DownloadViewHolder) view.getTag();
            if (downloadingHolder != null) {
                if (downloadingHolder.viewType == 1
                        && downloadingHolder.task.getDownloadId() == downloadTask.getDownloadId()) {
                    Logger.debug(TAG, "Refresh fail task - "
                            + downloadTask.getStatus());
                    downloadingHolder.bind();
                    // No toast for a null or empty message.
                    if (errorMsg != null && !"".equals(errorMsg)) {
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        }
    }

    /**
     * onTaskPaused, refresh the listview
     */
    @Override
    public void onTaskPaused(DownloadTask downloadTaskInfo) {
        refreshListView();
    }

    /**
     * onTaskFinished, refresh the listview
     */
    @Override
    public void onTaskFinished(DownloadTask taskInfo) {
        refreshListView();
    }

    /**
     * child click event
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        // Taps on group 0 toggle: statuses 0 to 2 are paused by cancelling, and 4 to 6 resume only
        // while external storage is mounted. Status 3 or any other status is left alone. Taps in
        // other groups play the file.
        if (groupPosition == 0) {
            DownloadViewHolder downloadingHolder = (DownloadViewHolder) v.getTag();
            DownloadTask task = downloadingHolder.task;
            switch (task.getStatus()) {
                case 0:
                case 1:
                case 2:
                    downloadManager.cancelTask(task.getDownloadId());
                    // Rebinds the tapped row after the status change, without reloading the whole
                    // list.
                    downloadingHolder.bind();
                    break;

                case 4:
                case 5:
                case 6:
                    if (StorageUtil.isExternalStorageMounted()) {
                        downloadManager.resumeTask(downloadingHolder.task.getDownloadId());
                        downloadingHolder.bind();
                    }
                    break;
            }
        } else {
            DownloadViewHolder downloadedHolder = (DownloadViewHolder) v.getTag();
            DownloadTask task = downloadedHolder.task;
            String url = LibVLC.PathToURI(task.getSavePath() + "/" + task.getFileName());

            List<MediaItem> list = new ArrayList<MediaItem>();
            MediaItem mediaItem = new MediaItem(url, false);
            mediaItem.setTitle(task.getFileName());
            list.add(mediaItem);
            AudioServiceController.getInstance().playMediaList(list, 0, true);
        }
        // Every child click is reported as consumed.
        return true;
    }

    /**
     * context_item_selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The packed position is split into group and child, and the adapter's child at that spot
        // becomes selectedTask before the action runs.
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        long packedPosition = info.packedPosition;
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
        selectedTask = (DownloadTask) adapter.getChild(groupPosition, childPosition);
        if (info == null) {
            return super.onContextItemSelected(item);
        } else {
            if (handleContextAction(item, groupPosition, childPosition)) {
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * activity oncreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is a single shared instance, so this fragment works on the same task lists
        // as every other caller.
        downloadManager = DownloadManager.getInstance();
    }

    /**
     * create the context menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        long packedPosition = info.packedPosition;
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
        if (childPosition == -1) {
            //if is group click, do nothing and just return
            return;
        }
        // Any exception while fetching the row or inflating a menu is printed, and the menu keeps
        // whatever it already had.
        try {
            DownloadTask task = (DownloadTask) adapter.getChild(groupPosition,
                    childPosition);
            MenuInflater menuInflater = getActivity().getMenuInflater();
            // Unfinished rows get the pause menu for statuses 0 to 2 and the start menu for 4 to
            // 6; any other status adds no items. Rows in other groups get the downloaded menu.
            if (groupPosition == 0) {
                switch (task.getStatus()) {
                    case 0:
                    case 1:
                    case 2:
                        menuInflater.inflate(R.menu.downloading_item_menu_pause, menu);
                        break;
                    case 4:
                    case 5:
                    case 6:
                        menuInflater.inflate(R.menu.downloading_item_menu_start, menu);
                        break;
                }
            } else {
                menuInflater.inflate(R.menu.downloaded_item_menu, menu);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * create view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getSherlockActivity().getSupportActionBar().setTitle(R.string.download_manager);
        View rootView = inflater.inflate(R.layout.download_manager_layout, container,
                false);
        listView = (ExpandableListView) rootView.findViewById(R.id.download_listview);
        // The listener keeps this fragment so its confirm step can reach downloadManager.
        rootView.findViewById(R.id.clear_all).setOnClickListener(
                new ClearAllClickListener(this));

        // The adapter is made here, and onStart's refresh relies on it; the fragment lifecycle
        // runs onCreateView before onStart.
        adapter = new DownloadListAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(this);
        return rootView;
    }

    /**
     * activity ondestory
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * pause
     */
    @Override
    public void onPause() {
        super.onPause();
        // Drops pending ticks so no progress messages are handled while paused.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * resume
     */
    @Override
    public void onResume() {
        super.onResume();
        // A fresh handler on each resume, with message 0 sent one second later.
        handler = new Handler(new ProgressTickCallback(this));
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * activity start
     */
    @Override
    public void onStart() {
        super.onStart();
        Logger.debug(TAG, "onStart");
        // Registered until onStop. addListener ignores a listener already present, so this
        // fragment is never added twice.
        downloadManager.addListener(this);
        // Reload picks up changes made while the fragment was stopped and not listening.
        refreshListView();
    }

    /**
     * stop
     */
    @Override
    public void onStop() {
        super.onStop();
        downloadManager.removeListener(this);
    }

    /**
     * create view
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerForContextMenu(getListView());
    }

    /**
     * refresh the listview
     */
    @Override
    public void refreshListView() {
        // The adapter reloads its data before the list is told to redraw.
        adapter.reload();
        adapter.notifyDataSetChanged();
    }

    /**
     * sort the list
     */
    @Override
    public void sortBy(int key) {
        // The same field again flips the direction; a new field starts at 1; an unknown key resets
        // to field 0, direction 1. E.g. (0, 1), then sortBy(0) gives (0, -1), then sortBy(1) gives
        // (1, 1).
        switch (key) {
            case 0:
                if (sortField == 0) {
                    sortDirection *= -1;
                } else {
                    sortField = 0;
                    sortDirection = 1;
                }
                break;
            case 1:
                if (sortField == 1) {
                    sortDirection *= -1;
                } else {
                    sortField = 1;
                    sortDirection = 1;
                }
                break;
            default:
                sortField = 0;
                sortDirection = 1;
                break;
        }
        // Both getters return the manager's own lists, so this reorders its queue in place.
        // startNextTask walks the unfinished list in order, so sorting changes which queued task
        // starts next.
        Collections.sort(downloadManager.getNotCompletedTasks(), new DownloadComparator(sortField,
                sortDirection));
        Collections.sort(downloadManager.getCompletedTasks(), new DownloadComparator(sortField,
                sortDirection));
        refreshListView();
    }
}
