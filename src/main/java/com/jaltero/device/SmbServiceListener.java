package com.jaltero.device;

import com.jaltero.servers.ServerEntry;
import com.jaltero.servers.ServerType;

/**
 * Turns browse events into server entries. Added and removed events both reach updateServerOnUi
 * flagged as Bonjour.
 */
class SmbServiceListener implements b.a.e {
	final ToshibaServerListFragment fragment;

	final ServerType serverType;

	SmbServiceListener(ToshibaServerListFragment frag, ServerType type) {
		fragment = frag;
		serverType = type;
	}

	// Service added
	@Override
	public void a(b.a.c event) {
		ServerEntry server = new ServerEntry();
		server.setType(serverType);
		// Only the first address of the event is used.
		server.setAddress(event.d().f()[0]);
		server.setPath(event.d().c());
		server.setPort(String.valueOf(event.d().i()));

		fragment.updateServerOnUi(server, true, true);
	}

	// Service removed
	@Override
	public void b(b.a.c event) {
		ServerEntry server = new ServerEntry();
		server.setType(serverType);
		server.setAddress(event.d().f()[0]);
		server.setPath(event.d().c());
		server.setPort(String.valueOf(event.d().i()));

		fragment.updateServerOnUi(server, false, true);
	}

	@Override
	public void c(b.a.c event) {
		if (fragment.smbBrowser != null)
			fragment.smbBrowser.a(event.b(), event.c(), 1L);
	}
}
