/*
 * Save handler for the WebDAV server dialog. URL, user name and password are required; a blank one
 * makes the handler return silently. The URL's scheme is normalised and the result must parse as a
 * URI, or a short toast is shown and nothing is saved. A valid URL is stored with the credentials
 * and remote path as a WebDavConfig in the media database, after deleting the original config when
 * editing, and the fragment's list is refreshed.
 */
package com.jaltero.servers;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.network.WebDavConfig;
import com.jaltero.util.MediaUtil;

import java.net.URI;

class WebDavSaveListener implements DialogInterface.OnClickListener {
	final SharedServerListFragment owner;
	final EditText urlField;
	final EditText userField;
	final EditText passwordField;
	final EditText remotePathField;
	final boolean editing;
	final WebDavConfig originalEntry;
	
	WebDavSaveListener(SharedServerListFragment fragment, EditText urlEdit, EditText userEdit,
		EditText passwordEdit, EditText remotePathEdit, boolean isEditing, WebDavConfig original) {
		
		owner = fragment;
		urlField = urlEdit;
		userField = userEdit;
		passwordField = passwordEdit;
		remotePathField = remotePathEdit;
		editing = isEditing;
		originalEntry = original;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int item) {
        if (urlField.getText() != null && userField.getText() != null && passwordField.getText() != null) {
            String serverUrl = urlField.getText().toString().trim();
            String userName = userField.getText().toString().trim();
            String password = passwordField.getText().toString().trim();
            // The remote path is optional and may be stored as an empty string.
            String remotePath = remotePathField.getText().toString().trim();
            // Any required field that is blank after trimming ends the save without a message.
            if ((serverUrl.length() == 0) || (userName.length() == 0) || (password.length() == 0)) {
                return;
            }
            // When MediaUtil.isHttpUrl rejects the text, the http scheme and "://" are put in
            // front of it.
            if (!MediaUtil.isHttpUrl(serverUrl)) {
            	serverUrl = MediaUtil.httpScheme + "://" + serverUrl;
            }
            if (MediaUtil.isHttpSchemeOnly(serverUrl)) {
            	// Replaces the first httpScheme.length() characters with MediaUtil.httpScheme
            	// itself and keeps the rest of the text as it was.
            	serverUrl = MediaUtil.httpScheme + serverUrl.substring(MediaUtil.httpScheme.length());
            }
            if (MediaUtil.isHttpsUrl(serverUrl)) {
            	// Same rewrite for the https scheme, applied only when MediaUtil.isHttpsUrl
            	// accepts the URL.
            	serverUrl = MediaUtil.httpsScheme + serverUrl.substring(MediaUtil.httpsScheme.length());
            }
            
            try {
            	// Used only as a parse check; URI.create reports bad syntax as an
            	// IllegalArgumentException, which the catch turns into the toast and an early
            	// return.
            	URI.create(serverUrl);
            } catch (Exception e) {
            	e.printStackTrace();
            	Toast.makeText(owner.getActivity(), "URL input error, please input again", Toast.LENGTH_SHORT).show();
            	return;
            }
            
            WebDavConfig config = new WebDavConfig();
            config.setServerUrl(serverUrl);
            config.setUsername(userName);
            config.setPassword(password);
            config.setRemotePath(remotePath);
            
            if (editing) {
                // Deleted before saving so an edited config replaces the old one instead of adding
                // a second.
                MediaDatabase.getInstance(owner.getActivity()).deleteServer(originalEntry);
            }
            MediaDatabase.getInstance(owner.getActivity()).saveServer(config);
            
            owner.refreshListView();
        }
    }
}
