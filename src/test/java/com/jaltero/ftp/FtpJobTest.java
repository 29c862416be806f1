/*
 * Runs Apache FtpServer on loopback port 21 over a temporary home and drives the FTP client page
 * of MainActivity under Robolectric. It also holds the static helpers other tests import: openPage
 * builds the activity and picks a sidebar entry, rows renders the shown list as '|'-joined titles,
 * and tap, context and found locate rows in that text. fill completes the latest dialog, and await
 * runs the main looper until a condition holds. Helpers that change the UI idle the main looper
 * afterwards, so posted work runs before the next step. The server, activity and controller are
 * shared fields that tearDown closes.
 */
package com.jaltero.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.view.ActionMode;
import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.gui.SidebarAdapter;
import com.jaltero.goodplayerpro.AudioServiceController;
import com.jaltero.goodplayerpro.MainActivity;
import com.jaltero.goodplayerpro.Services;
import com.jaltero.network.MediaObject;
import com.jaltero.servers.ServerEntry;
import com.jaltero.servers.ServerType;
import com.jaltero.util.StorageUtil;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * The FTP page against Apache FtpServer on 127.0.0.1:21 (the port the app's scan probes; tests run as root). Also
 * covers the FTP client stand-in listing and downloading from it.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started in setUp and stopped in tearDown; each test assigns controller through openPage.
     */
    FtpServer server;
    File home;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** A server on 127.0.0.1:21 with user joe/pw and an anonymous user, both at home. */
    public static FtpServer startFtp(File home) throws Exception {
        // Builds one listener on loopback port 21 and a user manager holding two users that share
        // the given home.
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        for (String name : new String[] { "joe", "anonymous" }) {
            BaseUser user = new BaseUser();
            user.setName(name);
            // The anonymous user gets a null password; only the named user has one.
            user.setPassword(name.equals("joe") ? "pw" : null);
            user.setHomeDirectory(home.getPath());
            // Write permission lets the delete test remove a file through the client.
            user.setAuthorities(Collections.<Authority> singletonList(new WritePermission()));
            users.save(user);
        }
        factory.setUserManager(users);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    /** Puts the Wi-Fi on 127.0.0.5, connected, so the subnet scan covers 127.0.0.1-224 only. */
    public static void wifiOnLoopback() throws Exception {
        // Robolectric shadows set the Wi-Fi connection info to a loopback address and report Wi-Fi
        // as enabled.
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
        // Connectivity must also report Wi-Fi as connected; the Wi-Fi manager alone does not
        // change the network state.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Before
    public void setUp() throws Exception {
        // The home has a 10-byte file at the top that the delete test removes, and a subfolder
        // with an 11-byte file ("movie bytes" is 5 + 1 + 5 characters) whose name holds a space.
        home = tmp.newFolder("home");
        Files.write(new File(home, "gone.mp4").toPath(), new byte[10]);
        new File(home, "sub").mkdir();
        Files.write(new File(home, "sub/b c.mp4").toPath(), "movie bytes".getBytes());
        // The server starts after the files exist, so the first listing already sees them.
        server = startFtp(home);
    }

    @After
    public void tearDown() {
        // The activity is closed first, while the server still runs, then the player service is
        // unbound and the registered services are removed.
        controller.pause().stop().destroy();
        server.stop();
        AudioServiceController.getInstance().unbind(RuntimeEnvironment.getApplication());
        Services.unregister();
    }

    /** Runs the main looper until the condition holds (at most 15 s). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Up to 300 rounds, each moving the looper clock 50 ms and sleeping 50 ms of real time, so
        // the wait lasts about 15 s.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // The condition is checked once more, so one that turns true in the last round still
        // passes.
        assertTrue("timed out", condition.call());
    }

    /**
     * Registers services before building, and setup() takes the activity through create, start and
     * resume before the sidebar entry is picked.
     */
    public static ActivityController<MainActivity> openPage(String key) throws Exception {
        Services.register();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        openSidebar(controller.get(), key);
        return controller;
    }

    /** Picks the sidebar entry key (the sidebar's list comes before the page's in the window). */
    public static void openSidebar(MainActivity activity, String key) {
        // findViewById returns the first match for android.R.id.list, which is the sidebar.
        ListView sidebar = (ListView) activity.findViewById(android.R.id.list);
        // Sidebar positions are matched against SidebarAdapter.ENTRIES by index, and the loop
        // clicks each position whose key matches.
        for (int i = 0; i < sidebar.getCount(); i++)
            if (key.equals(SidebarAdapter.ENTRIES.get(i).key))
                sidebar.performItemClick(null, i, i);
        // Lets the page switch posted by the click run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * The page is whatever fragment sits in the placeholder container.
     */
    public static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
    }

    /** The rows of the list page shown, as their texts. */
    public static String rows(MainActivity activity) {
        // Assumes the shown page is a ListFragment.
        ListAdapter rows = ((ListFragment) page(activity)).getListAdapter();
        StringBuilder sb = new StringBuilder();
        // MediaObject rows give their title and other rows their toString; each is followed by
        // '|', so an empty list gives "" and one row "x|".
        for (int i = 0; i < rows.getCount(); i++)
            sb.append(rows.getItem(i) instanceof MediaObject ? ((MediaObject) rows.getItem(i)).getTitle()
                    : rows.getItem(i).toString()).append('|');
        return sb.toString();
    }

    /** The row of the FTP server found at 127.0.0.1 (named by NetBIOS, reverse lookup or Bonjour), or null. */
    public static String found(MainActivity activity) {
        ListAdapter rows = ((ListFragment) page(activity)).getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (row instanceof ServerEntry && ((ServerEntry) row).getType() == ServerType.FTP_SERVER
                    && "127.0.0.1".equals(((ServerEntry) row).getAddress()))
                return row.toString();
        }
        return null;
    }

    /** Taps the row whose text is text, once the page shows it. */
    public static void tap(final MainActivity activity, final String text) throws Exception {
        // Appending '|' ties the match to the end of a row's text.
        await(() -> rows(activity).contains(text + "|"));
        ListFragment page = (ListFragment) page(activity);
        // The position is found by splitting the rows: "sub|gone.mp4|" splits to [sub, gone.mp4],
        // so "gone.mp4" is row 1.
        int row = java.util.Arrays.asList(rows(activity).split("\\|")).indexOf(text);
        // The list view is passed as the clicked view, with position and id both set to the row.
        page.getListView().performItemClick(page.getListView(), row, row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Picks a context-menu entry on the row whose text is text. */
    public static void context(MainActivity activity, String text, int id) {
        // Does not wait; the row must already show, or indexOf gives -1.
        final int row = java.util.Arrays.asList(rows(activity).split("\\|")).indexOf(text);
        // The menu item carries context info with the row's position, because the page's handler
        // reads the chosen row from getMenuInfo.
        page(activity).onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, row, row);
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * The order is address, alias, user name, password, matching the order of values given to
     * fill.
     */
    public static final int[] FTP_FIELDS = { R.id.ftp_server_address_input, R.id.ftp_server_alias_input,
            R.id.ftp_user_name_input, R.id.ftp_password_input };

    /** Fills the fields of the dialog shown last, in the order of ids (null leaves a field as it is), and presses OK. */
    public static void fill(int[] ids, String... values) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // values needs at least as many entries as ids, since each index is read.
        for (int i = 0; i < ids.length; i++)
            if (values[i] != null)
                ((EditText) dialog.findViewById(ids[i])).setText(values[i]);
        // Presses OK, then idles the looper so the dialog's action runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void addOpenBrowsePlayDownloadDelete() throws Exception {
        activity = (controller = openPage("FtpClient")).get();
        // The add button on the page opens the server dialog that fill completes.
        page(activity).getView().findViewById(R.id.add_shared_server).performClick();
        fill(FTP_FIELDS, "127.0.0.1", "home", "joe", "pw");
        // The row title is the alias and the user name joined by '-'.
        tap(activity, "[FTP]home-joe");
        tap(activity, "sub");
        await(() -> rows(activity).equals("b c.mp4|"));
        // the keyboard shown for a new playlist's name goes when the name field loses focus
        activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.ml_menu_edit, 0, 0, ""));
        ListView list = ((ListFragment) page(activity)).getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The action mode is read from the page's private field.
        ActionMode mode = ReflectionHelpers.getField(page(activity), "actionMode");
        mode.getMenu().performIdentifierAction(R.id.cab_action_new_playlist, 0);
        // Focus is given to the name field and then taken away; the keyboard must then be hidden.
        View name = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        name.requestFocus();
        name.clearFocus();
        assertFalse(shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .isSoftInputVisible());
        // The dialog and the action mode are closed so the next tap plays instead of selecting.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        mode.finish();
        tap(activity, "b c.mp4");
        await(() -> AudioServiceController.getInstance().getCurrentMedia() != null);
        // The location carries the user, the password and port 21, with the space encoded as %20.
        assertEquals("ftp://joe:pw@127.0.0.1:21/sub/b%20c.mp4",
                AudioServiceController.getInstance().getCurrentMedia().getLocation());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        context(activity, "b c.mp4", R.id.network_download);
        final File saved = new File(StorageUtil.getDownloadDir(), "b c.mp4");
        // Waits for all 11 bytes before comparing the content.
        await(() -> saved.length() == 11);
        assertArrayEquals("movie bytes".getBytes(), Files.readAllBytes(saved.toPath()));

        // Back to the home listing, where the file to delete is.
        activity.onBackPressed();
        context(activity, "gone.mp4", R.id.network_delete);
        // Confirms the delete dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The file must be gone both on disk and from the list.
        await(() -> !new File(home, "gone.mp4").exists() && !rows(activity).contains("gone.mp4"));
    }

    /** Edit replaces the stored entry alone (also when the host changes); a wrong password shows the server's reply. */
    @Test
    public void editReplacesEntryAndWrongPasswordShowsReply() throws Exception {
        // The same object is saved twice with different user names, which the later asserts show
        // as two entries on the same host.
        FtpServerInfo info = new FtpServerInfo();
        info.setHost("localhost");
        info.setUsername("joe");
        info.setPassword("pw");
        MediaDatabase.getInstance(RuntimeEnvironment.getApplication()).saveServer(info);
        info.setUsername("ann");
        MediaDatabase.getInstance(RuntimeEnvironment.getApplication()).saveServer(info);
        activity = (controller = openPage("FtpClient")).get();
        await(() -> rows(activity).contains("[FTP]localhost-joe|"));
        context(activity, "[FTP]localhost-joe", R.id.edit_server_info);
        // The address changes, the alias and user name stay, and the password is wrong.
        fill(FTP_FIELDS, "127.0.0.1", null, null, "wrong");
        assertFalse(rows(activity).contains("[FTP]localhost-joe|"));
        // the other entry on that host stays
        assertTrue(rows(activity).contains("[FTP]localhost-ann|"));
        // With limit -1, split keeps trailing pieces, so n pieces mean n - 1 matches; the edited
        // entry appears exactly once.
        assertEquals(1, rows(activity).split("\\[FTP\\]127.0.0.1-joe\\|", -1).length - 1);

        tap(activity, "[FTP]127.0.0.1-joe");
        // String.valueOf turns a missing toast into "null"; the toast must start with the server's
        // 530 reply.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("530 "));
    }

    /** With the Wi-Fi on 127.0.0.x the port-21 scan lists the server (also when a second scan starts during it), a Bonjour announcement names it (until withdrawn); a guest open (also Connect with no user name) lists the files, stored credentials are used. */
    @Test
    public void scanAndBonjourListServerGuestOpenLists() throws Exception {
        // Set before the page opens, so its first scan covers the loopback range.
        wifiOnLoopback();
        List<Throwable> thrown = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from any thread during the scans; the previous handler is put back
        // in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            activity = (controller = openPage("FtpClient")).get();
            // a second scan during the first (as after leaving, coming back and a refresh) leaves the running one alone
            Thread.sleep(500);
            ((FtpServerListFragment) page(activity)).scanForServers(new int[] { 21 });
            // Waits for the loopback server row, then gives both scans a second more to end.
            await(() -> found(activity) != null);
            Thread.sleep(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // The message lists every collected exception.
        assertTrue(thrown.toString(), thrown.isEmpty());
        // The JmDNS instance is bound to loopback, so the announcement carries the server's
        // address.
        JmDNS announcer = JmDNS.create(InetAddress.getByName("127.0.0.1"));
        try {
            // An FTP service announced on port 21, the port of the scanned server.
            announcer.registerService(ServiceInfo.create("_ftp._tcp.local.", "Bonjour FTP", 21, ""));
            // the announced server has the scanned one's address, so that row takes its name
            await(() -> "[FTP]Bonjour FTP".equals(found(activity)));
            // The negative button of the login dialog opens the server as a guest.
            tap(activity, "[FTP]Bonjour FTP");
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // The root lists the folder first, then the file.
            await(() -> rows(activity).equals("sub|gone.mp4|"));
            activity.onBackPressed();
            await(() -> rows(activity).contains("[FTP]Bonjour FTP|"));
            // Connect with no user name opens as a guest too
            tap(activity, "[FTP]Bonjour FTP");
            // Only the user name field is filled, with an empty string, and Connect is pressed.
            fill(new int[] { R.id.auto_smb_user_name_input }, "");
            await(() -> rows(activity).equals("sub|gone.mp4|"));
            activity.onBackPressed();
            // once credentials are stored for the found server, it opens with them
            ServerEntry stored = new ServerEntry();
            // An entry with the found server's address and port, carrying a user name and
            // password.
            stored.setType(ServerType.FTP_SERVER);
            stored.setAddress("127.0.0.1");
            stored.setPort("21");
            stored.setUserName("joe");
            stored.setPassword("pw");
            MediaDatabase.getInstance(activity).saveServer(stored);
            // With stored credentials the tap opens the listing without a dialog.
            tap(activity, "[FTP]Bonjour FTP");
            await(() -> rows(activity).equals("sub|gone.mp4|"));
            // Row 1 is the file, and its URL carries the stored credentials.
            assertEquals("ftp://joe:pw@127.0.0.1:21/gone.mp4",
                    ((MediaObject) ((ListFragment) page(activity)).getListAdapter().getItem(1)).getUrl());
            // The stored entry is deleted once checked, so later steps see the server without
            // credentials.
            MediaDatabase.getInstance(activity).deleteServer(stored);
            activity.onBackPressed();
        } finally {
            // Closing the announcer withdraws the announcement, and the wait after it needs the
            // row to go.
            announcer.close();
        }
        // a withdrawn announcement takes its row away
        await(() -> !rows(activity).contains("[FTP]Bonjour FTP|"));
    }
}
