/*
 * Handles the confirm button of a login dialog for a saved server. With a non-blank user name, it
 * stores the trimmed name and password on the server entry, writes the entry to the media database
 * and opens the share with those credentials. With a blank name, it browses the server's address
 * without credentials by pushing a browse fragment onto the back stack.
 */
package com.jaltero.samba;

import android.content.DialogInterface;
import android.support.v4.app.FragmentTransaction;
import android.widget.EditText;

import com.jaltero.servers.ServerEntry;
import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.goodplayer.R;

class EditServerClickListener implements DialogInterface.OnClickListener {
    final SambaServerListFragment fragment;
    final EditText nameInput;
    final ServerEntry server;
    final EditText passwordInput;

    EditServerClickListener(SambaServerListFragment fragment, EditText nameInput, ServerEntry server, EditText passwordInput) {
        this.fragment = fragment;
        this.nameInput = nameInput;
        this.server = server;
        this.passwordInput = passwordInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        String username = null;
        String password = null;

        // A name made only of spaces counts as blank, so it takes the path without credentials
        // below.
        if (nameInput.getText() != null && nameInput.getText().toString().trim().length() > 0) {
            //browse shares
            username = nameInput.getText() == null ? null : nameInput.getText().toString().trim();
            password = passwordInput.getText() == null ? null : passwordInput.getText().toString().trim();
            server.setUserName(username);
            server.setPassword(password);
            //保存用户名
            MediaDatabase.getInstance(fragment.getActivity()).saveServer(server);
            fragment.openShare(server.getAddress(), username, password);
        } else {
            // The local name hides the field, which is why the next line reaches the list fragment
            // through this.
            final SambaBrowseFragment fragment = SambaBrowseFragment.newInstance(server.getAddress());
            FragmentTransaction transaction = this.fragment.getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_placeholder, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }
}
