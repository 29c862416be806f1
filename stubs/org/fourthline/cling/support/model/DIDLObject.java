/*
 * Stand-in for Cling's org.fourthline.cling.support.model.DIDLObject (UPnP library, not served): a
 * DIDL-Lite container or item, its id, title, resources and properties.
 */
package org.fourthline.cling.support.model;

import java.net.URI;
import java.util.List;

public abstract class DIDLObject {

	private final String id;
	private final String title;
	private final List<Res> resources;
	private final List<Property> properties;

	protected DIDLObject(String id, String title, List<Res> resources, List<Property> properties) {
		this.id = id;
		this.title = title;
		this.resources = resources;
		this.properties = properties;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Res getFirstResource() {
		return resources.isEmpty() ? null : resources.get(0);
	}

	/** The value of the first property of that class, or null. */
	@SuppressWarnings("unchecked")
	public <V> V getFirstPropertyValue(Class<? extends Property<V>> propertyClass) {
		for (Property property : properties) {
			if (propertyClass.isInstance(property)) {
				return (V) property.getValue();
			}
		}
		return null;
	}

	public static abstract class Property<V> {

		private final V value;

		protected Property(V value) {
			this.value = value;
		}

		public V getValue() {
			return value;
		}

		public static class UPNP {

			/** upnp:albumArtURI */
			public static class ALBUM_ART_URI extends Property<URI> {

				public ALBUM_ART_URI(URI value) {
					super(value);
				}
			}
		}
	}
}
