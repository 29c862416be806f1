package com.jaltero.servers;

import android.content.DialogInterface;
import android.widget.EditText;

import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.samba.SambaServerInfo;

class SambaSaveListener implements DialogInterface.OnClickListener {
	final SharedServerListFragment owner;
	final EditText nameField;
	final EditText hostField;
	final EditText shareField;
	final EditText userField;
	final EditText passwordField;
	final boolean editing;
	final SambaServerInfo originalEntry;
	
	SambaSaveListener(SharedServerListFragment fragment, EditText nameEdit, EditText hostEdit,
		EditText shareEdit, EditText userEdit, EditText passwordEdit, boolean isEditing,
		SambaServerInfo original) {
		
		owner = fragment;
		nameField = nameEdit;
		hostField = hostEdit;
		shareField = shareEdit;
		userField = userEdit;
		passwordField = passwordEdit;
		editing = isEditing;
		originalEntry = original;
	}
        
    @Override
    public void onClick(DialogInterface dialog, int item) {
        // Nothing is saved when the name field has no text; this also keeps serverName non-null
        // below.
        if (nameField.getText() != null) {
            String serverName = (nameField.getText() != null) ? nameField.getText().toString().trim() : null;
            String hostName = (hostField.getText() != null) ? hostField.getText().toString().trim() : null;
            String sharePath = (shareField.getText() != null) ? shareField.getText().toString().trim() : null;
            String userName = (userField.getText() != null) ? userField.getText().toString().trim() : null;
            String password = (passwordField.getText() != null) ? passwordField.getText().toString().trim() : null;
            // A name that is blank after trimming stops the save with no message.
            if (serverName.length() == 0) {
                return;
            }
            SambaServerInfo entry = new SambaServerInfo();
            entry.setAddress(serverName);
            entry.setUserName(hostName);
            entry.setPassword(sharePath);
            entry.setAlias(userName);
            entry.setWorkgroup(password);
            
            // When editing, the old entry is deleted before the new one is saved, so the edit
            // replaces it rather than adding a second row.
            if (editing) {
                MediaDatabase.getInstance(owner.getActivity()).deleteServer(originalEntry);
            }
            MediaDatabase.getInstance(owner.getActivity()).saveServer(entry);
            
            // Refresh only after the save so the list shows the stored entry.
            owner.refreshListView();
        }
    }
}
