package com.jaltero.ftp;

import b.a.c;
import b.a.e;

import com.jaltero.servers.ServerEntry;
import com.jaltero.servers.ServerType;

/**
 * Builds an entry of the listener's server type from each event. It posts the entry through
 * updateServer, with discovery set so the update runs on the UI thread.
 */
class ServiceDiscoveryListener implements e {
	final FtpServerListFragment fragment;
	final ServerType serverType;
	ServiceDiscoveryListener(final FtpServerListFragment frag, final ServerType type) {
		this.fragment = frag;
		this.serverType = type;
	}
	@SuppressWarnings("deprecation")
	@Override
	public void a(c event) {
		ServerEntry inf = new ServerEntry();
		inf.setType(serverType);
		inf.setAddress(event.d().f()[0]);
		inf.setPath(event.d().c());
		inf.setPort(String.valueOf(event.d().i()));
		// Posted as an addition.
		fragment.updateServer(inf, true, true);
		
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void b(c event) {
		ServerEntry inf = new ServerEntry();
		inf.setType(serverType);
		inf.setAddress(event.d().f()[0]);
		inf.setPath(event.d().c());
		inf.setPort(String.valueOf(event.d().i()));
		// Posted as a removal.
		fragment.updateServer(inf, false, true);
		
	}
	@Override
	public void c(c event) {
		fragment.jmDns.a(event.b(), event.c(), 1L);
	}
}
