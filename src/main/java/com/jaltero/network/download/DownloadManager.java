package com.jaltero.network.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.jaltero.goodplayer.MediaLibrary;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayerpro.GoodPlayerApplication;
import com.jaltero.util.Logger;
import com.jaltero.util.MediaUtil;
import com.jaltero.util.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * GoodPlayer download manager.
 *
 */
public final class DownloadManager implements Handler.Callback, DownloadTaskCallback {

    /**
     * Log tag for every message written by this class.
     */
    private static final String TAG = "GoodPlayerDownloadManager";

    /**
     * Created lazily by getInstance on first use and kept for the life of the process.
     */
    private static DownloadManager instance;

    /** Store all of the completed task */
    protected List<DownloadTask> completedTasks;

    /** Registered download event listeners */
    protected List<DownloadEventListener> listeners = new LinkedList<DownloadEventListener>();
    /** Store all the currently running tasks */
    protected List<DownloadTask2> ongoingTasks = new LinkedList<DownloadTask2>();
    /** Store all unfinished tasks */
    protected List<DownloadTask> notCompletedTasks;

    /**
     * Bound to the main looper, so toasts and task starts run on the main thread whichever thread
     * posted them.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), this);

    /**
     * Both task lists are loaded from the provider here; ongoingTasks starts empty, so nothing
     * downloads until tryStartNextDownload is called.
     */
    private DownloadManager() {
        notCompletedTasks = DownloadProviderManager.queryUnfinished(0);
        completedTasks = DownloadProviderManager.queryCompleted(0);
    }

    /**
     * Get instance of DownloadManager
     *
     * @return DownloadManager instance
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Cancel the task by download id
     *
     * @param downloadId Download id
     */
    public DownloadTask cancelTask(int downloadId) {
        return cancelTaskRecord(downloadId, true);
    }

    /**
     * Add to completed data
     *
     * @param task Task info
     */
    protected void addCompletedTask(DownloadTask task) {
        synchronized (completedTasks) {
            // Newest completed task goes to the front; a task already present (by equals) is not
            // added twice.
            if (!completedTasks.contains(task)) {
                completedTasks.add(0, task);
            }
        }
    }

    /**
     * Task state callback method
     *
     * @param downloadTask Download task
     */
    @Override
    public void onTaskReady(DownloadTask2 downloadTask) {
        if (downloadTask == null) {
            Logger.warn(TAG, "onTaskStateChanged downloadTask is null");
            return;
        }
        DownloadTask taskInfo = downloadTask.getTaskInfo();
        if (taskInfo == null) {
            return;
        }
        // Remove from ongoing before tryStartNextDownload so the freed slot counts against the
        // two-download limit. The media library is then reloaded so the new file shows up.
        if (downloadTask.state == 3) {
            removeOngoingTask(taskInfo.getDownloadId());
            removeNotCompletedTask(taskInfo.getDownloadId());
            addCompletedTask(taskInfo);
            tryStartNextDownload();
            MediaLibrary.getInstance(GoodPlayerApplication.getAppContext()).loadMediaItems(GoodPlayerApplication.getAppContext(), true);
        } else if (downloadTask.state == 5) {
            removeOngoingTask(taskInfo.getDownloadId());
            tryStartNextDownload();
        }
        // Listeners are told after the lists are updated. Dispatch switches on the task info
        // status, not on state.
        for (DownloadEventListener listener : listeners) {
            dispatchToListener(downloadTask, listener);
        }

    }

    /**
     * Register a download event listener
     */
    public void addListener(DownloadEventListener downloadEventListener) {
        if (!listeners.contains(downloadEventListener)) {
            listeners.add(downloadEventListener);
        }
    }

    /**
     * Unregister a download event listener
     */
    public void removeListener(DownloadEventListener downloadEventListener) {
        listeners.remove(downloadEventListener);
    }

