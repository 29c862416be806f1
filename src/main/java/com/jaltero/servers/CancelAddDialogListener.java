/*
 * Dialog button handler that cancels the dialog held in the owning fragment's dialog field, not
 * the dialog passed in.
 */
package com.jaltero.servers;

import android.content.DialogInterface;

class CancelAddDialogListener implements DialogInterface.OnClickListener {
	final SharedServerListFragment owner;
	
	CancelAddDialogListener(SharedServerListFragment fragment) {
		owner = fragment;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int item) {
    	owner.dialog.cancel();
    }
}
