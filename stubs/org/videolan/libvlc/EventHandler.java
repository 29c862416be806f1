/*
 * Stand-in for org.videolan.libvlc.EventHandler of libVLC's Java binding, which no registry
 * serves. Written from its callers: the engine's events go to every added Handler as a Message
 * whose data Bundle holds the int "event" (libvlc_event_e codes, see LibVLC) and, for some
 * events, "data".
 */
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class EventHandler {
    private static EventHandler instance;

    private final ArrayList<Handler> handlers = new ArrayList<Handler>();

    public static synchronized EventHandler getInstance() {
        if (instance == null) {
            instance = new EventHandler();
        }
        return instance;
    }

    public synchronized void addHandler(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public synchronized void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    /**
     * Sends the event to every handler, on the handler's own looper.
     */
    synchronized void callback(int event, Bundle data) {
        for (Handler handler : handlers) {
            Bundle b = new Bundle(data);
            b.putInt("event", event);
            Message msg = Message.obtain();
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }
}