    /**
     * Dispatch states to listener
     *
     * @param downloadTask Download task
     * @param listener Event listener
     */
    private void dispatchToListener(DownloadTask2 downloadTask, DownloadEventListener listener) {
        if (downloadTask == null || listener == null) {
            return;
        }
        DownloadTask taskInfo = downloadTask.getTaskInfo();
        if (taskInfo == null) {
            return;
        }
        // Statuses other than 0, 1, 3 and 5 produce no callback.
        switch (taskInfo.getStatus()) {
            case 0:
                listener.onTaskStarted(taskInfo);
                break;
            case 1:
                listener.onTaskPaused(taskInfo);
                break;
            case 3:
                listener.onTaskFinished(taskInfo);
                break;
            case 5:
                listener.onTaskFailed(taskInfo, getErrorMessage(downloadTask.getErrorCode()));
                break;
        }
    }

    /**
     * Delete a task
     *
     * @param downloadId Download id
     * @param deleteFile Delete file
     * @return true-delete successfully, false-delete fail
     */
    public boolean deleteTask(int downloadId, boolean deleteFile) {
        // Any running transfer is cancelled before the record and file are removed. The task is
        // looked up in the unfinished list first, then in the completed list.
        boolean result = false;
        cancelOngoingTask(downloadId);
        DownloadTask task = removeNotCompletedTask(downloadId);
        if (task == null) {
            task = takeCompletedTask(downloadId);
        }
        int resCount = DownloadProviderManager.deleteById(downloadId);
        if (resCount > 0) {
            // The row is gone. The file is deleted only when asked and the task was found in
            // memory; the result is then whether that file was deleted.
            result = !deleteFile;
            if (deleteFile) {
                if (task != null) {
                    result = StorageUtil.deleteFileIfExists(task.getSavePath(), task.getFileName());
                } else {
                    Logger.debug(TAG, "error get this downloadData is null:" + downloadId);
                }
            }
        } else {
            Logger.debug(TAG, "error database should has this task:" + downloadId);
        }
        // Listeners get onTaskFinished(null), so every listener must accept a null task.
        for (DownloadEventListener downloadEventListener : listeners) {
            if (downloadEventListener != null) {
                downloadEventListener.onTaskFinished(null);
            }
        }
        return result;
    }

    /**
     * Delete various state data
     *
     * @param downloadTasks Download Tasks
     * @param deleteFile Delete file
     */
    private void removeTasks(List<DownloadTask> downloadTasks, boolean deleteFile) {
        synchronized (downloadTasks) {
            // Iterating from the end keeps the indexes of unvisited entries stable while removing.
            for (int i = downloadTasks.size() - 1; i > -1; i--) {
                DownloadTask removed = downloadTasks.remove(i);
                if (deleteFile && removed != null) {
                    StorageUtil.deleteFileIfExists(removed.getSavePath(), removed.getFileName());
                }
            }
        }
    }

    /**
     * Delete all the data
     *
     * @param deleteFile Delete file
     * @return true-Delete successfully, false-Delete fail
     */
    public boolean clearAllTasks(boolean deleteFile) {
        // Running tasks are cancelled first, then the in-memory lists, then the database. The
        // result is always true.
        cancelAllOngoing();
        removeTasks(notCompletedTasks, deleteFile);
        removeTasks(completedTasks, deleteFile);
        DownloadProviderManager.clearAll();
        releaseState();
        for (DownloadEventListener downloadEventListener : listeners) {
            if (downloadEventListener != null) {
                downloadEventListener.onTaskFinished(null);
            }
        }
        return true;
    }

    /**
     * Restart complete task
     *
     * @param downloadId Download id
     * @return Complete task download id
     */
    public int restartCompletedTask(int downloadId) {
        // Only tasks in the completed list can be restarted; -1 when the id is not there.
        DownloadTask task = findCompletedTask(downloadId);
        if (task == null) {
            Logger.warn(TAG, "restartTask, but getCompletedTaskData is null");
            return -1;
        }
        int newDownloadId = restartTask(task);
        tryStartNextDownload();
        return newDownloadId;
    }

