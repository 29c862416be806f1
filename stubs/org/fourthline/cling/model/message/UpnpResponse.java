/*
 * Stand-in for Cling's org.fourthline.cling.model.message.UpnpResponse (UPnP library, not served):
 * the HTTP status of a control response, with the UPnP error the server gave, if any.
 */
package org.fourthline.cling.model.message;

public class UpnpResponse {

	private final int statusCode;
	private final String statusMessage;
	private final String upnpError;

	public UpnpResponse(int statusCode, String statusMessage, String upnpError) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
		this.upnpError = upnpError;
	}

	public String getResponseDetails() {
		return statusCode + " " + statusMessage + (upnpError != null ? " (" + upnpError + ")" : "");
	}
}
