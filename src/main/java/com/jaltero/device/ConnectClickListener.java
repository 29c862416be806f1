/*
 * Handles the positive button of a server dialog: a device whose path names the matched model goes
 * straight to the host fragment's SMB opener with fixed credentials, and any other device gets a
 * new file list fragment for its address.
 */
package com.jaltero.device;

import android.content.DialogInterface;
import android.support.v4.app.FragmentTransaction;

import com.jaltero.goodplayer.R;
import com.jaltero.servers.ServerEntry;

/**
 * Opens the selected server; Toshiba WSSD devices are opened with default credentials.
 */
class ConnectClickListener implements DialogInterface.OnClickListener {
    final ToshibaServerListFragment fragment;
    final ServerEntry device;
    ConnectClickListener(final ToshibaServerListFragment fragment, final ServerEntry device) {
        this.fragment = fragment;
        this.device = device;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SambaFileListFragment newFragment;
        // Lower-casing first makes the match ignore case, so the model name written with any
        // capitals takes this branch.
        if (this.device.getPath().toLowerCase().contains("toshiba wssd")) {
            this.fragment.openSmbFolder(device.getAddress(), "admin", "");
        } else {
            newFragment = SambaFileListFragment.newInstance(device.getAddress());
            FragmentTransaction transaction = fragment.getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_placeholder, newFragment);
            // With the back stack entry, the Back key returns to the server list.
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }
}
