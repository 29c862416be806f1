/*
 * Negative-button handler of the stream dialog: it cancels the fragment's stored dialog rather
 * than the DialogInterface passed in.
 */
package com.jaltero.network;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	final DirectStreamingListFragment fragment;

	CancelClickListener(DirectStreamingListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		fragment.dialog.cancel();
	}
}
