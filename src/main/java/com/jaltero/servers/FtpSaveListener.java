package com.jaltero.servers;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jaltero.ftp.FtpServerInfo;
import com.jaltero.goodplayer.MediaDatabase;

class FtpSaveListener implements DialogInterface.OnClickListener {
	final SharedServerListFragment owner;
	final EditText nameField;
	final EditText hostField;
	final EditText pathField;
	final EditText userField;
	final EditText passwordField;
	final CheckBox secureBox;
	final boolean editing;
	final FtpServerInfo originalEntry;
	
	FtpSaveListener(SharedServerListFragment fragment, EditText nameEdit, EditText hostEdit,
		EditText pathEdit, EditText userEdit, EditText passwordEdit, CheckBox box,
		boolean isEditing, FtpServerInfo original) {
		
		owner = fragment;
		nameField = nameEdit;
		hostField = hostEdit;
		pathField = pathEdit;
		userField = userEdit;
		passwordField = passwordEdit;
		secureBox = box;
		editing = isEditing;
		originalEntry = original;
	}
        
    @Override
    public void onClick(DialogInterface dialog, int item) {
        if (nameField.getText() != null) {
            String serverName = (nameField.getText() != null) ? nameField.getText().toString().trim() : null;
            String hostName = (hostField.getText() != null) ? hostField.getText().toString().trim() : null;
            String sharePath = (pathField.getText() != null) ? pathField.getText().toString().trim() : null;
            String userName = (userField.getText() != null) ? userField.getText().toString().trim() : null;
            // Port defaults to "21" unless the field holds non-blank text, which is stored as
            // typed with no numeric check.
            String port = "21";
            if ((passwordField.getText() != null) && (passwordField.getText().toString().trim().length() > 0)) {
                port = passwordField.getText().toString().trim();
            }
            // A name that is blank after trimming stops the save with no message.
            if (serverName.length() == 0) {
                return;
            }
            boolean activeMode = secureBox.isChecked();
            
            FtpServerInfo entry = new FtpServerInfo();
            entry.setHost(serverName);
            entry.setUsername(hostName);
            entry.setPassword(sharePath);
            entry.setName(userName);
            entry.setPort(port);
            // A checked box is stored as 1 and an unchecked box as 0.
            entry.setPassiveMode((activeMode) ? 1 : 0);
            
            // Delete the original before saving, so an edited entry is replaced rather than duplicated.
            if (editing) {
                MediaDatabase.getInstance(owner.getActivity()).deleteServer(originalEntry);
            }
            MediaDatabase.getInstance(owner.getActivity()).saveServer(entry);
            
            // Refresh after saving so the list shows the stored entry.
            owner.refreshListView();
        }
    }
}
