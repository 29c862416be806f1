/*
 * Posted to the UI thread by DeleteOnServerRunnable when a server delete returns a negative
 * result, it shows the not_supported_action string in the owning fragment's activity.
 */
package com.jaltero.network;

import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.UiUtils;

class NotSupportedRunnable implements Runnable {
	final DeleteOnServerRunnable deleteTask;

	NotSupportedRunnable(final DeleteOnServerRunnable deleteTask) {
		this.deleteTask = deleteTask;
	}

	@Override
	public void run() {
		UiUtils.showMessage(deleteTask.confirmListener.owner.getActivity(), R.string.not_supported_action);
	}
}
