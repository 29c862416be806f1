/*
 * Stand-in for Cling's org.fourthline.cling.model.meta.Device (UPnP library, not served): identity,
 * details, icons and services of a device. Two devices are equal when their identities are.
 */
package org.fourthline.cling.model.meta;

import java.util.List;

import org.fourthline.cling.model.types.ServiceType;

public abstract class Device<DI extends DeviceIdentity, D extends Device, S extends Service> {

	private final DI identity;
	private final String deviceType;
	private final DeviceDetails details;
	private final Icon[] icons;
	private final List<S> services;

	protected Device(DI identity, String deviceType, DeviceDetails details, Icon[] icons, List<S> services) {
		this.identity = identity;
		this.deviceType = deviceType;
		this.details = details;
		this.icons = icons;
		this.services = services;
	}

	public DI getIdentity() {
		return identity;
	}

	public DeviceDetails getDetails() {
		return details;
	}

	public String getDisplayString() {
		return deviceType != null ? deviceType : identity.toString();
	}

	/** Services are read with their action lists before a device is announced. */
	public boolean isFullyHydrated() {
		return services != null;
	}

	public boolean hasIcons() {
		return icons != null && icons.length > 0;
	}

	public Icon[] getIcons() {
		return icons;
	}

	/** The first service of that type (or a later version of it), or null. */
	public S findService(ServiceType serviceType) {
		for (S service : services) {
			if (service.getServiceType() != null && service.getServiceType().implementsVersion(serviceType)) {
				return service;
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Device && identity.equals(((Device) o).identity);
	}

	@Override
	public int hashCode() {
		return identity.hashCode();
	}

	@Override
	public String toString() {
		return details != null && details.getFriendlyName() != null ? details.getFriendlyName() : getDisplayString();
	}
}
