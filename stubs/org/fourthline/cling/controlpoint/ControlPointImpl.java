/*
 * Stand-in for Cling's org.fourthline.cling.controlpoint.ControlPointImpl (UPnP library, not
 * served): SSDP search and reading of device descriptions.
 *
 * search() sends one M-SEARCH (ST ssdp:all, MX 3) to the address in the system property
 * "upnp.search.address" (host:port; default the SSDP group 239.255.255.250:1900; runs and tests
 * set a loopback address such as 127.0.0.1:1900). For each answer of a device not yet known it
 * reads the description at LOCATION and the action list of each service, and adds the device to
 * the registry, which tells the listeners. All of this runs on a background thread.
 */
package org.fourthline.cling.controlpoint;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.fourthline.cling.model.XMLUtil;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.registry.RegistryImpl;
import org.w3c.dom.Element;

public class ControlPointImpl implements ControlPoint {

	private static final String SEARCH_ADDRESS_PROPERTY = "upnp.search.address";
	private static final Logger log = Logger.getLogger(ControlPointImpl.class.getName());
	private static final int MX = 3;
	private static final int TIMEOUT = 10000;

	private final RegistryImpl registry;

	/**
	 * Unlike Cling, whose ControlPointImpl also takes the service configuration and protocol
	 * factory, this stub takes only the registry and has no router: NOTIFY advertisements are
	 * never heard, so only answers to search() add devices.
	 */
	public ControlPointImpl(RegistryImpl registry) {
		this.registry = registry;
	}

	public void search() {
		new Thread("SSDP search") {
			@Override
			public void run() {
				doSearch();
			}
		}.start();
	}

	private void doSearch() {
		String address = System.getProperty(SEARCH_ADDRESS_PROPERTY, "239.255.255.250:1900");
		int colon = address.lastIndexOf(':');
		InetSocketAddress target = new InetSocketAddress(address.substring(0, colon),
				Integer.parseInt(address.substring(colon + 1)));
		String request = "M-SEARCH * HTTP/1.1\r\nHOST: " + address + "\r\nMAN: \"ssdp:discover\"\r\nMX: " + MX
				+ "\r\nST: ssdp:all\r\n\r\n";
		Set<String> seen = new HashSet<String>();
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			byte[] data = request.getBytes("US-ASCII");
			socket.send(new DatagramPacket(data, data.length, target));
			// Answers count only until MX plus one second after this single M-SEARCH (4 s with MX
			// 3), whereas Cling's router keeps receiving them afterwards.
			long end = System.currentTimeMillis() + (MX + 1) * 1000L;
			byte[] buf = new byte[2048];
			while (System.currentTimeMillis() < end) {
				socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					break;
				}
				String location = header(new String(buf, 0, packet.getLength(), "UTF-8"), "LOCATION");
				if (location != null && seen.add(location)) {
					readDevice(new URL(location));
				}
			}
		} catch (Exception e) {
			log.log(Level.WARNING, "SSDP search failed", e);
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	private static String header(String message, String name) {
		for (String line : message.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}

	/** Reads a description and adds its root device; a device that cannot be read is skipped. */
	private void readDevice(URL descriptorURL) {
		// Only the root device is built: its embedded devices are dropped, which Cling keeps, and
		// services carry action names only, without arguments or state variables.
		try {
			Element root = fetch(descriptorURL);
			String urlBase = XMLUtil.childText(root, "URLBase");
			URL base = urlBase != null && urlBase.length() > 0 ? new URL(urlBase) : descriptorURL;
			Element device = XMLUtil.child(root, "device");
			String udn = XMLUtil.childText(device, "UDN");
			if (udn == null || registry.getRemoteDevice(udn) != null) {
				return;
			}
			List<Icon> icons = new ArrayList<Icon>();
			for (Element icon : XMLUtil.children(XMLUtil.child(device, "iconList"), "icon")) {
				icons.add(new Icon(URI.create(XMLUtil.childText(icon, "url"))));
			}
			List<Service> services = new ArrayList<Service>();
			for (Element service : XMLUtil.children(XMLUtil.child(device, "serviceList"), "service")) {
				List<String> actions = new ArrayList<String>();
				Element scpd = fetch(new URL(base, XMLUtil.childText(service, "SCPDURL")));
				for (Element action : XMLUtil.children(XMLUtil.child(scpd, "actionList"), "action")) {
					actions.add(XMLUtil.childText(action, "name"));
				}
				services.add(new Service(ServiceType.valueOf(XMLUtil.childText(service, "serviceType")),
						new URL(base, XMLUtil.childText(service, "controlURL")), actions));
			}
			registry.addDevice(new RemoteDevice(new RemoteDeviceIdentity(udn, descriptorURL),
					XMLUtil.childText(device, "deviceType"), new DeviceDetails(XMLUtil.childText(device, "friendlyName")),
					icons.toArray(new Icon[icons.size()]), services));
		} catch (Exception e) {
			log.log(Level.WARNING, "Cannot read device description " + descriptorURL, e);
		}
	}

	private static Element fetch(URL url) throws Exception {
		URLConnection connection = url.openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		InputStream in = connection.getInputStream();
		try {
			return XMLUtil.parse(in);
		} finally {
			in.close();
		}
	}
}
