/*
 * Stand-in for Cling's org.fourthline.cling.registry.Registry (UPnP library, not served).
 */
package org.fourthline.cling.registry;

import java.util.Collection;

import org.fourthline.cling.model.meta.Device;

public interface Registry {

	void addListener(RegistryListener listener);

	void removeListener(RegistryListener listener);

	Collection<Device> getDevices();

	void removeAllRemoteDevices();
}
