/*
 * Stand-in for Cling's org.fourthline.cling.controlpoint.ActionCallback (UPnP library, not served).
 *
 * run() sends the invocation as a SOAP request to the service's control URL on the calling thread
 * and returns after success() or failure() has been called, so callers can read results on the
 * next line.
 */
package org.fourthline.cling.controlpoint;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import org.fourthline.cling.model.XMLUtil;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.w3c.dom.Element;

/**
 * Builds a SOAP envelope from the action name, service type and escaped inputs, posts it over
 * HttpURLConnection with fixed 10-second timeouts, and reports either the Response element's
 * children as outputs or an HTTP or UPnPError fault through failure(). Unlike Cling, which sends
 * through the control point's protocol factory, this stub uses the control point only to check
 * that one was set.
 */
public abstract class ActionCallback implements Runnable {

	private static final int TIMEOUT = 10000;

	protected final ActionInvocation actionInvocation;
	protected ControlPoint controlPoint;

	protected ActionCallback(ActionInvocation actionInvocation) {
		this.actionInvocation = actionInvocation;
	}

	public ActionCallback setControlPoint(ControlPoint controlPoint) {
		this.controlPoint = controlPoint;
		return this;
	}

	public void run() {
		if (controlPoint == null) {
			throw new IllegalStateException("Callback must be executed through ControlPoint");
		}
		String name = actionInvocation.getAction().getName();
		Service service = actionInvocation.getAction().getService();
		String serviceType = service.getServiceType().toString();
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
		body.append("<u:").append(name).append(" xmlns:u=\"").append(serviceType).append("\">");
		for (Map.Entry<String, String> input : actionInvocation.getInputMap().entrySet()) {
			body.append('<').append(input.getKey()).append('>').append(XMLUtil.escape(input.getValue()))
					.append("</").append(input.getKey()).append('>');
		}
		body.append("</u:").append(name).append("></s:Body></s:Envelope>");

		UpnpResponse response = null;
		String failureMessage;
		try {
			HttpURLConnection connection = (HttpURLConnection) service.getControlURL().openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			connection.setRequestProperty("SOAPACTION", "\"" + serviceType + "#" + name + "\"");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			Element soapBody;
			try {
				soapBody = XMLUtil.child(XMLUtil.parse(in), "Body");
			} finally {
				in.close();
			}
			Element result = XMLUtil.child(soapBody, name + "Response");
			if (code < 300 && result != null) {
				for (Element output : XMLUtil.children(result, null)) {
					actionInvocation.setOutput(XMLUtil.localName(output), output.getTextContent());
				}
				failureMessage = null;
			} else {
				Element upnpError = XMLUtil.child(XMLUtil.child(XMLUtil.child(soapBody, "Fault"), "detail"), "UPnPError");
				response = new UpnpResponse(code, connection.getResponseMessage(), upnpError == null ? null
						: XMLUtil.childText(upnpError, "errorCode") + " " + XMLUtil.childText(upnpError, "errorDescription"));
				failureMessage = "Error: " + name + " failed (HTTP response was: " + response.getResponseDetails() + ")";
			}
		} catch (Exception e) {
			failureMessage = "Error: " + e;
		}
		if (failureMessage == null) {
			success(actionInvocation);
		} else {
			failure(actionInvocation, response, failureMessage);
		}
	}

	public abstract void success(ActionInvocation invocation);

	public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
