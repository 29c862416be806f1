/*
 * Stand-in for Cling's org.fourthline.cling.model.meta.RemoteDevice (UPnP library, not served): a
 * device found on the network and read from its description.
 */
package org.fourthline.cling.model.meta;

import java.util.List;

public class RemoteDevice extends Device<RemoteDeviceIdentity, RemoteDevice, Service> {

	public RemoteDevice(RemoteDeviceIdentity identity, String deviceType, DeviceDetails details, Icon[] icons,
			List<Service> services) {
		super(identity, deviceType, details, icons, services);
	}
}
