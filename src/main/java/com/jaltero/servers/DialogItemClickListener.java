/*
 * Turns a pick from the server type list into the matching edit dialog, opened empty as a new
 * entry, then dismisses the list.
 */
package com.jaltero.servers;

import android.content.DialogInterface;

class DialogItemClickListener implements DialogInterface.OnClickListener {
	final SharedServerListFragment owner;
	
	DialogItemClickListener(SharedServerListFragment fragment) {
		owner = fragment;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int item) {
        // Positions 0, 1 and 2 open Samba, FTP and WebDAV; any other position only dismisses.
        switch(item) {
            case 0:
            	owner.showEditSambaDialog(null, false);
                break;
            case 1:
            	owner.showEditFtpDialog(null, false);
                break;
            case 2:
            	owner.showEditWebDavDialog(null, false);
                break;
        }
        dialog.dismiss();
    }
}
