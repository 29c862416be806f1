/*
 * Stand-in for Cling's org.fourthline.cling.android.AndroidUpnpServiceImpl (UPnP library, not
 * served): an Android service holding a registry and a control point; its binder implements
 * AndroidUpnpService. The search address is set as told in ControlPointImpl.
 */
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.controlpoint.ControlPointImpl;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryImpl;

public class AndroidUpnpServiceImpl extends Service {

	protected RegistryImpl registry;
	protected ControlPointImpl controlPoint;
	protected Binder binder = new Binder();

	@Override
	public void onCreate() {
		super.onCreate();
		registry = new RegistryImpl();
		controlPoint = new ControlPointImpl(registry);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	protected class Binder extends android.os.Binder implements AndroidUpnpService {

		public Registry getRegistry() {
			return registry;
		}

		public ControlPoint getControlPoint() {
			return controlPoint;
		}
	}
}