    /**
     * Add a new download task
     *
     * @param task Task info
     * @return Task download id
     */
    public int addNewTask(DownloadTask task) {
        int downloadId = -1;
        // When the URL ends in a supported media extension but the name does not, the URL suffix
        // from its last dot is appended. E.g. URL ".../clip.mp4" with name "clip" gives
        // "clip.mp4".
        if(MediaUtil.isSupportedMediaFile(task.getUrl()) && !MediaUtil.isSupportedMediaFile(task.getFileName())){
            int filePostionEnd = task.getUrl().lastIndexOf(".");
            String end = task.getUrl().substring(filePostionEnd);
            task.setFileName(task.getFileName() + end);
        }
        // A negative total size skips the free-space check in checkStorageAvailable.
        if (task != null && checkStorageAvailable(task.getTotalSize())) {
            // Duplicates are matched by URL plus file name. For an existing record, its own id is
            // returned, or the new id when processDownloadState restarted it under one.
            DownloadTask taskRecord = DownloadProviderManager.findByUrl(task.getUrl(),task.getFileName());
            if (taskRecord != null) {
                int stateId = processDownloadState(taskRecord);
                downloadId = stateId != -1 ? stateId : taskRecord.getDownloadId();
            } else {
                // A new task gets a name that does not clash in the save folder. An empty file is
                // created up front; if that fails, nothing is recorded and -1 is returned.
                task.setFileName(StorageUtil.getUniqueFileName(task.getSavePath(), task.getFileName()));
                try {
                    new File(task.getSavePath(), task.getFileName()).createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return downloadId;
                }
                downloadId = insertTaskToDatabase(task);
                tryStartNextDownload();
            }
        }
        return downloadId;
    }

    /**
     * Cancel task record
     *
     * @param downloadId Download id
     * @param reloadList Reload list
     * @return The canceled task, or null if not found
     */
    public DownloadTask cancelTaskRecord(int downloadId, boolean reloadList) {
        cancelOngoingTask(downloadId);
        DownloadTask task = findNotCompletedTask(downloadId);
        if (task != null) {
            // Status 6 keeps the task in the unfinished list and is one of the statuses resumeTask
            // accepts. Returns null when the id is not among unfinished tasks.
            task.setStatus(6);
            DownloadProviderManager.updateTask(task);
        }
        tryStartNextDownload();
        return task;
    }

    /**
     * Add to the ongoing task list
     *
     * @param downloadTask Download task
     */
    private void addOngoingTask(DownloadTask2 downloadTask) {
        synchronized (ongoingTasks) {
            if (!ongoingTasks.contains(downloadTask)) {
                ongoingTasks.add(downloadTask);
            } else {
                Logger.debug(TAG, "mOngoingTaskList is contains this task");
            }
        }
    }

    /**
     * Returns true if any download is ongoing
     *
     * @return true/false
     */
    public boolean hasOngoingTasks() {
        synchronized (ongoingTasks) {
            return (ongoingTasks.size() > 0);
        }
    }

    /**
     * Insert task into database
     *
     * @param task Task info
     * @return Download ID
     */
    protected int insertTaskToDatabase(DownloadTask task) {
        int downloadId = -1;
        // Only tasks with no id yet (-1) are inserted; any other task, or null, returns -1.
        if (task == null || task.getDownloadId() != -1) {
            Logger.debug(TAG, "Add wrong task - " + task);
        } else {
            // restartTask deletes the old row before calling here, so this check does not block a
            // restart.
            DownloadTask dupTask = DownloadProviderManager.findByUrl(task.getUrl(),task.getFileName());
            if (dupTask != null) {
                Logger.debug(TAG, "A task with same url and same fileName already existed, so just skipped.");
                return downloadId;
            }
            downloadId = DownloadProviderManager.insertTask(task);
            if (downloadId != -1) {
                // The id is set only after a successful insert. The task then joins the unfinished
                // list in id order.
                task.setDownloadId(downloadId);
                insertNotCompletedTask(task);
                Logger.debug(TAG, task.getUrl() + " added successfully.");
            } else {
                Logger.warn(TAG, "db addNewTask fails");
            }
        }
        return downloadId;
    }

