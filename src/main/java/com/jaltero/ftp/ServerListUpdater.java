/*
 * Applies one found-server change to the fragment's list on the UI thread, then redraws the list.
 * Only FTP_SERVER entries change the list; other types just trigger the redraw.
 */
package com.jaltero.ftp;

import android.widget.BaseAdapter;

import com.jaltero.servers.ServerEntry;
import com.jaltero.servers.ServerType;

import java.util.Iterator;

class ServerListUpdater implements Runnable {
	final FtpServerListFragment fragment;
	final ServerEntry server;
	final boolean add;
	final boolean discovery;
	ServerListUpdater(final FtpServerListFragment frag, final ServerEntry server,
			final boolean add, final boolean discovery) {
		this.fragment = frag;
		this.server = server;
		this.add = add;
		this.discovery = discovery;
	}
	@Override
	public void run() {
		ServerType type = server.getType();
		switch (type) {
		case FTP_SERVER:
			// Merges entries that share an address so a JmDNS report wins. A discovery update
			// copies its name and port onto matching entries, while a scan result takes the name
			// and port from a matching entry. contains, which relies on ServerEntry.equals, then
			// keeps an equal entry from being added twice.
			if (add) {
				if(discovery)
				{
					Iterator<ServerEntry> iterator = fragment.foundServers.iterator();
					while (iterator.hasNext()) {
						ServerEntry entry = iterator.next();
						if (entry.getAddress().equals(server.getAddress())) {
							entry.setPath(server.getPath());
							entry.setPort(server.getPort());
						}
					}
				}
				else {
					Iterator<ServerEntry> iterator = fragment.foundServers.iterator();
					while (iterator.hasNext()) {
						ServerEntry entry = iterator.next();
						if (entry.getAddress().equals(server.getAddress())) {
							server.setPath(entry.getPath());
							server.setPort(entry.getPort());
						}
					}
				}
				if( ! fragment.foundServers.contains(server)) {
					fragment.foundServers.add(server);
				}
			
			} else {
				fragment.foundServers.remove(server);
			}
			break;

		default:
			break;
		}

		((BaseAdapter) fragment.getListAdapter()).notifyDataSetChanged();
		
	}
}
