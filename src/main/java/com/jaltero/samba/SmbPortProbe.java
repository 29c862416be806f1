/*
 * Restarts server discovery, then scans the local network on ports 139 and 445, the standard SMB
 * ports.
 */
package com.jaltero.samba;

class SmbPortProbe implements Runnable {
    final SambaServerListFragment fragment;

    SmbPortProbe(SambaServerListFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        fragment.stopDiscovery();

        fragment.startDiscovery();
        int[] ports = {139, 445};
        fragment.scanLocalNetwork(ports);
    }
}
