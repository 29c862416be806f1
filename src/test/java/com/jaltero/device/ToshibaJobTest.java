/*
 * Drives the device page of MainActivity under Robolectric against real servers on loopback. The
 * servers are a card server started from a temporary folder, a held-back HTTP server, a one-shot
 * SSDP responder, an SMB server and a JmDNS announcer. The tests use the static helpers of
 * FtpJobTest: openPage builds the activity, tap and context act on rows by their text, rows
 * renders the list, and await runs the main looper until a condition holds. The card and the
 * activity live in instance fields that tearDown closes, so every test must assign controller
 * through openPage.
 */
package com.jaltero.device;

import static com.jaltero.ftp.FtpJobTest.await;
import static com.jaltero.ftp.FtpJobTest.context;
import static com.jaltero.ftp.FtpJobTest.openPage;
import static com.jaltero.ftp.FtpJobTest.rows;
import static com.jaltero.ftp.FtpJobTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.jaltero.ftp.FtpJobTest;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayerpro.AudioServiceController;
import com.jaltero.goodplayerpro.MainActivity;
import com.jaltero.goodplayerpro.Services;
import com.jaltero.network.MediaObject;
import com.jaltero.samba.SambaJobTest;
import com.jaltero.samba.Smbd;
import com.jaltero.util.StorageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import flashair.card.FlashAirCard;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * The Toshiba page: the FlashAir card stand-in on 127.0.0.1 (also FlashAirApi listing it), and a wireless SSD
 * found by its NetBIOS name on Debian's smbd (Smbd).
 */
@RunWith(RobolectricTestRunner.class)
public class ToshibaJobTest {
    /**
     * Gives each test a new directory, removed after it, that serves as the card's root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    FlashAirCard card;
    File root;
    /**
     * Set by every test through openPage; tearDown pauses, stops and destroys it without a null
     * check.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before the card and the activity are made, so whatever it resets is in place before
        // the page is built.
        SambaJobTest.freshSingletons();
        root = tmp.newFolder("card");
        // The card's root has a folder whose name holds a space and a file directly under the
        // root; the folder gets a clip of 10 bytes ("clip bytes" is 4 + 1 + 5 characters), which
        // the download check later counts.
        new File(root, "Trip 2024").mkdir();
        Files.write(new File(root, "Trip 2024/Harbour walk.mp4").toPath(), "clip bytes".getBytes());
        Files.write(new File(root, "song.mp3").toPath(), new byte[3]);
        // The second argument is the name the page lists for the card; the first test taps that
        // exact text.
        card = FlashAirCard.start(root, "flashair_0123456789ab");
        // The app finds the card through this property, which the first test later points at a
        // held-back server.
        System.setProperty("flashair.host", card.getHost());
    }

    @After
    public void tearDown() {
        // The activity goes first, while the card still answers, then the player service is
        // unbound and the services that openPage registered are removed.
        controller.pause().stop().destroy();
        card.stop();
        AudioServiceController.getInstance().unbind(RuntimeEnvironment.getApplication());
        Services.unregister();
    }

    @Test
    public void flashAirCardShowsOpensPlaysDownloads() throws Exception {
        activity = (controller = openPage("Toshiba")).get();
        tap(activity, "flashair_0123456789ab");
        // Rows are joined with a trailing '|', so equals means exactly the folder and the song, in
        // that order.
        await(() -> rows(activity).equals("Trip 2024|song.mp3|"));
        // names with spaces open, play and download
        tap(activity, "Trip 2024");
        // Taps inside the folder; both the folder name and the file name contain spaces.
        tap(activity, "Harbour walk.mp4");
        await(() -> AudioServiceController.getInstance().getCurrentMedia() != null);
        // The expected location has the card host followed by a double slash, and each space
        // encoded as %20.
        assertEquals("http://" + card.getHost() + "//Trip%202024/Harbour%20walk.mp4",
                AudioServiceController.getInstance().getCurrentMedia().getLocation());

        // External storage must look mounted, and its directory needs StatFs figures, for the
        // download to have a target.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        context(activity, "Harbour walk.mp4", R.id.network_download);
        final File saved = new File(StorageUtil.getDownloadDir(), "Harbour walk.mp4");
        // Waits until the file holds the 10 bytes of the clip before comparing the content.
        await(() -> saved.length() == 10);
        assertArrayEquals("clip bytes".getBytes(), Files.readAllBytes(saved.toPath()));

        // Home while a folder loads, then back: the load started again (the first one still fetching) shows it once
        CountDownLatch answer = new CountDownLatch(1);
        // Every request to this server waits until answer is counted down, so a folder load stays
        // in flight across the home and back steps.
        HttpServer slow = serve("D,clip.mp4,3,32,0,0\n".getBytes(), answer);
        // Later folder loads go to the held server instead of the card.
        System.setProperty("flashair.host", "127.0.0.1:" + slow.getAddress().getPort());
        // Back at the card's root, tapping the folder sends a request that stays held.
        activity.onBackPressed();
        tap(activity, "Trip 2024");
        // The pause lets the first request reach the server; stop, restart and resume then start a
        // second load while the first still waits.
        Thread.sleep(500);
        controller.pause().stop().restart().resume();
        Thread.sleep(500);
        // Releases both held requests; the sleep gives both answers time to arrive.
        answer.countDown();
        Thread.sleep(1000);
        await(() -> !rows(activity).contains(MediaObject.DOWNLOADING));
        slow.stop(0);
        // Both loads were answered, yet the single listed entry shows once.
        assertEquals("clip.mp4|", rows(activity));
    }

    /** An HTTP server on 127.0.0.1 answering every request with body once go is counted down. */
    static HttpServer serve(byte[] body, CountDownLatch go) throws IOException {
        // Port 0 lets the system pick a free port, which callers read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets several held requests wait on go at the same time rather than
        // queueing behind one another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", x -> {
            try {
                // An interrupt is ignored and the reply is sent anyway.
                go.await();
            } catch (InterruptedException e) {
            }
            // The body length is known, so the reply is sent with a fixed Content-Length.
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        return server;
    }

