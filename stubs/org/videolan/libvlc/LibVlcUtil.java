/*
 * Stand-in for org.videolan.libvlc.LibVlcUtil of libVLC's Java binding, which no registry serves.
 * Written from its callers. The stand-in engine (LibVLC) is plain Java with no native library, so
 * it has no CPU requirement.
 */
package org.videolan.libvlc;

import android.content.Context;

public class LibVlcUtil {

    /**
     * True when the engine can run on this device's CPU: always, since nothing native is loaded.
     */
    public static boolean hasCompatibleCPU(Context context) {
        return true;
    }

    /**
     * The reason hasCompatibleCPU refused this device, or null when it did not.
     */
    public static String getErrorMsg() {
        return null;
    }
}
