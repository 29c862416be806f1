/*
 * Stand-in for Cling's org.fourthline.cling.controlpoint.ControlPoint (UPnP library, not served).
 */
package org.fourthline.cling.controlpoint;

public interface ControlPoint {

	/** Sends an SSDP search; devices that answer are added to the registry in the background. */
	void search();
}
