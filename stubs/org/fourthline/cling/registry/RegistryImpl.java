/*
 * Stand-in for Cling's org.fourthline.cling.registry.RegistryImpl (UPnP library, not served): the
 * devices found so far, by UDN, and the listeners told of each one added or removed.
 */
package org.fourthline.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;

public class RegistryImpl implements Registry {

	private final List<RegistryListener> listeners = new CopyOnWriteArrayList<RegistryListener>();
	private final Map<String, RemoteDevice> remoteDevices = new LinkedHashMap<String, RemoteDevice>();

	public void addListener(RegistryListener listener) {
		listeners.add(listener);
	}

	public void removeListener(RegistryListener listener) {
		listeners.remove(listener);
	}

	public synchronized Collection<Device> getDevices() {
		return new ArrayList<Device>(remoteDevices.values());
	}

	public synchronized RemoteDevice getRemoteDevice(String udn) {
		return remoteDevices.get(udn);
	}

	public void addDevice(RemoteDevice device) {
		synchronized (this) {
			if (remoteDevices.containsKey(device.getIdentity().getUdn())) {
				return;
			}
			remoteDevices.put(device.getIdentity().getUdn(), device);
		}
		// Listeners run on the caller's thread, here the search thread, while Cling hands each
		// notification to its registry listener executor; devices also never expire here.
		for (RegistryListener listener : listeners) {
			listener.remoteDeviceAdded(this, device);
		}
	}

	public void removeAllRemoteDevices() {
		List<RemoteDevice> removed;
		synchronized (this) {
			removed = new ArrayList<RemoteDevice>(remoteDevices.values());
			remoteDevices.clear();
		}
		for (RemoteDevice device : removed) {
			for (RegistryListener listener : listeners) {
				listener.remoteDeviceRemoved(this, device);
			}
		}
	}
}
