/*
 * Turns JmDNS events for one service type into updates of the fragment's found-server list. An
 * added service arrives as a name only, so serviceAdded asks JmDNS to resolve it. The details then
 * arrive in serviceResolved, which reports the host as discovered.
 */
package com.jaltero.ftp;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import com.jaltero.servers.ServerEntry;
import com.jaltero.servers.ServerType;

class ServiceDiscoveryListener implements ServiceListener {
	final FtpServerListFragment fragment;
	final ServerType serverType;
	ServiceDiscoveryListener(final FtpServerListFragment frag, final ServerType type) {
		this.fragment = frag;
		this.serverType = type;
	}
	@SuppressWarnings("deprecation")
	@Override
	public void serviceResolved(ServiceEvent event) {
		ServerEntry inf = new ServerEntry();
		inf.setType(serverType);
		// Uses the first of the resolved host's addresses, with the service name as path and the
		// advertised port.
		inf.setAddress(event.getInfo().getHostAddresses()[0]);
		inf.setPath(event.getInfo().getName());
		inf.setPort(String.valueOf(event.getInfo().getPort()));
		fragment.updateServer(inf, true, true);
		
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void serviceRemoved(ServiceEvent event) {
		ServerEntry inf = new ServerEntry();
		inf.setType(serverType);
		// A removal carries no address; the list matches the entry by type and name.
		inf.setPath(event.getInfo().getName());
		inf.setPort(String.valueOf(event.getInfo().getPort()));
		fragment.updateServer(inf, false, true);
		
	}
	@Override
	public void serviceAdded(ServiceEvent event) {
		// The timeout is 1 ms, so this call doesn't wait; the answer comes later through
		// serviceResolved.
		fragment.jmDns.requestServiceInfo(event.getType(), event.getName(), 1L);
	}
}
