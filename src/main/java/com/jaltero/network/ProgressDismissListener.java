package com.jaltero.network;

import android.content.DialogInterface;

class ProgressDismissListener implements DialogInterface.OnDismissListener {
	final SharedServerFileListFragment fragment;

	ProgressDismissListener(final SharedServerFileListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		fragment.cancelLoadTask();
		fragment.progressDialog = null;
	}
}
