/*
 * Static helpers that read and write download tasks in the downloads table through the app's
 * ContentResolver. insertTask returns the new row id, and updateTask and deleteById then match
 * rows on that id column. Every query hands its cursor to cursorToTasks, which maps each row onto
 * a DownloadTask and closes the cursor. Status 3, the code DownloadTask2 sets when a download
 * completes, splits completed rows from unfinished ones, and both listings are also filtered by
 * tasktype.
 */
package com.jaltero.network.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.jaltero.goodplayerpro.GoodPlayerApplication;
import com.jaltero.util.Logger;

import java.util.LinkedList;
import java.util.List;

public final class DownloadProviderManager {

    /**
     * Deletes every row, since the selection is null, and returns the count the provider reports.
     */
    public static int clearAll(){
        int count = GoodPlayerApplication.getAppContext().getContentResolver().delete(DownloadContract.DownloadsTable.downloadsUri, null, null);
        return count;
    }

    /**
     * Writes every stored field of the task back to its row and returns the provider's updated-row
     * count, or -1 for a null task. donedate is stamped with the current time on each call, and
     * the task's end time gets the same value, so a row's donedate holds the time of its latest
     * update.
     */
    public static int updateTask(DownloadTask PTask){
        if(PTask == null)
            return -1;
        String url = PTask.getUrl();
        String fileName = PTask.getFileName();
        ContentValues contentValues = new ContentValues();
        contentValues.put("url", url);
        contentValues.put("filename", fileName);
        contentValues.put("filefolderpath", PTask.getSavePath());
        contentValues.put("totalsize", PTask.getTotalSize());
        contentValues.put("downloadsize", PTask.getDownloadedSize());
        contentValues.put("status", PTask.getStatus());
        contentValues.put("flag", PTask.getPriority());
        contentValues.put("tasktype", PTask.getViewType());
        long now = System.currentTimeMillis();
        contentValues.put("donedate", now);
        contentValues.put("tasktype", PTask.getViewType());
        PTask.setEndTime(now);
        // The row is addressed twice, by the id appended to the Uri and by the id=? selection with
        // the same value.
        Uri resultUri = ContentUris.withAppendedId(DownloadContract.DownloadsTable.downloadsUri, PTask.getDownloadId());
        return GoodPlayerApplication.getAppContext().getContentResolver()
                .update(resultUri, contentValues, "id=?", new String[]{String.valueOf(PTask.getDownloadId())});
    }

    /**
     * Returns the first row whose url matches exactly, or null when the url is empty or no row
     * matches.
     */
    public static DownloadTask findByUrl(String url, String fileName) {
        DownloadTask pTask = null;
        Uri uri = DownloadContract.DownloadsTable.downloadsUri;
        if(!TextUtils.isEmpty(url)) {
            String selection = "url=?";
            String[] selectArgs = {url};
            Cursor cursor = GoodPlayerApplication.getAppContext().getContentResolver().query(uri, null, selection, selectArgs, null);
            List<DownloadTask> list = cursorToTasks(cursor);
            if(list != null && list.size() > 0) {
                pTask = list.get(0);
            }
        }
        return pTask;
    }
    public static List<DownloadTask> queryUnfinished(int taskType) {
        // Unfinished rows of one task type, oldest createdate first; taskType is an int joined
        // straight into the selection, so no selection argument is needed.
        String selection = "status!=3 AND tasktype="+taskType;
        String sortOrder = "createdate ASC ";
        Cursor cursor = GoodPlayerApplication.getAppContext().getContentResolver().query(DownloadContract.DownloadsTable.downloadsUri, null, selection, null, sortOrder);
        return cursorToTasks(cursor);
    }