    /** The card's row changes only on the UI thread, when the scan's result is posted. */
    @Test
    public void flashAirScanChangesTheListOnTheUiThread() throws Exception {
        activity = (controller = openPage("Toshiba")).get();
        // Waits until the first scan has listed the card before it is stopped.
        await(() -> rows(activity).contains("flashair_0123456789ab|"));
        card.stop();
        ((ToshibaServerListFragment) FtpJobTest.page(activity)).refreshListView();
        // The sleep does not run the main looper, so a result posted to the UI thread cannot apply
        // yet and the row must still be there; await then runs the looper and the row goes.
        Thread.sleep(1000);
        assertTrue(rows(activity).contains("flashair_0123456789ab|"));
        await(() -> !rows(activity).contains("flashair_0123456789ab|"));
    }

    /** Edit on a listed Toshiba WSSD (a UPnP device with no stored login) asks for its login. */
    @Test
    public void wssdDeviceEditAsksForLogin() throws Exception {
        // A device description with one ContentDirectory service; its friendly name is the row the
        // test waits for.
        byte[] xml = ("<root><device><friendlyName>Toshiba WSSD 1</friendlyName><UDN>uuid:wssd</UDN><serviceList><service>"
                + "<serviceType>urn:schemas-upnp-org:service:ContentDirectory:1</serviceType><SCPDURL>/d.xml</SCPDURL>"
                + "<controlURL>/c</controlURL></service></serviceList></device></root>").getBytes();
        // A latch of zero lets the description server answer at once.
        HttpServer description = serve(xml, new CountDownLatch(0));
        // Bound to a free loopback port, this socket plays the SSDP responder for the app's
        // search.
        DatagramSocket ssdp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // Answers exactly one search datagram, sending back to its sender a reply whose LOCATION
        // is the description URL.
        new Thread(() -> {
            byte[] reply = ("HTTP/1.1 200 OK\r\nLOCATION: http://127.0.0.1:" + description.getAddress().getPort()
                    + "/d.xml\r\n\r\n").getBytes();
            try {
                DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                ssdp.receive(p);
                ssdp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (Exception closed) {
            }
        }).start();
        // Sends the app's search to the responder rather than to port 1900.
        System.setProperty("upnp.search.address", "127.0.0.1:" + ssdp.getLocalPort());
        try {
            activity = (controller = openPage("Toshiba")).get();
            await(() -> rows(activity).contains("Toshiba WSSD 1|"));
            FtpJobTest.context(activity, "Toshiba WSSD 1", R.id.edit_server_info);
            // An edit on an entry with no stored login has to open a dialog asking for one.
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            // Puts the search address back on loopback port 1900; closing the socket ends a
            // receive that never got a packet, and the thread ignores that exception.
            System.setProperty("upnp.search.address", "127.0.0.1:1900");
            ssdp.close();
            description.stop(0);
        }
    }

    /** A second scan during the first (a refresh after a pause) leaves the running one alone. */
    @Test
    public void secondScanLeavesTheRunningOne() throws Exception {
        // Collects exceptions thrown on any thread during the scans; the previous default handler
        // is saved so it can be put back in finally.
        List<Throwable> thrown = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        // a host on 445 with no NetBIOS name: the first scan waits for its name queries
        try (ServerSocket host = new ServerSocket(445, 50, InetAddress.getByName("127.0.0.1"))) {
            // Makes the page's own scan cover loopback addresses, where the bound port-445 socket
            // waits.
            FtpJobTest.wifiOnLoopback();
            activity = (controller = openPage("Toshiba")).get();
            // Gives the page's own scan time to start, so the second scan overlaps it.
            Thread.sleep(500);
            ((ToshibaServerListFragment) FtpJobTest.page(activity)).scanSubnet(new int[] { 445 });
            // Gives both scans time to run while the port-445 socket still accepts connections.
            Thread.sleep(3000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // The message lists every collected exception, so a failure shows what was thrown.
        assertTrue(thrown.toString(), thrown.isEmpty());
    }

    /** With the Wi-Fi on 127.0.0.x an SMB host named WIRELESSSSD* shows, Bonjour renames it; it opens with the login typed, then stored. */
    @Test
    public void wirelessSsdShowsAndOpensWithStoredLogin() throws Exception {
        // An SMB server over the card folder, with a NetBIOS name and one login.
        Smbd smbd = new Smbd(root, "WIRELESSSSD1", "bin", "pw");
        try {
            FtpJobTest.wifiOnLoopback();
            activity = (controller = openPage("Toshiba")).get();
            // The row title keeps the trailing spaces of the NetBIOS name, so the match includes
            // them.
            await(() -> rows(activity).contains("[SMB]WIRELESSSSD1    |"));
            JmDNS announcer = JmDNS.create(InetAddress.getByName("127.0.0.1"));
            try {
                // a Bonjour name for the same address renames the row
                announcer.registerService(ServiceInfo.create("_smb._tcp.local.", "TSB-WADP-1A2B SSD", 445, ""));
                await(() -> rows(activity).contains("[SMB]TSB-WADP-1A2B SSD|"));
                tap(activity, "[SMB]TSB-WADP-1A2B SSD");
                // an empty login opens without one and is not stored: the next tap asks again
                FtpJobTest.fill(new int[] { R.id.auto_smb_user_name_input, R.id.auto_smb_password_input }, "", "");
                // Waits until the list is no longer only the loading row.
                await(() -> !rows(activity).equals(MediaObject.DOWNLOADING + "|"));
                activity.onBackPressed();
                tap(activity, "[SMB]TSB-WADP-1A2B SSD");
                // The empty login was not stored, so this tap asks again.
                assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
                FtpJobTest.fill(new int[] { R.id.auto_smb_user_name_input, R.id.auto_smb_password_input }, "bin", "pw");
                // With the right login the share list shows one share.
                await(() -> rows(activity).equals("share|"));
                activity.onBackPressed();
                tap(activity, "[SMB]TSB-WADP-1A2B SSD");
                // No dialog is filled on this tap: the stored login opens the share.
                await(() -> rows(activity).equals("share|"));
            } finally {
                // The announcer is closed before the SMB server is stopped.
                announcer.close();
            }
        } finally {
            smbd.stop();
        }
    }
}
