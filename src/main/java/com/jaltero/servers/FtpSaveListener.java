/*
 * Save handler for the FTP server dialog. It trims host, user, password, name and port from the
 * fields, reads the passive check box, builds an FtpServerInfo, writes it to the media database
 * and refreshes the fragment's list. When editing, the original entry is deleted before the new
 * one is saved. The host is the only required value; the other texts are stored as trimmed, empty
 * strings included.
 */
package com.jaltero.servers;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jaltero.ftp.FtpServerInfo;
import com.jaltero.goodplayer.MediaDatabase;

class FtpSaveListener implements DialogInterface.OnClickListener {
	final SharedServerListFragment owner;
	final EditText hostField;
	final EditText userField;
	final EditText passwordField;
	final EditText nameField;
	final EditText portField;
	final CheckBox passiveBox;
	final boolean editing;
	final FtpServerInfo originalEntry;
	
	FtpSaveListener(SharedServerListFragment fragment, EditText hostEdit, EditText userEdit,
		EditText passwordEdit, EditText nameEdit, EditText portEdit, CheckBox box,
		boolean isEditing, FtpServerInfo original) {
		
		owner = fragment;
		hostField = hostEdit;
		userField = userEdit;
		passwordField = passwordEdit;
		nameField = nameEdit;
		portField = portEdit;
		passiveBox = box;
		editing = isEditing;
		originalEntry = original;
	}
        
    @Override
    public void onClick(DialogInterface dialog, int item) {
        // Passing this check keeps host non-null for the length test below.
        if (hostField.getText() != null) {
            String host = (hostField.getText() != null) ? hostField.getText().toString().trim() : null;
            String userName = (userField.getText() != null) ? userField.getText().toString().trim() : null;
            String password = (passwordField.getText() != null) ? passwordField.getText().toString().trim() : null;
            String name = (nameField.getText() != null) ? nameField.getText().toString().trim() : null;
            // Example: a port field of "  " trims to empty, so port stays "21"; " 2121 " is stored
            // as "2121".
            String port = "21";
            if ((portField.getText() != null) && (portField.getText().toString().trim().length() > 0)) {
                port = portField.getText().toString().trim();
            }
            // A host that is blank after trimming stops the save with no message.
            if (host.length() == 0) {
                return;
            }
            boolean passiveMode = passiveBox.isChecked();
            
            FtpServerInfo entry = new FtpServerInfo();
            entry.setHost(host);
            entry.setUsername(userName);
            entry.setPassword(password);
            entry.setName(name);
            entry.setPort(port);
            // Stored as an int: 1 for a checked box, 0 for an unchecked one.
            entry.setPassiveMode((passiveMode) ? 1 : 0);
            
            // Delete the original before saving, so an edited entry is replaced rather than duplicated.
            if (editing) {
                MediaDatabase.getInstance(owner.getActivity()).deleteServer(originalEntry);
            }
            MediaDatabase.getInstance(owner.getActivity()).saveServer(entry);
            
            // Refreshed after the database write so the list can show the saved entry.
            owner.refreshListView();
        }
    }
}
