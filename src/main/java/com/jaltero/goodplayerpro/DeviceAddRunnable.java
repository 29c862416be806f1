/*
 * Adds or refreshes a discovered UPnP device in MainActivity's device list, but only if it offers
 * ContentDirectory version 1. A device already in the list is replaced at its old position, and a
 * new one is appended. It then refreshes a visible server-list fragment and restores the saved
 * current device if this is that device. Last, it notifies each device observer.
 */
package com.jaltero.goodplayerpro;

import android.support.v4.app.Fragment;

import com.jaltero.device.ToshibaServerListFragment;
import com.jaltero.goodplayer.R;
import com.jaltero.upnp.UPnPFileListFragment;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.types.ServiceType;

class DeviceAddRunnable implements Runnable {

	// 外围类的简接用法
	final MainActivity.UpnpRegistryListener registry;
	final Device device;
	
	DeviceAddRunnable(MainActivity.UpnpRegistryListener registry, Device device) {
		this.registry = registry;
		this.device = device;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		// Built fresh each time; getPosition and remove below find an existing entry through the
		// adapter's equality test on this new wrapper.
		MainActivity.UPnPDeviceItem new_server = registry.mainActivity.new UPnPDeviceItem(device);
		if (new_server.getDevice().findService(new ServiceType("schemas-upnp-org", "ContentDirectory", 1)) != null) {
			int index = registry.mainActivity.deviceListAdapter.getPosition(new_server);
			// Removing and then inserting at the same index swaps in the new wrapper without
			// moving the entry; for example, an entry at index 2 stays at 2.
			if (index >= 0) {
				registry.mainActivity.deviceListAdapter.remove(new_server);// 刷新服务器列表中的指定item
				registry.mainActivity.deviceListAdapter.insert(new_server, index);
			} else {
				registry.mainActivity.deviceListAdapter.add(new_server);
			}
			Fragment fragment = registry.mainActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
			if (fragment != null && fragment instanceof ToshibaServerListFragment) {
				((ToshibaServerListFragment) fragment).refreshListView();
			}
			// Restores the last chosen server when its device reappears, matching by the device's
			// string form. Clearing savedState makes this happen only once.
			if (registry.mainActivity.currentDevice == null
					&& registry.mainActivity.savedState != null
					&& device.toString().equals(registry.mainActivity.savedState)) {
				registry.mainActivity.currentDevice = new_server;
				registry.mainActivity.savedState = null;
				// A file-list fragment is refreshed only when the saved device has just been
				// restored.
				if (fragment != null && fragment instanceof UPnPFileListFragment) {
					((UPnPFileListFragment) fragment).refreshListView();
				}
			}
			// Only devices with a content directory reach the observers; other devices return
			// before this point.
			for (MainActivity.DeviceObserver observer : registry.mainActivity.deviceListeners) {
				observer.refresh();
			}
		}
	}

}
