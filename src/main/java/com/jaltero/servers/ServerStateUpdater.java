package com.jaltero.servers;

import android.widget.BaseAdapter;

/**
 * Applies one found or lost server to its list of found servers, then refreshes the adapter in every case.
 */
class ServerStateUpdater implements Runnable {
	
	final ServerEntry server;
	final SharedServerListFragment owner;
	final boolean added;
	final boolean fromDiscovery;
	
	ServerStateUpdater(SharedServerListFragment fragment, ServerEntry serverEntry, boolean isAdded,
		boolean isFromDiscovery) {
		
		owner = fragment;
		server = serverEntry;
		added = isAdded;
		fromDiscovery = isFromDiscovery;
	}
	
	@Override
	public void run() {
		ServerType serverType = server.getType();
		
		switch (serverType) {
			// UPnP events change no list but still reach the adapter refresh.
			case UPNP_SERVER:
				break;
			case SAMBA_SERVER:
				if (added) {
					// Either push the new values onto matching found entries or take them from those entries
					if (fromDiscovery) {
						// Copies path and port from the event entry onto every found entry with
						// the same address.
						for (ServerEntry entry : owner.foundSambaServers) {
							if (entry.getAddress().equals(server.getAddress())) {
								entry.setPath(server.getPath());
								entry.setPort(server.getPort());
							}
						}
					} else {
						// The event entry takes path and port from matching found entries; with
						// several matches the last one wins.
						for (ServerEntry entry : owner.foundSambaServers) {
							if (entry.getAddress().equals(server.getAddress())) {
								server.setPath(entry.getPath());
								server.setPort(entry.getPort());
							}
						}
					}

					// contains and remove use ServerEntry.equals, which matches on type and path
					// only.
					if (owner.foundSambaServers.contains(server) == false) {
						owner.foundSambaServers.add(server);
					}
				} else {
					owner.foundSambaServers.remove(server);
				}
				break;
			case WEBDAV_SERVER:
				if (added) {
					if (owner.foundWebDavServers.contains(server) == false) {
						owner.foundWebDavServers.add(server);
					}
				} else {
					owner.foundWebDavServers.remove(server);
				}
				break;
			case FTP_SERVER:
				if (added) {
					if (fromDiscovery) {
						for (ServerEntry entry : owner.foundFtpServers) {
							if (entry.getAddress().equals(server.getAddress())) {
								// Unlike Samba, only the path is synced for FTP; the port is left
								// as is.
								entry.setPath(server.getPath());
							}
						}
					} else {
						for (ServerEntry entry : owner.foundFtpServers) {
							if (entry.getAddress().equals(server.getAddress())) {
								server.setPath(entry.getPath());
							}
						}
					}

					if (owner.foundFtpServers.contains(server) == false) {
						owner.foundFtpServers.add(server);
					}
				} else {
					owner.foundFtpServers.remove(server);
				}
				break;
		}
		((BaseAdapter) owner.getListAdapter()).notifyDataSetChanged();
    }
}
