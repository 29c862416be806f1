/*
 * Single callback that receives a DownloadTask2 once it is ready.
 */
package com.jaltero.network.download;

public interface DownloadTaskCallback {
	public void onTaskReady(DownloadTask2 task);
}