    /**
     * Checking the download task
     *
     * @param taskRecord Task record
     * @return Download task id
     */
    private int processDownloadState(DownloadTask taskRecord) {
        int downloadId = -1;
        Logger.info(TAG, "processDownloadState");
        if (taskRecord == null) {
            return downloadId;
        }
        int status = taskRecord.getStatus();
        downloadId = taskRecord.getDownloadId();
        Logger.debug(TAG, "status:" + status + "id:" + downloadId);
        // Status 3 with the file still on disk returns -1. Status 3 with the file gone restarts
        // under a new id. Statuses 4 to 6 resume; 0 to 2 only show a toast.
        switch (status) {
            case 3:
                if (!StorageUtil.fileExists(taskRecord.getSavePath(), taskRecord.getFileName())) {
                    downloadId = restartCompletedTask(downloadId);
                } else {
                    downloadId = -1;
                }
                break;
            case 4:
            case 5:
            case 6:
                resumeTask(taskRecord.getDownloadId());
                break;
            case 0:
            case 1:
            case 2:
                showAlreadyExistMessage();
                break;
        }
        return downloadId;
    }

    /**
     * Restart task
     *
     * @param task Task
     * @return Download id
     */
    protected int restartTask(DownloadTask task) {
        int downloadId = -1;
        // Only status 3 tasks are restarted. The old row and list entries are removed and the id
        // reset to -1, so insertTaskToDatabase accepts the task again. The partial file is deleted
        // and a new id is returned.
        if (task == null || task.getStatus() != 3) {
            Logger.warn(TAG, "addRestartTaskInfo - data status is not completed!!");
        } else {
            DownloadProviderManager.deleteById(task.getDownloadId());
            removeNotCompletedTask(task.getDownloadId());
            takeCompletedTask(task.getDownloadId());
            task.setDownloadId(-1);
            task.setStatus(0);
            task.setDownloadedSize(0L);
            File file = new File(task.getSavePath(), task.getFileName());
            file.delete();
            downloadId = insertTaskToDatabase(task);
        }
        return downloadId;
    }

    /**
     * Reset various state
     */
    private void releaseState() {
    }

