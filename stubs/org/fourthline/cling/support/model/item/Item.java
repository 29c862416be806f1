/*
 * Stand-in for Cling's org.fourthline.cling.support.model.item.Item (UPnP library, not served).
 */
package org.fourthline.cling.support.model.item;

import java.util.List;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;

/**
 * Unlike Cling's Item, it holds no parent ID.
 */
public class Item extends DIDLObject {

	public Item(String id, String title, List<Res> resources, List<Property> properties) {
		super(id, title, resources, properties);
	}
}
