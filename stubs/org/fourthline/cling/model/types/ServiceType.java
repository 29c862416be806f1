/*
 * Stand-in for Cling's org.fourthline.cling.model.types.ServiceType (UPnP library, not served):
 * a service type "urn:<namespace>:service:<type>:<version>".
 */
package org.fourthline.cling.model.types;

public class ServiceType {

	private final String namespace;
	private final String type;
	private final int version;

	public ServiceType(String namespace, String type, int version) {
		this.namespace = namespace;
		this.type = type;
		this.version = version;
	}

	/** Parses "urn:namespace:service:type:version"; null when the text is not of that form. */
	public static ServiceType valueOf(String s) {
		String[] parts = s == null ? new String[0] : s.trim().split(":");
		if (parts.length != 5 || !parts[0].equals("urn") || !parts[2].equals("service")) {
			return null;
		}
		try {
			return new ServiceType(parts[1], parts[3], Integer.parseInt(parts[4]));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** True when this type is the same service as that one, at its version or a later one. */
	public boolean implementsVersion(ServiceType that) {
		return namespace.equals(that.namespace) && type.equals(that.type) && version >= that.version;
	}

	@Override
	public String toString() {
		return "urn:" + namespace + ":service:" + type + ":" + version;
	}
}
