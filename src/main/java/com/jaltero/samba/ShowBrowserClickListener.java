/*
 * Dialog button listener that opens the browser for a server's address. It replaces the content of
 * the fragment placeholder with a new browse fragment and adds the change to the back stack, so
 * Back returns to the server list.
 */
package com.jaltero.samba;

import android.content.DialogInterface;
import android.support.v4.app.FragmentTransaction;

import com.jaltero.servers.ServerEntry;
import com.jaltero.goodplayer.R;

class ShowBrowserClickListener implements DialogInterface.OnClickListener {
    final SambaServerListFragment fragment;
    final ServerEntry server;

    ShowBrowserClickListener(SambaServerListFragment fragment, ServerEntry server) {
        this.fragment = fragment;
        this.server = server;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        SambaBrowseFragment fragment = SambaBrowseFragment.newInstance(server.getAddress());
        FragmentTransaction transaction = this.fragment.getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_placeholder, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
