/*
 * Removes a departed UPnP device from MainActivity's device list, then notifies each device
 * observer.
 */
package com.jaltero.goodplayerpro;

import org.fourthline.cling.model.meta.Device;

class DeviceRemoveRunnable implements Runnable {
	
	// 外围类的简接用法
	final MainActivity.UpnpRegistryListener registry;
	final Device device;
	
	DeviceRemoveRunnable(MainActivity.UpnpRegistryListener registry, Device device) {
		this.registry = registry;
		this.device = device;
	}
	
	@Override
	public void run() {
		// A new wrapper is built, and the adapter removes the entry equal to it. Observers are
		// refreshed whether or not an entry was removed.
		MainActivity.UPnPDeviceItem remove_server = registry.mainActivity.new UPnPDeviceItem(device);
		registry.mainActivity.deviceListAdapter.remove(remove_server);
		for (MainActivity.DeviceObserver observer : registry.mainActivity.deviceListeners) {
			observer.refresh();
		}
	}

}
