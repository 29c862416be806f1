/*
 * Save handler for the Samba server dialog. It trims address, user, password, alias and workgroup,
 * builds a SambaServerInfo, stores it in the media database and then refreshes the fragment's
 * list. An edit deletes the original entry before saving, so the entry is replaced rather than
 * duplicated. Only the address is required; a field with no text gives null, and a blank one is
 * stored as an empty string.
 */
package com.jaltero.servers;

import android.content.DialogInterface;
import android.widget.EditText;

import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.samba.SambaServerInfo;

class SambaSaveListener implements DialogInterface.OnClickListener {
	final SharedServerListFragment owner;
	final EditText addressField;
	final EditText userField;
	final EditText passwordField;
	final EditText aliasField;
	final EditText workgroupField;
	final boolean editing;
	final SambaServerInfo originalEntry;
	
	SambaSaveListener(SharedServerListFragment fragment, EditText addressEdit, EditText userEdit,
		EditText passwordEdit, EditText aliasEdit, EditText workgroupEdit, boolean isEditing,
		SambaServerInfo original) {
		
		owner = fragment;
		addressField = addressEdit;
		userField = userEdit;
		passwordField = passwordEdit;
		aliasField = aliasEdit;
		workgroupField = workgroupEdit;
		editing = isEditing;
		originalEntry = original;
	}
        
    @Override
    public void onClick(DialogInterface dialog, int item) {
        // Nothing is saved when the address field has no text; this also keeps address non-null
        // below.
        if (addressField.getText() != null) {
            String address = (addressField.getText() != null) ? addressField.getText().toString().trim() : null;
            String userName = (userField.getText() != null) ? userField.getText().toString().trim() : null;
            String password = (passwordField.getText() != null) ? passwordField.getText().toString().trim() : null;
            String alias = (aliasField.getText() != null) ? aliasField.getText().toString().trim() : null;
            String workgroup = (workgroupField.getText() != null) ? workgroupField.getText().toString().trim() : null;
            // An address that is blank after trimming stops the save with no message.
            if (address.length() == 0) {
                return;
            }
            // A new object is built even when editing, so only the values in the fields are kept
            // from the original.
            SambaServerInfo entry = new SambaServerInfo();
            entry.setAddress(address);
            entry.setUserName(userName);
            entry.setPassword(password);
            entry.setAlias(alias);
            entry.setWorkgroup(workgroup);
            
            // originalEntry is read only on this path, when the dialog was opened to edit.
            if (editing) {
                MediaDatabase.getInstance(owner.getActivity()).deleteServer(originalEntry);
            }
            MediaDatabase.getInstance(owner.getActivity()).saveServer(entry);
            
            // Refreshed after the save so the list can show the new or replaced entry.
            owner.refreshListView();
        }
    }
}
