/*
 * Callback contract for a download task's start, finish, pause and failure, the last carrying a
 * description.
 */
package com.jaltero.network.download;

public interface DownloadEventListener {
	public void onTaskStarted(DownloadTask task);
	public void onTaskFinished(DownloadTask task);
	public void onTaskPaused(DownloadTask task);
	public void onTaskFailed(DownloadTask task, String description);
}
