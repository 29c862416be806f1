/*
 * Dialog button handler that cancels the fragment's stored dialog, ignoring the dialog and button
 * it is given.
 */
package com.jaltero.servers;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
	final SharedServerListFragment owner;
	
	CancelDialogListener(SharedServerListFragment fragment) {
		owner = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.dialog.cancel();
	}
}
