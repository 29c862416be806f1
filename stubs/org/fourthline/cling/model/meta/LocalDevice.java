/*
 * Stand-in for Cling's org.fourthline.cling.model.meta.LocalDevice (UPnP library, not served): a
 * device hosted by this process. This control point hosts none; the type exists for listeners.
 */
package org.fourthline.cling.model.meta;

import java.util.List;

public class LocalDevice extends Device<DeviceIdentity, LocalDevice, Service> {

	public LocalDevice(DeviceIdentity identity, String deviceType, DeviceDetails details, Icon[] icons,
			List<Service> services) {
		super(identity, deviceType, details, icons, services);
	}
}
