package com.jaltero.samba;

import com.jaltero.servers.ServerEntry;
import com.jaltero.servers.ServerType;

class BonjourListener implements javax.jmdns.ServiceListener {
    final SambaServerListFragment fragment;
    final ServerType serverType;
    
    BonjourListener(SambaServerListFragment fragment, ServerType serverType) {
        super();
        this.fragment = fragment;
        this.serverType = serverType;
    }
    
    @Override
    public void serviceResolved(javax.jmdns.ServiceEvent event) {
        ServerEntry server = new ServerEntry();
        server.setType(serverType);

        // serviceRemoved() builds the same type and name, so the removal matches the entry that was added.
        server.setAddress(event.getInfo().getHostAddresses()[0]);
        server.setPath(event.getInfo().getName());
        server.setPort(String.valueOf(event.getInfo().getPort()));

        fragment.updateServerOnUiThread(server, true, true);
    }
    
    @Override
    public void serviceRemoved(javax.jmdns.ServiceEvent event) {
        // removes the service's server from the list
        ServerEntry server = new ServerEntry();
        server.setType(serverType);

        // A removal carries no address; the list matches the entry by type and name.
        server.setPath(event.getInfo().getName());
        server.setPort(String.valueOf(event.getInfo().getPort()));

        fragment.updateServerOnUiThread(server, false, true);
    }
    
    @Override
    public void serviceAdded(javax.jmdns.ServiceEvent event) {
        // request the service info
        if (fragment.serviceDiscoverer != null) {
            fragment.serviceDiscoverer.requestServiceInfo(
                    event.getType(), event.getName(), 1L);
            
        }
    }
}
