/*
 * Mutable record for one download: source URL, file name, target directory, sizes, start and end
 * times, status, priority, speed and a remaining-time string. savePath defaults to the app's
 * download directory, resolved when each task is created. downloadId stays -1 until setDownloadId
 * assigns one. status is public and read directly by the list views, alongside its getter and
 * setter.
 */
package com.jaltero.network.download;

import com.jaltero.util.StorageUtil;

/**
 * 下载任务
 *
 */
public class DownloadTask {
	
	private int downloadId = -1;
	private String url = null;
	private String fileName = null;
	/**
	 * Evaluated in every constructor call, so StorageUtil.getDownloadDir must be usable whenever a
	 * task is created.
	 */
	private String savePath = StorageUtil.getDownloadDir().getAbsolutePath();
	/**
	 * DownloadViewHolder.calcProgress treats a total of 0 or less as an unknown size.
	 */
	private long totalSize = 0;
	private long downloadedSize = 0;
	private long startTime;
	private long endTime;
	/**
	 * Values the list shows: 0 waiting, 1 and 2 downloading, 4 and 5 error, 6 paused.
	 */
	public int status = 0;
	private int viewType = 0;
	private int priority = 0;
	private float speed;
	/**
	 * Stored as text that is already formatted and shown as it is.
	 */
	private String remainingTime;

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public void setDownloadId(int id) {
		this.downloadId = id;
	}

	public void setTotalSize(long size) {
		this.totalSize = size;
	}

	public void setRemainingTime(String rt) {
		remainingTime = rt;
	}

	public String getRemainingTime() {
		return remainingTime;
	}

	public void setStatus(int s) {
		this.status = s;
	}

	public void setDownloadedSize(long size) {
		this.downloadedSize = size;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getDownloadId() {
		return downloadId;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setStartTime(long time) {
		this.startTime = time;
	}

	public void setFileName(String name) {
		this.fileName = name;
	}

	public String getUrl() {
		return url;
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}

	public void setEndTime(long time) {
		this.endTime = time;
	}

	public void setSavePath(String path) {
		this.savePath = path;
	}

	public String getFileName() {
		return fileName;
	}

	public String getSavePath() {
		return savePath;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public long getDownloadedSize() {
		return downloadedSize;
	}

	public int getStatus() {

		return status;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public int getPriority() {
		return priority;
	}

	public int getViewType() {
		return viewType;
	}
}
