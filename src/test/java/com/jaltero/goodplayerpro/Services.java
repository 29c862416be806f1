package com.jaltero.goodplayerpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Robolectric connects bindService to nothing by itself: this creates the app's services and hands their
 * binders to bindService, as the system does on a device.
 */
public final class Services {
    private Services() {
    }

    private static final ArrayList<Service> started = new ArrayList<Service>();

    public static void register() {
        // those of an earlier test that did not unregister cannot be destroyed any more
        started.clear();
        register(AudioService.class);
        register(AndroidUpnpServiceImpl.class);
    }

    static void register(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        Service service = Robolectric.setupService(type);
        started.add(service);
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.onBind(intent));
    }

    /**
     * Destroys the services register() made, as the system does once they are stopped and unbound (call it in
     * the test's @After): else they stay on static hubs such as the engine's EventHandler and act in later tests.
     */
    public static void unregister() {
        for (Service service : started) {
            service.onDestroy();
        }
        started.clear();
    }
}
