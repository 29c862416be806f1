/*
 * Runs on the UI thread through removeItem after a server delete. It drops the item from whichever
 * full list matches isContainer and from the adapter, then redraws the list.
 */
package com.jaltero.network;

class RemoveItemRunnable implements Runnable {
	final SharedServerFileListFragment fragment;
	final MediaObject item;

	RemoveItemRunnable(final SharedServerFileListFragment fragment, final MediaObject item) {
		this.fragment = fragment;
		this.item = item;
	}

	@Override
	public void run() {
		if (item.isContainer()) {
			fragment.containers.remove(item);
		} else {
			fragment.files.remove(item);
		}
		fragment.adapter.remove(item);
		fragment.adapter.notifyDataSetChanged();
	}
}
