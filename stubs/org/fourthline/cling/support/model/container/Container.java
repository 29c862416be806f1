/*
 * Stand-in for Cling's org.fourthline.cling.support.model.container.Container (UPnP library, not
 * served).
 */
package org.fourthline.cling.support.model.container;

import java.util.List;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;

/**
 * Unlike Cling's Container, it holds no childCount.
 */
public class Container extends DIDLObject {

	public Container(String id, String title, List<Res> resources, List<Property> properties) {
		super(id, title, resources, properties);
	}
}
