package com.jaltero.goodplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.jaltero.goodplayerpro.GoodPlayerApplication;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Static helpers for the screens: SDK checks, dp/px, time/rate/volume texts, toasts, storage
 * roots, and the shared media engine.
 */
public class UiUtils {

    /* ---------------- SDK and device ---------------- */

    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /** The device has on-screen navigation keys instead of hardware ones. */
    public static boolean hasNavBar() {
        return !ViewConfiguration.get(GoodPlayerApplication.getAppContext()).hasPermanentMenuKey()
                && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    /** A large tablet before Android 4.2, where status and navigation share one bottom bar. */
    public static boolean hasCombinedBar() {
        return isHoneycombOrLater() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                && GoodPlayerApplication.getAppResources().getConfiguration().smallestScreenWidthDp >= 720;
    }

    /* ---------------- sizes ---------------- */

    public static int convertDpToPx(int dp) {
        return Math.round(dp * GoodPlayerApplication.getAppResources().getDisplayMetrics().density);
    }

    public static int convertPxToDp(int px) {
        return Math.round(px / GoodPlayerApplication.getAppResources().getDisplayMetrics().density);
    }

    /* ---------------- texts ---------------- */

    /** A time or duration as [-][h:]mm:ss, e.g. 65000 gives "1:05", 3725000 "1:02:05". */
    public static String formatMillis(long millis) {
        String sign = millis < 0 ? "-" : "";
        long seconds = Math.abs(millis) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0)
            return String.format(Locale.US, "%s%d:%02d:%02d", sign, hours, minutes, seconds);
        return String.format(Locale.US, "%s%d:%02d", sign, minutes, seconds);
    }

    /** A playback rate, e.g. "1.50x". */
    public static String formatRate(float rate) {
        return String.format(Locale.US, "%.2fx", rate);
    }

    /** A volume in percent, e.g. "150%". */
    public static String formatVolume(int volume) {
        return String.format(Locale.US, "%d%%", volume);
    }

    /* ---------------- messages and views ---------------- */

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /** Alternating row shades: odd rows get a light grey tint. */
    public static void setItemBackground(View view, int position) {
        view.setBackgroundColor(position % 2 == 0 ? Color.TRANSPARENT : 0x1A808080);
    }

    /* ---------------- storage ---------------- */

    /** The mounted storage roots, the primary one first. */
    public static String[] getStorageDirectories() {
        ArrayList<String> roots = new ArrayList<String>();
        roots.add(Environment.getExternalStorageDirectory().getPath());
        for (File dir : GoodPlayerApplication.getAppContext().getExternalFilesDirs(null)) {
            if (dir == null)
                continue;
            int end = dir.getPath().indexOf("/Android/data/");
            if (end > 0 && !roots.contains(dir.getPath().substring(0, end)))
                roots.add(dir.getPath().substring(0, end));
        }
        return roots.toArray(new String[roots.size()]);
    }

    /* ---------------- media engine ---------------- */

    /** Creates the shared engine and gives it the current settings. */
    public static void initLibVlc() throws LibVlcException {
        LibVLC.getInstance();
        updateLibVlcSettings(PreferenceManager.getDefaultSharedPreferences(GoodPlayerApplication.getAppContext()));
    }

    /** The shared engine, created first if needed. */
    public static LibVLC getLibVlcInstance() throws LibVlcException {
        if (LibVLC.getExistingInstance() == null)
            initLibVlc();
        return LibVLC.getExistingInstance();
    }

    /** Copies the engine settings from the preferences into the engine, when there is one. */
    public static void updateLibVlcSettings(SharedPreferences preferences) {
        LibVLC instance = LibVLC.getExistingInstance();
        if (instance == null)
            return;
        instance.setIomx(preferences.getBoolean("enable_iomx", false));
    }
}
