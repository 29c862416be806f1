package com.jaltero.servers;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

/**
 * Turns mDNS events into ServerEntry updates, all tagged with one fixed server type.
 */
class ConnectionCallback implements ServiceListener {
	
	final SharedServerListFragment owner;
	final ServerType type;
	
	ConnectionCallback(SharedServerListFragment fragment, ServerType serverType) {
		owner = fragment;
		type = serverType;
	}

	@Override
	public void serviceResolved(ServiceEvent event) {
		ServerEntry entry = new ServerEntry();
		entry.setType(type);
		// Only the first host address is used; an empty address array throws here.
		entry.setAddress(event.getInfo().getHostAddresses()[0]);
		entry.setPath(event.getInfo().getName());
		entry.setPort(String.valueOf(event.getInfo().getPort()));
		owner.notifyServerFound(entry, true, true);
	}

	@Override
	public void serviceRemoved(ServiceEvent event) {
		ServerEntry entry = new ServerEntry();
		entry.setType(type);
		entry.setPath(event.getInfo().getName());
		entry.setPort(String.valueOf(event.getInfo().getPort()));
		// false marks a removal; it carries no address, and the list matches the entry by type and name.
		owner.notifyServerFound(entry, false, true);
	}

	@Override
	public void serviceAdded(ServiceEvent event) {
		if (owner.jmDns != null) {
			// Skipped when the fragment has no JmDNS instance.
			owner.jmDns.requestServiceInfo(event.getType(), event.getName(), 1L);
		}
	}	
}