    /**
     * Always returns a list, empty for a null or empty cursor. The first moveToNext only tests
     * that a row exists; the loop then visits rows 0 to count-1 by position. If a column is
     * missing or a read throws, the error is logged and the rows mapped so far are returned. The
     * cursor is closed on every non-null path.
     */
    public static List<DownloadTask> cursorToTasks(Cursor cursor) {
        List<DownloadTask> taskList = new LinkedList<DownloadTask>();
        if(cursor == null){
            Logger.debug("GoodPlayerDownloadProviderManager", "query() return cursor is null");
        } else {
            if(cursor.moveToNext()) {
                try {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        int column_ID = cursor.getColumnIndexOrThrow("id");
                        int column_STATUS = cursor.getColumnIndexOrThrow("status");
                        int column_URL = cursor.getColumnIndexOrThrow("url");
                        int column_FILENAME = cursor.getColumnIndexOrThrow("filename");
                        int column_FILEFOLDERPATH = cursor.getColumnIndexOrThrow("filefolderpath");
                        int column_DOWNLOADSIZE = cursor.getColumnIndexOrThrow("downloadsize");
                        int column_TOTALSIZE = cursor.getColumnIndexOrThrow("totalsize");
                        // 完成时间
                        int column_DONEDATE = cursor.getColumnIndexOrThrow("donedate");
                        //创建时间
                        int column_CREATEDATE = cursor.getColumnIndexOrThrow("createdate");
                        int column_FLAG = cursor.getColumnIndexOrThrow("flag");
                        int column_TASKTYPE = cursor.getColumnIndexOrThrow("tasktype");
                        // Columns map onto fields as insertTask writes them: createdate becomes
                        // the start time, donedate the end time, flag the priority and tasktype
                        // the view type.
                        DownloadTask pTask = new DownloadTask();
                        pTask.setDownloadId(cursor.getInt(column_ID));

                        pTask.setStatus(cursor.getInt(column_STATUS));
                        pTask.setUrl(cursor.getString(column_URL));
                        pTask.setFileName(cursor.getString(column_FILENAME));
                        pTask.setSavePath(cursor.getString(column_FILEFOLDERPATH));
                        pTask.setDownloadedSize(cursor.getLong(column_DOWNLOADSIZE));
                        pTask.setTotalSize(cursor.getLong(column_TOTALSIZE));
                        pTask.setEndTime(cursor.getLong(column_DONEDATE));
                        pTask.setPriority(cursor.getInt(column_FLAG));
                        pTask.setStartTime(cursor.getLong(column_CREATEDATE));
                        pTask.setViewType(cursor.getInt(column_TASKTYPE));
                        taskList.add(pTask);
                    }
                } catch (Exception e) {
                    Logger.error("GoodPlayerDownloadProviderManager", e.getMessage());
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            } else {
                cursor.close();
            }
        }
        return taskList;
    }

    /**
     * Returns -1 for a null task or a refused insert. The new id is parsed from the second path
     * segment of the returned Uri, so the provider must answer with a Uri of the form
     * .../<table>/<id>.
     */
    public static int insertTask(DownloadTask PTask) {
        if(PTask == null)
            return -1;
        int downloadId = -1;
        ContentValues vals = new ContentValues();
        vals.put("url", PTask.getUrl());
        vals.put("filename", PTask.getFileName());
        vals.put("filefolderpath", PTask.getSavePath());
        vals.put("totalsize", PTask.getTotalSize());
        vals.put("downloadsize", PTask.getDownloadedSize());
        vals.put("status", PTask.getStatus());

        vals.put("createdate", PTask.getStartTime());

        vals.put("donedate", PTask.getEndTime());

        vals.put("flag", PTask.getPriority());

        vals.put("tasktype", PTask.getViewType());

        Uri uri = GoodPlayerApplication.getAppContext().getContentResolver().insert(DownloadContract.DownloadsTable.downloadsUri, vals);
        if(uri == null)
            return -1;
        // 返回完成后数据库downloadId
        downloadId = Integer.parseInt(uri.getPathSegments().get(1));
        Logger.debug("GoodPlayerDownloadProviderManager", "New insert task id - " + downloadId);
        return downloadId;
    }
    /**
     * 查询已完成的
     */
    public static List<DownloadTask> queryCompleted(int taskType) {
        // Completed rows of one task type, most recently finished first by donedate.
        String selection = "status=3 AND tasktype="+taskType;
        String sortOrder = "donedate DESC ";
        Cursor cursor = GoodPlayerApplication.getAppContext().getContentResolver().query(DownloadContract.DownloadsTable.downloadsUri, null, selection, null, sortOrder);
        return cursorToTasks(cursor);
    }

    /**
     *删除
     */
    public static int deleteById(int downloadId){
        // Returns the number of rows removed, 0 when no row has that id.
        return GoodPlayerApplication.getAppContext().getContentResolver().delete(DownloadContract.DownloadsTable.downloadsUri, "id=?", new String[]{String.valueOf(downloadId)});
    }
}
