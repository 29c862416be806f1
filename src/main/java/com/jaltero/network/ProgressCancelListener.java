/*
 * Cancelling the load progress dialog, for example with the back key, cancels the fragment's
 * running load task.
 */
package com.jaltero.network;

import android.content.DialogInterface;

class ProgressCancelListener implements DialogInterface.OnCancelListener {
	final SharedServerFileListFragment fragment;

	ProgressCancelListener(final SharedServerFileListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		fragment.cancelLoadTask();
	}
}
