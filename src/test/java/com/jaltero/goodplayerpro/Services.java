package com.jaltero.goodplayerpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric connects bindService to nothing by itself: this creates the app's services and hands their
 * binders to bindService, as the system does on a device.
 */
public final class Services {
    private Services() {
    }

    public static void register() {
        register(AudioService.class);
        register(AndroidUpnpServiceImpl.class);
    }

    static void register(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        Service service = Robolectric.setupService(type);
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.onBind(intent));
    }
}
