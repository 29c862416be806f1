/*
 * Stand-in for Cling's org.fourthline.cling.model.meta.DeviceIdentity (UPnP library, not served):
 * a device's unique device name (UDN).
 */
package org.fourthline.cling.model.meta;

public class DeviceIdentity {

	private final String udn;

	public DeviceIdentity(String udn) {
		this.udn = udn;
	}

	public String getUdn() {
		return udn;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DeviceIdentity && udn.equals(((DeviceIdentity) o).udn);
	}

	@Override
	public int hashCode() {
		return udn.hashCode();
	}

	@Override
	public String toString() {
		return udn;
	}
}
