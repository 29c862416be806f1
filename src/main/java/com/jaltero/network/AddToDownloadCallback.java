/*
 * Turns the list rows checked in action mode into downloads. For each checked position it reads
 * the adapter's MediaObject and builds a DownloadTask with a path-safe file name, the download
 * directory and the item's length. It then queues the batch through the fragment, redraws the list
 * and ends action mode.
 */
package com.jaltero.network;

import android.util.SparseBooleanArray;

import com.jaltero.goodplayer.ActionCallback2;
import com.jaltero.network.download.DownloadTask;
import com.jaltero.util.StorageUtil;

import java.util.ArrayList;
import java.util.List;

class AddToDownloadCallback extends ActionCallback2 {
	final SharedServerFileListFragment.ActionModeCallback callback;
	final SparseBooleanArray checked;

	AddToDownloadCallback(final SharedServerFileListFragment.ActionModeCallback callback, final SparseBooleanArray checked) {
		this.callback = callback;
		this.checked = checked;
	}

	/**
	 * Replaces '/' and '\' with '_' so a title cannot name a subfolder, and turns a bare "." or
	 * ".." into "_" or "__". For example "a/b\c" becomes "a_b_c", and a null title stays null.
	 */
	private static String toDownloadFileName(final String title) {
		if (title == null) {
			return null;
		}
		String name = title.replace('/', '_').replace('\\', '_');
		if (name.equals(".") || name.equals("..")) {
			name = name.replace('.', '_');
		}
		return name;
	}

	@Override
	public void onAction(final Object thisOption) {
		List<DownloadTask> tasks = new ArrayList<DownloadTask>();
		for (int i = 0; i < checked.size(); ++i) {
			if (checked.valueAt(i)) {
				MediaObject selectedItem = callback.fragment.adapter.getItem(checked.keyAt(i));
				DownloadTask task = new DownloadTask();
				task.setUrl(selectedItem.getUrl());
				task.setFileName(toDownloadFileName(selectedItem.getTitle()));
				task.setSavePath(StorageUtil.getDownloadDir().getAbsolutePath());
				task.setTotalSize(selectedItem.getLength());

				tasks.add(task);
			}
		}
		callback.fragment.enqueueDownloads(tasks);
		callback.fragment.adapter.notifyDataSetChanged();
		callback.fragment.actionMode.finish();
	}
}
