package com.jaltero.samba;

import com.jaltero.servers.ServerEntry;
import com.jaltero.servers.ServerType;

class BonjourListener implements b.a.e {
    final SambaServerListFragment fragment;
    final ServerType serverType;
    
    BonjourListener(SambaServerListFragment fragment, ServerType serverType) {
        super();
        this.fragment = fragment;
        this.serverType = serverType;
    }
    
    @Override
    public void a(b.a.c event) {
        ServerEntry server = new ServerEntry();
        server.setType(serverType);

        // Built with the same fields as in a(), so the removal matches the entry that was added.
        server.setAddress(event.d().f()[0]);
        server.setPath(event.d().c());
        server.setPort(String.valueOf(event.d().i()));

        fragment.updateServerOnUiThread(server, true, true);
    }
    
    @Override
    public void b(b.a.c event) {
        // removes the service's server from the list
        ServerEntry server = new ServerEntry();
        server.setType(serverType);

        server.setAddress(event.d().f()[0]);
        server.setPath(event.d().c());
        server.setPort(String.valueOf(event.d().i()));

        fragment.updateServerOnUiThread(server, false, true);
    }
    
    @Override
    public void c(b.a.c event) {
        // request the service info
        if (fragment.serviceDiscoverer != null) {
            fragment.serviceDiscoverer.a(
                    event.b(), event.c(), 1L);
            
        }
    }
}
