/*
 * Receives JmDNS events for one service type and turns them into ServerEntry updates for the
 * fragment. An added event only asks JmDNS to resolve the service, and the later resolved event
 * carries the host address, name and port that are posted as an addition. A removed event is
 * posted as a removal. Every update goes through updateServerOnUi with the Bonjour flag set, so
 * DeviceUpdateRunnable applies it on the UI thread.
 */
package com.jaltero.device;

import com.jaltero.servers.ServerEntry;
import com.jaltero.servers.ServerType;

class SmbServiceListener implements javax.jmdns.ServiceListener {
	final ToshibaServerListFragment fragment;

	/**
	 * Stamped on every entry this listener builds, so removals match saved entries of the same
	 * type.
	 */
	final ServerType serverType;

	SmbServiceListener(ToshibaServerListFragment frag, ServerType type) {
		fragment = frag;
		serverType = type;
	}

	// Service resolved
	@Override
	public void serviceResolved(javax.jmdns.ServiceEvent event) {
		ServerEntry server = new ServerEntry();
		server.setType(serverType);
		// Only the first resolved host address is used. The port is stored as text, as ServerEntry
		// keeps it.
		server.setAddress(event.getInfo().getHostAddresses()[0]);
		server.setPath(event.getInfo().getName());
		server.setPort(String.valueOf(event.getInfo().getPort()));

		fragment.updateServerOnUi(server, true, true);
	}

	// Service removed
	@Override
	public void serviceRemoved(javax.jmdns.ServiceEvent event) {
		ServerEntry server = new ServerEntry();
		server.setType(serverType);
		// A removal carries no address; the list matches the entry by type and name.
		server.setPath(event.getInfo().getName());
		server.setPort(String.valueOf(event.getInfo().getPort()));

		fragment.updateServerOnUi(server, false, true);
	}

	@Override
	public void serviceAdded(javax.jmdns.ServiceEvent event) {
		// Asks JmDNS to resolve the service with a 1 ms wait, so the call returns at once and the
		// result arrives later through serviceResolved. Nothing is requested once browsing has
		// stopped and smbBrowser is null.
		if (fragment.smbBrowser != null)
			fragment.smbBrowser.requestServiceInfo(event.getType(), event.getName(), 1L);
	}
}
