/*
 * Applies one discovered or vanished server to the fragment's saved-server list and then refreshes
 * the list adapter. It is meant to be posted to the UI thread through updateServerOnUi, so
 * savedServers is only changed there. Both the mDNS listener and the subnet scan feed it, and the
 * isBonjour flag decides which copy of a known server keeps its name and port. Only SAMBA_SERVER
 * entries change the list; other types just trigger the refresh.
 */
package com.jaltero.device;

import com.jaltero.servers.ServerEntry;
import com.jaltero.util.Logger;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DeviceUpdateRunnable implements Runnable {
	final ServerEntry server;
	final boolean add;
	final boolean addFromBonjour;
	final ToshibaServerListFragment fragment;

	DeviceUpdateRunnable(ToshibaServerListFragment frag, ServerEntry serv, boolean added, boolean isBonjour) {
		fragment = frag;
		server = serv;
		add = added;
		addFromBonjour = isBonjour;
	}

	@Override
	public void run() {
		Logger.debug(ToshibaServerListFragment.TAG, "frost" + server.getType().toString());
		Logger.debug(ToshibaServerListFragment.TAG, "frost" + server.getPath().toString());

		switch (this.server.getType()) {
		case SAMBA_SERVER:
			// Additions are matched against saved entries by address, so a host found a second
			// time never adds a duplicate row.
			if (add) {
				boolean isNew = true;

				// An mDNS result for a known address overwrites the saved entry's name and port,
				// so the advertised service name replaces whatever name a scan gave it.
				if (addFromBonjour) {
					for (ServerEntry server : fragment.savedServers) {
						if (server.getAddress().equals(this.server.getAddress())) {
							isNew = false;
							server.setPath(this.server.getPath());
							server.setPort(this.server.getPort());
						}
					}
				} else {
					// A scan result for a known address takes the saved name and port onto itself,
					// then is not added because isNew is false, so the saved entry stays as it
					// was.
					for (ServerEntry server : fragment.savedServers) {
						if (server.getAddress().equals(this.server.getAddress())) {
							isNew = false;
							this.server.setPath(server.getPath());
							this.server.setPort(server.getPort());
						}
					}
				}
				// Unknown servers are kept only if their lower-cased name matches the pattern or
				// starts with "wirelessssd". For example, "TSB-WADP-1A2B-X" becomes
				// "tsb-wadp-1a2b-x" and matches, while a plain PC name is dropped.
				if (isNew) {

					Pattern pattern = Pattern.compile("^tsb-wadp-[a-z0-9]{4}.+$");
					Matcher matcher = pattern.matcher(this.server.getPath().toLowerCase());

					if (this.server.getPath() != null
							&& (matcher.matches() || this.server.getPath().toLowerCase().startsWith("wirelessssd"))) {

						fragment.savedServers.add(this.server);
					}
				}
			} else {
				// Removes every saved entry with this type and name (a removal carries no address).
				for (Iterator<ServerEntry> iterator = fragment.savedServers.iterator(); iterator.hasNext();) {
					ServerEntry server = iterator.next();
					if (this.server.equals(server)) {
						iterator.remove();
					}
				}
			}
			break;
		}

		// Runs for every update, including ignored types and unmatched names, so the list view is
		// always redrawn after a post.
		fragment.adapter.notifyDataSetChanged();
	}
}
