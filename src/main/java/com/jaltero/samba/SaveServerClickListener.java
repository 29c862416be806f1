package com.jaltero.samba;

import android.content.DialogInterface;
import android.widget.EditText;

import com.jaltero.goodplayer.MediaDatabase;

class SaveServerClickListener implements DialogInterface.OnClickListener {
    final SambaServerListFragment fragment;
    final EditText nameInput, hostInput, userInput, passwordInput, pathInput;
    final boolean isEditing;

    final SambaServerInfo originalServer;

    SaveServerClickListener(SambaServerListFragment fragment, EditText nameInput, EditText hostInput, EditText userInput, EditText passwordInput, EditText pathInput, boolean isEditing, SambaServerInfo originalServer) {
        this.fragment = fragment;
        this.nameInput = nameInput;
        this.hostInput = hostInput;
        this.userInput = userInput;
        this.passwordInput = passwordInput;
        this.pathInput = pathInput;
        this.isEditing = isEditing;
        this.originalServer = originalServer;
    }

    /**
     * Each field is read trimmed. A field whose text is null stays null.
     */
    @Override
    public void onClick(DialogInterface dialog, int id) {
        String name, host, user, password, path;
        if (nameInput.getText() != null) {
            //save server
            name = nameInput.getText() == null ? null : nameInput.getText().toString().trim();
            host = hostInput.getText() == null ? null : hostInput.getText().toString().trim();
            user = userInput.getText() == null ? null : userInput.getText().toString().trim();
            password = passwordInput.getText() == null ? null : passwordInput.getText().toString().trim();
            path = pathInput.getText() == null ? null : pathInput.getText().toString().trim();

            // A name that is empty after trimming, e.g. "   ", saves nothing and leaves the list
            // unchanged.
            if (name.length() != 0)
            {
                SambaServerInfo server = new SambaServerInfo();
                server.setAddress(name);
                server.setAlias(host);
                server.setUserName(user);
                server.setPassword(password);
                server.setWorkgroup(path);
                if (isEditing) {
                    //更新时需要先删除原来的
                    MediaDatabase.getInstance(fragment.getActivity()).deleteServer(originalServer);
                }
                // Adding always creates a new entry. An edit replaces the old one only because of
                // the delete above.
                MediaDatabase.getInstance(fragment.getActivity()).saveServer(server);
                // The refresh comes after the database write so the list shows the saved server.
                fragment.refreshListView();
            }
        }
    }
}
