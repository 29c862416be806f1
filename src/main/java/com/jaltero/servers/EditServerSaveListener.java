/*
 * Handles the confirm button of a login dialog for a known server. A non-blank user name is stored
 * on the entry with the password, the entry is saved to the media database, and Samba or FTP
 * servers are then opened with those credentials. An empty or blank user name opens the server
 * without credentials instead: FTP through the fragment, Samba in a SambaBrowseFragment placed
 * over the current screen.
 */
package com.jaltero.servers;

import android.content.DialogInterface;
import android.support.v4.app.FragmentTransaction;
import android.widget.EditText;

import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.goodplayer.R;
import com.jaltero.network.SharedServerFileListFragment;
import com.jaltero.samba.SambaBrowseFragment;

class EditServerSaveListener implements DialogInterface.OnClickListener {
	final SharedServerListFragment owner;
	final EditText nameField;
	final ServerEntry server;
	final EditText passwordField;
	
	EditServerSaveListener(SharedServerListFragment fragment, EditText nameEdit, ServerEntry serverEntry,
		EditText passwordEdit) {
		
		owner = fragment;
		nameField = nameEdit;
		server = serverEntry;
		passwordField = passwordEdit;
	}   
            
    @Override
    public void onClick(DialogInterface dialog, int item) {
        // A name of only spaces trims to empty and takes the anonymous branch, so nothing is saved
        // there.
        if (nameField.getText() != null && nameField.getText().toString().trim().length() > 0) {
            String userName = nameField.getText().toString().trim();
            String password = null;
            // The password stays null when its field has no text; otherwise it is trimmed and may
            // be an empty string.
            if (passwordField.getText() != null) {
            	password = passwordField.getText().toString().trim();
            }
            server.setUserName(userName);
            server.setPassword(password);
            // Saved before opening, so the credentials are stored even if opening the server fails
            // later.
            MediaDatabase.getInstance(owner.getActivity()).saveServer(server);

            if (server.getType() == ServerType.SAMBA_SERVER) {
            	owner.openSambaServer(server.getAddress(), userName, password);
            }
            if (server.getType() == ServerType.FTP_SERVER) {
            	owner.openFtpServer(server.getAddress(), userName, password);
            }
        } else {
        	SharedServerFileListFragment browser = null;
        	if (server.getType() == ServerType.SAMBA_SERVER) {
        		browser = SambaBrowseFragment.newInstance(server.getAddress());
        	}
        	if (server.getType() == ServerType.FTP_SERVER) {
        		// Opened through MainActivity, whose FTP client and server the file list reads.
        		owner.openFtpServer(server.getAddress(), null, null);
        		return;
        	}
            FragmentTransaction transaction = owner.getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_placeholder, browser);
            // Added to the back stack so Back returns to the server list.
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }
}
