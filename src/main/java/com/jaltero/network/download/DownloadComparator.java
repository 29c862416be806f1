/*
 * Orders DownloadTask objects either by file name, ignoring case, or by total size. The result is
 * multiplied by direction, so -1 flips ascending into descending. It implements the raw
 * Comparator, so compare casts both arguments and throws ClassCastException for anything that is
 * not a DownloadTask.
 */
package com.jaltero.network.download;

import java.util.Comparator;

/**
 * 下载任务比较器
 */
public class DownloadComparator implements Comparator {
	// 0 sorts by file name, 1 by total size
	private int sortField = 0;
	// 1 ascending, -1 descending
    private int direction = 1;

	public DownloadComparator() {
	}

	public DownloadComparator(int sortField, int direction) {
		this.sortField = sortField;
		this.direction = direction;
	}

	public int compareTasks(DownloadTask task1, DownloadTask task2) {
		int result = 0;
		// Any other sortField leaves result at 0, so every pair of tasks compares equal.
		switch (this.sortField) {
		case 0:
			result = task1.getFileName().compareToIgnoreCase(task2.getFileName());
			break;
		case 1:
			// Compares the sizes by value without subtracting them, so large sizes cannot overflow
			// the int result.
			result = Long.valueOf(task1.getTotalSize()).compareTo(Long.valueOf(task2.getTotalSize()));
			break;
		default:
			break;
		}

		return result * this.direction;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareTasks((DownloadTask)o1, (DownloadTask)o2);
	}
}
