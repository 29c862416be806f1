package com.jaltero.network;

import android.content.DialogInterface;

class ProgressDismissListener implements DialogInterface.OnDismissListener {
	final SharedServerFileListFragment fragment;

	ProgressDismissListener(final SharedServerFileListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		// Runs after the dismiss: a dialog no longer current (dismissProgress, perhaps for a newer
		// load) leaves loadTask alone.
		if (dialog != fragment.progressDialog)
			return;
		fragment.cancelLoadTask();
		fragment.progressDialog = null;
	}
}
