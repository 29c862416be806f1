/*
 * Handles the positive button of a credentials dialog. A non-blank user name is trimmed, set on
 * the server entry together with the password, saved to the media database and passed to the
 * fragment's SMB opener. A blank name opens the server's file list without credentials instead.
 * Both fields are read only when the button is pressed.
 */
package com.jaltero.device;

import android.content.DialogInterface;
import android.support.v4.app.FragmentTransaction;
import android.widget.EditText;

import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.goodplayer.R;
import com.jaltero.servers.ServerEntry;

/**
 * Stores the entered credentials and opens the server with them.
 */
class CredentialsClickListener implements DialogInterface.OnClickListener {
    final ToshibaServerListFragment fragment;
    final ServerEntry device;
    final EditText usernameField;
    final EditText passwordField;

    CredentialsClickListener(final ToshibaServerListFragment fragment, final EditText usernameField,
        final ServerEntry device, final EditText passwordField) {
        this.fragment = fragment;
        this.usernameField = usernameField;
        this.device = device;
        this.passwordField = passwordField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SambaFileListFragment newFragment;
        // Whitespace-only names count as blank, so typing only spaces falls through to the plain
        // listing.
        if (this.usernameField.getText() != null && this.usernameField.getText().toString().trim().length() > 0) {
            final String username = this.usernameField.getText().toString().trim();
            // The password stays null only if the field yields no text; otherwise it is trimmed
            // like the name, so surrounding spaces are dropped.
            String password = null;
            if (this.passwordField.getText() != null) {
                password = this.passwordField.getText().toString().trim();
            }
            this.device.setUserName(username);
            this.device.setPassword(password);
            // The entry is saved before the folder opens, so the stored credentials do not depend
            // on how opening goes.
            MediaDatabase.getInstance(this.fragment.getActivity()).saveServer(this.device);
            this.fragment.openSmbFolder(device.getAddress(), username, password);
        } else {
            newFragment = SambaFileListFragment.newInstance(device.getAddress());
            FragmentTransaction transaction = this.fragment.getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_placeholder, newFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }
}
