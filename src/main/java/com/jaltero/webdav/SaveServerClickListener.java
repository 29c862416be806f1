/*
 * Validates and stores the server typed into the add or edit dialog when its OK button is pressed.
 * The address is trimmed, given an http scheme if it lacks one, has its prefix normalized and is
 * checked with java.net.URI. A new WebDavConfig is then built from the four inputs and saved
 * through MediaDatabase, after the edited record is removed in edit mode, and the fragment's list
 * is reloaded.
 */
package com.jaltero.webdav;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.network.WebDavConfig;
import com.jaltero.util.MediaUtil;

import java.net.URI;

class SaveServerClickListener implements DialogInterface.OnClickListener {
    final WebDavServerListFragment fragment;
    final EditText addressInput;
    final EditText userNameInput;
    final EditText passwordInput;
    final EditText remotePathInput;
    /**
     * editExisting selects replace mode; existingServer is the record removed in that mode and is
     * null when adding from the add button.
     */
    final boolean editExisting;
    final WebDavConfig existingServer;

    SaveServerClickListener(final WebDavServerListFragment fragment,
                            final EditText addressInput,
                            final EditText userNameInput,
                            final EditText passwordInput,
                            final EditText remotePathInput,
                            final boolean editExisting,
                            final WebDavConfig existingServer) {
        this.fragment = fragment;
        this.addressInput = addressInput;
        this.userNameInput = userNameInput;
        this.passwordInput = passwordInput;
        this.remotePathInput = remotePathInput;
        this.editExisting = editExisting;
        this.existingServer = existingServer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (addressInput.getText() != null) {
            String addressStr = addressInput.getText().toString().trim();
            String username = userNameInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            String remotePath = remotePathInput.getText().toString().trim();

            // An address that is empty or only spaces saves nothing; the dialog still closes,
            // since an AlertDialog button dismisses it.
            if (addressStr.length() == 0) {
                return;
            }

            // if url doesn't contain protocol schema, assume it is supposed to be HTTP.
            if (!MediaUtil.isHttpUrl(addressStr)) {
                addressStr = MediaUtil.httpScheme + "://" + addressStr;
            }

            // normalize the "http" scheme prefix
            if (MediaUtil.isHttpSchemeOnly(addressStr)) {
                // Replaces the leading characters, as many as MediaUtil.httpScheme has, with that
                // constant, so the stored prefix is spelled exactly like it.
                addressStr = MediaUtil.httpScheme + addressStr.substring(MediaUtil.httpScheme.length());
            }

            // normalize the "https" scheme prefix
            if (MediaUtil.isHttpsUrl(addressStr)) {
                addressStr = MediaUtil.httpsScheme + addressStr.substring(MediaUtil.httpsScheme.length());
            }

            // use "java.net.URI" to check that address is valid
            try {
                // URI.create throws IllegalArgumentException on a syntax error, such as a space
                // inside the host; then nothing is saved and a toast asks for new input.
                URI.create(addressStr);
            } catch(Exception e) {
                e.printStackTrace();
                Toast toast = Toast.makeText(fragment.getActivity(), "URL input error, please input again",
                        Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            WebDavConfig server = new WebDavConfig();
            server.setServerUrl(addressStr);
            server.setUsername(username);
            server.setPassword(password);
            server.setRemotePath(remotePath);

            // The old record is deleted before the new one is saved, so an edit replaces it
            // instead of adding a second entry.
            if (editExisting)
            {
                MediaDatabase.getInstance(fragment.getActivity()).deleteServer(existingServer);
            }
            MediaDatabase.getInstance(fragment.getActivity()).saveServer(server);

            fragment.refreshListView();
        }
    }
}
