/*
 * Stand-in for Cling's org.fourthline.cling.support.contentdirectory.callback.Browse (UPnP library,
 * not served): ContentDirectory Browse of one object; the DIDL-Lite "Result" is parsed into
 * containers and items and handed to received().
 */
package org.fourthline.cling.support.contentdirectory.callback;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.XMLUtil;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;
import org.w3c.dom.Element;

public abstract class Browse extends ActionCallback {

	public enum Status {
		NO_CONTENT("No Content"), LOADING("Loading..."), OK("OK");

		private final String defaultMessage;

		Status(String defaultMessage) {
			this.defaultMessage = defaultMessage;
		}

		public String getDefaultMessage() {
			return defaultMessage;
		}
	}

	public Browse(Service service, String objectID, BrowseFlag flag) {
		super(new ActionInvocation(service.getAction("Browse")));
		actionInvocation.setInput("ObjectID", objectID);
		actionInvocation.setInput("BrowseFlag", flag.toString());
		actionInvocation.setInput("Filter", "*");
		actionInvocation.setInput("StartingIndex", 0);
		actionInvocation.setInput("RequestedCount", 999);
		actionInvocation.setInput("SortCriteria", "");
	}

	@Override
	public void run() {
		updateStatus(Status.LOADING);
		super.run();
	}

	@Override
	public void success(ActionInvocation invocation) {
		DIDLContent content = new DIDLContent();
		try {
			// Only id, title, res URLs with their size and albumArtURI are kept; Cling's
			// DIDLParser also reads the other properties and builds item and container subclasses
			// from upnp:class, which this stub never does.
			for (Element e : XMLUtil.children(XMLUtil.parse(invocation.getOutput("Result")), null)) {
				List<Res> resources = new ArrayList<Res>();
				for (Element res : XMLUtil.children(e, "res")) {
					String size = res.getAttribute("size");
					resources.add(new Res(res.getTextContent().trim(), size.length() > 0 ? Long.valueOf(size) : null));
				}
				List<DIDLObject.Property> properties = new ArrayList<DIDLObject.Property>();
				for (Element art : XMLUtil.children(e, "albumArtURI")) {
					properties.add(new DIDLObject.Property.UPNP.ALBUM_ART_URI(URI.create(art.getTextContent().trim())));
				}
				if (XMLUtil.localName(e).equals("container")) {
					content.getContainers().add(new Container(e.getAttribute("id"), XMLUtil.childText(e, "title"),
							resources, properties));
				} else if (XMLUtil.localName(e).equals("item")) {
					content.getItems().add(new Item(e.getAttribute("id"), XMLUtil.childText(e, "title"), resources,
							properties));
				}
			}
		} catch (Exception e) {
			failure(invocation, null, "Can't parse DIDL XML response: " + e);
			return;
		}
		received(invocation, content);
		updateStatus(content.getCount() == 0 ? Status.NO_CONTENT : Status.OK);
	}

	public abstract void received(ActionInvocation actionInvocation, DIDLContent didl);

	public abstract void updateStatus(Status status);
}
