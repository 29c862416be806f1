/*
 * Dismiss handler for the stream dialog: it clears focus from the fragment's URL input and
 * requests focus on the add button.
 */
package com.jaltero.network;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnDismissListener {
	final DirectStreamingListFragment fragment;

	DismissListener(DirectStreamingListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		this.fragment.urlInput.clearFocus();
		this.fragment.addButton.requestFocus();
	}
}
