package com.jaltero.goodplayerpro;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jaltero.util.Logger;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.Device;

/**
 * Binds the UPnP service to MainActivity and feeds devices into registryListener.
 */
class UpnpServiceConnection implements ServiceConnection {
    final MainActivity activity;

    UpnpServiceConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.debug("MainActivity", "onServiceConnected");
        activity.upnpService = (AndroidUpnpService) service;

        // Get ready for future device advertisements
        activity.upnpService.getRegistry().addListener(
                activity.registryListener);

        // Now add all devices to the list we already know about
        for (Device device : activity.upnpService.getRegistry()
                .getDevices()) {
            activity.registryListener.notifyDeviceAdded(device);
        }

        // Search asynchronously for all devices, they will respond soon
        activity.upnpService.getControlPoint().search();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // upnpService becomes null on disconnect. Users of it must check for null.
        activity.upnpService = null;
    }
}
