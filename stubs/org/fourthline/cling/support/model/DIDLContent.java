/*
 * Stand-in for Cling's org.fourthline.cling.support.model.DIDLContent (UPnP library, not served): the
 * containers and items of a DIDL-Lite document.
 */
package org.fourthline.cling.support.model;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

public class DIDLContent {

	private final List<Container> containers = new ArrayList<Container>();
	private final List<Item> items = new ArrayList<Item>();

	public List<Container> getContainers() {
		return containers;
	}

	public List<Item> getItems() {
		return items;
	}

	public long getCount() {
		return containers.size() + items.size();
	}
}
