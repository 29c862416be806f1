/*
 * Applies one discovery result, either an add or a removal, to the fragment's savedServers list on
 * the UI thread, then redraws the list. Only SAMBA_SERVER entries change the list. For an add, the
 * path and port are copied between the new entry and any entry with the same address: Bonjour
 * results overwrite the existing entries, and scan results adopt the values already stored.
 */
package com.jaltero.samba;

import android.widget.BaseAdapter;

import com.jaltero.servers.ServerEntry;
import com.jaltero.servers.ServerType;

class ServerListUpdater implements Runnable {
    final SambaServerListFragment fragment;
    final ServerEntry entry;
    /**
     * When false, the entry is removed instead of added.
     */
    final boolean add;
    /**
     * Chooses the copy direction: Bonjour data overwrites existing entries, while port-scan
     * entries take their values from existing entries.
     */
    final boolean fromBonjour;

    ServerListUpdater(SambaServerListFragment fragment, ServerEntry server,
        boolean add, boolean fromBonjour) {
        super();
        this.fragment = fragment;
        this.entry = server;
        this.add = add;
        this.fromBonjour = fromBonjour;
    }
    
    @Override
    public void run() {
        final ServerType type = entry.getType();
            // Types other than SAMBA_SERVER, such as FTP hosts found on port 21, leave the list
            // unchanged, but the adapter is still notified.
            switch (type) {
            case SAMBA_SERVER:
                if (add) {
                	// copy server path, port between entry and savedServer with the same address
                	if (fromBonjour) {
                        for (ServerEntry savedServer : fragment.savedServers) {
                            if (savedServer.getAddress().equals(entry.getAddress())) {
                                savedServer.setPath(entry.getPath());
                                savedServer.setPort(entry.getPort());
                            }
                        }
                	} else {
                        for (ServerEntry savedServer : fragment.savedServers) {
                            if (savedServer.getAddress().equals(entry.getAddress())) {
                                entry.setPath(savedServer.getPath());
                                entry.setPort(savedServer.getPort());
                            }
                        }
                	}
                	
                	// The duplicate check and the removal below rely on ServerEntry.equals. A
                	// Bonjour removal carries no address, so it matches only through whatever
                	// fields equals compares.
                	if (!fragment.savedServers.contains(entry)) {
                	    fragment.savedServers.add(entry);
                	}
                } else {
                    fragment.savedServers.remove(entry);
                }
                break;
            default :
                break;
            } // end switch
        
        ((BaseAdapter)fragment.getListAdapter()).notifyDataSetChanged();
    }
}