    /**
     * Find corresponding task by download id the unfinished
     *
     * @param downloadId Download id
     * @return Download task
     */
    public DownloadTask findNotCompletedTask(int downloadId) {
        DownloadTask result = null;
        synchronized (notCompletedTasks) {
            for (DownloadTask task : notCompletedTasks) {
                if (task.getDownloadId() == downloadId) {
                    result = task;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Get all unfinished tasks
     *
     * @return All unfinished tasks
     */
    public List<DownloadTask> getNotCompletedTasks() {
        // Returns the live list, not a copy. The lock covers only the return; sortBy sorts it in
        // place outside the lock.
        synchronized (notCompletedTasks) {
            return notCompletedTasks;
        }
    }

    /**
     * Find task by download id
     *
     * @param downloadId Download id
     * @return Download task
     */
    public DownloadTask findCompletedTask(int downloadId) {
        DownloadTask result = null;
        synchronized (completedTasks) {
            for (DownloadTask task : completedTasks) {
                if (task.getDownloadId() == downloadId) {
                    result = task;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Get all completed tasks
     *
     * @return All completed tasks
     */
    public List<DownloadTask> getCompletedTasks() {
        synchronized (completedTasks) {
            return completedTasks;
        }
    }

    /**
     * Cancel task
     *
     * @param downloadId Download id
     */
    private void cancelOngoingTask(int downloadId) {
        synchronized (ongoingTasks) {
            for (DownloadTask2 downloadTask : ongoingTasks) {
                if (downloadTask.getTaskInfo().getDownloadId() != downloadId) {
                    continue;
                }
                if (!downloadTask.isCancelled()) {
                    downloadTask.cancel();
                }
                // break straight after remove, so the loop iterator is never advanced over the
                // changed list.
                ongoingTasks.remove(downloadTask);
                break;
            }
        }
    }

    /**
     * Cancel all tasks
     */
    private void cancelAllOngoing() {
        // Every ongoing task is cancelled, then the list is emptied under the same lock.
        synchronized (ongoingTasks) {
            for (DownloadTask2 ongoingTask : ongoingTasks) {
                ongoingTask.cancel();
            }
            ongoingTasks.clear();
        }
    }

    /**
     * Resume task
     *
     * @param downloadId Download id
     */
    public void resumeTask(int downloadId) {
        DownloadTask task = findNotCompletedTask(downloadId);
        if (task == null) {
            Logger.error(TAG, "resumeTask but get getNotCompletedTaskData is null");
            return;
        }
        int status = task.getStatus();
        // Only statuses 4, 5 and 6 are resumed; any other status is ignored without a message.
        if (status == 6
                || status == 5
                || status == 4) {
            // Progress restarts at 0 when the file is missing or shorter than the recorded size.
            // E.g. recorded 5000 bytes but the file holds 3000, so the download restarts from 0. A
            // longer file keeps the recorded size.
            if (!StorageUtil.fileExists(task.getSavePath(), task.getFileName())) {
                task.setDownloadedSize(0L);
            } else {
                File file = new File(task.getSavePath(), task.getFileName());
                if (file.length() < task.getDownloadedSize()) {
                    task.setDownloadedSize(0L);
                }
            }
            resumeTaskRecord(task);
            tryStartNextDownload();
        }
    }

    /**
     * Resume task record
     *
     * @param task Task
     */
    protected void resumeTaskRecord(DownloadTask task) {
        // Status 2 is refused. Otherwise the task is set to 0 and saved; a task whose id is
        // already in the list is not added again.
        if (task == null || task.getStatus() == 2) {
            Logger.warn(TAG, "addResumeTaskInfo - data status is progress or err");
            return;
        }
        task.setStatus(0);
        DownloadProviderManager.updateTask(task);
        insertNotCompletedTask(task);
    }

    /**
     * Put task into all unfinished task list
     *
     * @param task Task info
     */
    private void insertNotCompletedTask(DownloadTask task) {
        // Keeps the list ascending by download id and skips a duplicate id. E.g. ids [2, 5, 9]:
        // inserting 7 goes to index 2, giving [2, 5, 7, 9]; inserting 5 adds nothing. An empty
        // list inserts at 0.
        if (task != null) {
            synchronized (notCompletedTasks) {
                int index = 0;
                boolean result = true;
                int size = notCompletedTasks.size();
                int downloadId = task.getDownloadId();
                for (int i = 0; i < size; ++i) {
                    int tempId = notCompletedTasks.get(i).getDownloadId();
                    if (tempId == downloadId) {
                        index = i;
                        result = false;
                        break;
                    } else if (tempId > downloadId) {
                        index = i;
                        result = true;
                        break;
                    } else {
                        index = i + 1;
                        result = true;
                    }
                }
                if (result) {
                    notCompletedTasks.add(index, task);
                }
            }
        }
    }

    /**
     * Remove task from all unfinished task list
     *
     * @param downloadId Download ID
     * @return Download task
     */
    protected DownloadTask removeNotCompletedTask(int downloadId) {
        DownloadTask result = null;
        synchronized (notCompletedTasks) {
            for (int i = 0, len = notCompletedTasks.size(); i < len; ++i) {
                if (notCompletedTasks.get(i).getDownloadId() == downloadId) {
                    // break right after remove, so the cached len is not used on the shorter list.
                    result = notCompletedTasks.remove(i);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Remove task from the completed data list
     *
     * @param downloadId Download id
     * @return Download task
     */
    private DownloadTask takeCompletedTask(int downloadId) {
        DownloadTask result = null;
        synchronized (completedTasks) {
            for (int i = 0, len = completedTasks.size(); i < len; ++i) {
                if (completedTasks.get(i).getDownloadId() == downloadId) {
                    result = completedTasks.remove(i);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Check the space
     *
     * @param fileSize File size
     * @return true-enough space, false-no space
     */
    protected boolean checkStorageAvailable(long fileSize) {
        boolean result = true;
        // When storage is not mounted, false is returned whatever the size. The toast goes through
        // message 3 so it shows on the main thread.
        if (!StorageUtil.isExternalStorageMounted()) {
            Message message = handler.obtainMessage(3);
            message.arg1 = R.string.sdcard_not_available;
            message.sendToTarget();
            result = false;
        } else if (fileSize >= 0 && StorageUtil.getAvailableStorageSize() < fileSize) {
            Message message = handler.obtainMessage(3);
            message.arg1 = R.string.no_space_on_sdcard;
            message.sendToTarget();
            result = false;
        }
        return result;
    }

    /**
     * Create a new download
     *
     * @param downloadTask Download task
     */
    protected DownloadTask2 createDownloadTask(DownloadTask downloadTask) {
        DownloadTask2 downloadTask2 = new DownloadTask2(downloadTask);
        // The manager registers itself so onTaskReady receives this task's state changes.
        downloadTask2.addListener(this);
        return downloadTask2;
    }

    /**
     * Start the next download task
     */
    protected void tryStartNextDownload() {
        synchronized (notCompletedTasks) {
            // At most two downloads run at once. This only posts message 1; handleMessage checks
            // the count again on the main thread before starting anything. The locks are taken in
            // startNextTask's order.
            if (notCompletedTasks.size() > 0) {
                synchronized (ongoingTasks) {
                    if (ongoingTasks.size() < 2) {
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        }
    }

    /**
     * Remove task from ongoing tasks list
     *
     * @param downloadId Download id
     * @return Download task
     */
    protected DownloadTask2 removeOngoingTask(int downloadId) {
        DownloadTask2 result = null;
        synchronized (ongoingTasks) {
            for (int i = 0, len = ongoingTasks.size(); i < len; ++i) {
                DownloadTask2 task = ongoingTasks.get(i);
                if (task.getTaskInfo().getDownloadId() == downloadId) {
                    result = task;
                    // break right after remove, so the cached len is not used on the shorter list.
                    ongoingTasks.remove(result);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Handle the message
     *
     * @param msg Message info
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Message 3 shows the string resource in arg1. Message 1 starts the next task. Message 2
        // starts the DownloadTask2 in obj. Every message counts as handled.
        switch (msg.what) {
            case 3:
                showToast(msg.arg1);
                break;
            case 1:
                if (ongoingTasks.size() < 2) {
                    startNextTask();
                }
                break;
            case 2:
                DownloadTask2 ongoingTask = (DownloadTask2) msg.obj;
                ongoingTask.start();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Show the toast text
     *
     * @param resourceId Resource id
     */
    private void showToast(int resourceId) {
        Toast.makeText(GoodPlayerApplication.getAppContext(), resourceId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Show on exist message
     */
    public void showAlreadyExistMessage() {
        Message msg = handler.obtainMessage(3);
        msg.arg1 = R.string.download_task_already_exist;
        msg.sendToTarget();
    }

    /**
     * Get error message
     *
     * @param errorCode Error code
     * @return Error message
     */
    public String getErrorMessage(int errorCode) {
        Context appContext = GoodPlayerApplication.getAppContext();
        String message;
        switch (errorCode) {
            case 1:
                message = appContext.getResources().getString(R.string.sdcard_not_available);
                break;
            case 2:
                message = appContext.getResources().getString(R.string.no_space_on_sdcard);
                break;
            case 3:
                message = appContext.getResources().getString(R.string.network_error);
                break;
            // Codes other than 1 to 3 give a fixed text, not a string resource.
            default:
                message = "unknow error";
                break;
        }
        return message;
    }

    /**
     * Start the next task
     */
    private void startNextTask() {
        synchronized (notCompletedTasks) {
            // Starts at most one task per call: the first in list order with a non-empty URL and
            // status 0.
            for (DownloadTask task : notCompletedTasks) {
                if (TextUtils.isEmpty(task.getUrl())
                        || task.status != 0) {
                    continue;
                }
                if (task.getUrl().startsWith("smb://")) {
                    if (isFirstTaskSamba()) {
                        continue;
                    }
                }
                DownloadTask2 downloadTask = createDownloadTask(task);

                if (downloadTask == null || (downloadTask.isSambaTask() && isFirstTaskSamba())) {
                    continue;
                }
                // Status 1 at once, so a second message 1 does not start the same task again.
                task.setStatus(1);
                downloadTask.start();
                addOngoingTask(downloadTask);
                break;
            }
        }
    }

    /**
     * Returns whether the first ongoing task is a Samba task
     */
    public boolean isFirstTaskSamba()
    {
        if(hasOngoingTasks())
        {
            // Only the first element is looked at; the loop returns on its first pass.
            for(DownloadTask2 d: ongoingTasks)
            {
                return d.isSambaTask();
            }
        }
        return false;
    }

}
