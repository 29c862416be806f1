package com.jaltero.device;

/**
 * Restarts SMB browsing and scans the subnet for servers.
 */
class PortScanRunnable implements Runnable {
    final ToshibaServerListFragment fragment;

    PortScanRunnable(final ToshibaServerListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Stopping before starting makes every run a restart of browsing.
        this.fragment.stopSmbBrowsing();
        this.fragment.startSmbBrowsing();
        // SMB (139, 445) and FTP (21) ports
        this.fragment.scanSubnet(new int[] {139, 445, 21});
    }
}
