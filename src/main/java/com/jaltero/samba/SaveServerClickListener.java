/*
 * Handles the save button of the add or edit server dialog. It reads and trims the five text
 * fields and builds a new server record from them. When the address is not blank, it writes the
 * record to the media database and refreshes the fragment's list. In edit mode the original record
 * is deleted first, so an edit replaces the entry instead of adding a second one.
 */
package com.jaltero.samba;

import android.content.DialogInterface;
import android.widget.EditText;

import com.jaltero.goodplayer.MediaDatabase;

class SaveServerClickListener implements DialogInterface.OnClickListener {
    final SambaServerListFragment fragment;
    final EditText addressInput, aliasInput, userInput, passwordInput, workgroupInput;
    final boolean isEditing;

    final SambaServerInfo originalServer;

    SaveServerClickListener(SambaServerListFragment fragment, EditText addressInput, EditText aliasInput, EditText userInput, EditText passwordInput, EditText workgroupInput, boolean isEditing, SambaServerInfo originalServer) {
        this.fragment = fragment;
        this.addressInput = addressInput;
        this.aliasInput = aliasInput;
        this.userInput = userInput;
        this.passwordInput = passwordInput;
        this.workgroupInput = workgroupInput;
        this.isEditing = isEditing;
        this.originalServer = originalServer;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        String address, alias, user, password, workgroup;
        if (addressInput.getText() != null) {
            //save server
            address = addressInput.getText() == null ? null : addressInput.getText().toString().trim();
            alias = aliasInput.getText() == null ? null : aliasInput.getText().toString().trim();
            user = userInput.getText() == null ? null : userInput.getText().toString().trim();
            password = passwordInput.getText() == null ? null : passwordInput.getText().toString().trim();
            workgroup = workgroupInput.getText() == null ? null : workgroupInput.getText().toString().trim();

            // An address that is empty after trimming, e.g. "   ", saves nothing and leaves the list
            // unchanged.
            if (address.length() != 0)
            {
                SambaServerInfo server = new SambaServerInfo();
                server.setAddress(address);
                server.setAlias(alias);
                server.setUserName(user);
                server.setPassword(password);
                server.setWorkgroup(workgroup);
                // Editing may change the address, so the old record is removed using the record
                // passed in at construction, not the one built from the fields.
                if (isEditing) {
                    //更新时需要先删除原来的
                    MediaDatabase.getInstance(fragment.getActivity()).deleteServer(originalServer);
                }
                MediaDatabase.getInstance(fragment.getActivity()).saveServer(server);
                // The refresh comes after the write, so the list shows the saved entry.
                fragment.refreshListView();
            }
        }
    }
}
