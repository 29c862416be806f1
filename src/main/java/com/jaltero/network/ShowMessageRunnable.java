/*
 * Lets showMessage, which may be called from any thread, post a text message to the UI thread of
 * the fragment's activity.
 */
package com.jaltero.network;

import com.jaltero.goodplayer.UiUtils;

class ShowMessageRunnable implements Runnable {
	final SharedServerFileListFragment fragment;
	final String msg;

	ShowMessageRunnable(final SharedServerFileListFragment fragment, final String msg) {
		this.fragment = fragment;
		this.msg = msg;
	}

	@Override
	public void run() {
		UiUtils.showMessage(fragment.getActivity(), msg);
	}
}
