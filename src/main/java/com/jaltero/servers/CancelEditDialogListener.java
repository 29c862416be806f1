/*
 * Edit dialog button handler that cancels the dialog kept in the owning fragment's dialog field,
 * whichever button was pressed.
 */
package com.jaltero.servers;

import android.content.DialogInterface;

class CancelEditDialogListener implements DialogInterface.OnClickListener {
	final SharedServerListFragment owner;
	
	CancelEditDialogListener(SharedServerListFragment fragment) {
		owner = fragment;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int item) {
    	owner.dialog.cancel();
        
    }
}
