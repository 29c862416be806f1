/*
 * Stand-in for Cling's org.fourthline.cling.model.meta.Service (UPnP library, not served): a service
 * of a device, with its control URL and the actions its description lists.
 */
package org.fourthline.cling.model.meta;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.fourthline.cling.model.types.ServiceType;

public class Service {

	private final ServiceType serviceType;
	private final URL controlURL;
	private final Map<String, Action> actions = new LinkedHashMap<String, Action>();

	public Service(ServiceType serviceType, URL controlURL, Iterable<String> actionNames) {
		this.serviceType = serviceType;
		this.controlURL = controlURL;
		for (String name : actionNames) {
			actions.put(name, new Action(name, this));
		}
	}

	public ServiceType getServiceType() {
		return serviceType;
	}

	public URL getControlURL() {
		return controlURL;
	}

	/** The action of that name, or null when the service has none. */
	public Action getAction(String name) {
		return actions.get(name);
	}
}
