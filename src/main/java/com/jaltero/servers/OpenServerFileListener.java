/*
 * Dialog handler that opens a server's files without credentials. FTP servers are opened through
 * the fragment's openFtpServer, and Samba servers get a SambaBrowseFragment that replaces the
 * placeholder fragment.
 */
package com.jaltero.servers;

import android.content.DialogInterface;
import android.support.v4.app.FragmentTransaction;

import com.jaltero.goodplayer.R;
import com.jaltero.network.SharedServerFileListFragment;
import com.jaltero.samba.SambaBrowseFragment;

class OpenServerFileListener implements DialogInterface.OnClickListener {
	final SharedServerListFragment owner;
	final ServerEntry server;
	
	OpenServerFileListener(SharedServerListFragment fragment, ServerEntry serverEntry) {
		owner = fragment;
		server = serverEntry;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int item) {
    	SharedServerFileListFragment browser = null;
    	if (server.getType() == ServerType.SAMBA_SERVER) {
    		// The browse fragment is built from the address alone, so no user name or password
    		// reaches it.
    		browser = SambaBrowseFragment.newInstance(server.getAddress());
    	}
    	if (server.getType() == ServerType.FTP_SERVER) {
    		// Opened through MainActivity, whose FTP client and server the file list reads.
    		owner.openFtpServer(server.getAddress(), null, null);
    		return;
    	}
        FragmentTransaction transaction = owner.getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_placeholder, browser);
        // The back-stack entry lets Back return to the server list.
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
