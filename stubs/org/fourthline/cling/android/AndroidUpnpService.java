/*
 * Stand-in for Cling's org.fourthline.cling.android.AndroidUpnpService (UPnP library, not served):
 * what the binder of AndroidUpnpServiceImpl offers.
 */
package org.fourthline.cling.android;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public interface AndroidUpnpService {

	Registry getRegistry();

	ControlPoint getControlPoint();
}
