/*
 * Stand-in for Cling's org.fourthline.cling.registry.RegistryListener (UPnP library, not served).
 */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;

/**
 * Cling's interface also declares discovery, update and shutdown callbacks.
 */
public interface RegistryListener {

	void localDeviceAdded(Registry registry, LocalDevice device);

	void localDeviceRemoved(Registry registry, LocalDevice device);

	void remoteDeviceAdded(Registry registry, RemoteDevice device);

	void remoteDeviceRemoved(Registry registry, RemoteDevice device);
}
