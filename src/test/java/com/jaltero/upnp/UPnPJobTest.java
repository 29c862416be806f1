package com.jaltero.upnp;

import static com.jaltero.ftp.FtpJobTest.await;
import static com.jaltero.ftp.FtpJobTest.context;
import static com.jaltero.ftp.FtpJobTest.openPage;
import static com.jaltero.ftp.FtpJobTest.page;
import static com.jaltero.ftp.FtpJobTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.jaltero.android.ui.RoundedBitmapDrawable;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayerpro.AudioServiceController;
import com.jaltero.goodplayerpro.MainActivity;
import com.jaltero.goodplayerpro.Services;
import com.jaltero.util.StorageUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

/**
 * UPnP against Debian's minidlna on 127.0.0.1:8200 serving a folder with one WAV file. minidlna answers SSDP only on
 * the multicast group, so a small answerer on 127.0.0.1 (upnp.search.address) replies with its description URL.
 */
@RunWith(RobolectricTestRunner.class)
public class UPnPJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Each of these three is created in the test and shut down in tearDown.
     */
    Process minidlna;
    DatagramSocket ssdp;
    HttpServer plain;
    MainActivity activity;

    @After
    public void tearDown() throws Exception {
        AudioServiceController.getInstance().unbind(RuntimeEnvironment.getApplication());
        Services.unregister();
        minidlna.destroy();
        minidlna.waitFor();
        ssdp.close();
        plain.stop(0);
        // System properties outlive the test, so the search address is put back for whatever runs
        // next.
        System.setProperty("upnp.search.address", "127.0.0.1:1900");
    }

    /** Waits for the control point's search to end. */
    static void searched() throws Exception {
        // Polls every live thread's name; the wait ends only once no thread named SSDP search
        // remains.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("SSDP search")));
    }

    @Test
    public void findBrowsePlayDownloadRefresh() throws Exception {
        // A 44-byte header plus 24000 zero samples; the header says PCM, one channel, 8000 Hz,
        // 8000 bytes per second, 1-byte blocks, 8 bits, so the clip lasts 3 s, and the RIFF size
        // 36 + 24000 equals the total 24044 minus 8.
        ByteBuffer wav = ByteBuffer.allocate(44 + 24000).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 24000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(24000);
        // newFolder creates media/Movies, the folder later tapped in the browser.
        Files.write(new File(tmp.newFolder("media", "Movies"), "tone.wav").toPath(), wav.array());
        // Port 0 lets the system choose a free loopback port, which is handed to the app through
        // the system property below.
        ssdp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        File log = tmp.newFolder("db");
        File conf = tmp.newFile("conf");
        // minidlna scans tmp/media on the loopback interface at port 8200, keeping its database
        // and log under db.
        Files.write(conf.toPath(), ("media_dir=" + tmp.getRoot() + "/media\ndb_dir=" + log + "\nlog_dir=" + log
                + "\nnetwork_interface=lo\nport=8200\nfriendly_name=Test media\ninotify=no\n").getBytes());
        minidlna = new ProcessBuilder("minidlnad", "-S", "-f", conf.getPath(), "-P", log + "/pid").start();
        File logFile = new File(log, "minidlna.log");
        // Polls minidlna's log until it contains the word finished, before any search can reach
        // the server.
        await(() -> logFile.exists() && new String(Files.readAllBytes(logFile.toPath())).contains("finished"));

        // twelve more servers without icons, answered after minidlna: the list scrolls
        plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The request path fills both the UDN and the friendly name, so /3 becomes uuid:/3 and
        // Plain/3, making each of the twelve paths a distinct device with a ContentDirectory
        // service and no icon list.
        plain.createContext("/", x -> {
            byte[] xml = ("<root><device><UDN>uuid:" + x.getRequestURI() + "</UDN><friendlyName>Plain" + x.getRequestURI()
                    + "</friendlyName><serviceList><service><serviceType>urn:schemas-upnp-org:service:ContentDirectory:1"
                    + "</serviceType><SCPDURL>/s</SCPDURL><controlURL>/c</controlURL></service></serviceList></device></root>").getBytes();
            x.sendResponseHeaders(200, xml.length);
            x.getResponseBody().write(xml);
            x.close();
        });
        plain.start();
        // Set only after both servers are up, so the app's first search reaches a ready answerer.
        System.setProperty("upnp.search.address", "127.0.0.1:" + ssdp.getLocalPort());
        new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                    ssdp.receive(p);
                    // For every search packet, reply 0 points at minidlna's rootDesc.xml and
                    // replies 1 to 12 at paths /1 to /12 on the plain server, minidlna first.
                    for (int i = 0; i <= 12; i++) {
                        byte[] reply = ("HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\nLOCATION: " + (i == 0 ? "http://127.0.0.1:8200/rootDesc.xml"
                                : "http://127.0.0.1:" + plain.getAddress().getPort() + "/" + i) + "\r\n\r\n").getBytes();
                        ssdp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                    }
                }
            } catch (Exception closed) {
            }
        }).start();

        activity = openPage("UPnPClient").get();
        // 13 rows: minidlna plus the twelve plain devices.
        await(() -> page(activity) instanceof UPnPDeviceListFragment
                && ((UPnPDeviceListFragment) page(activity)).getListAdapter().getCount() == 13);
        UPnPDeviceListFragment devices = (UPnPDeviceListFragment) page(activity);
        // Row 0 is minidlna, named by friendly_name in its config.
        assertEquals("Test media", devices.getListAdapter().getItem(0).toString());
        // minidlna's row shows its icon; scrolled off, its row view is reused for servers without icons, which show none
        ListView list = devices.getListView();
        await(() -> list.getChildAt(0).findViewById(R.id.list_file_thumbnail).getBackground() instanceof RoundedBitmapDrawable);
        list.scrollListBy(list.getHeight() / 2);
        // Lets the main looper run the layout and image work triggered by the scroll before the
        // rows are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        for (int i = 0; i < list.getChildCount(); i++)
            assertNull(list.getChildAt(i).findViewById(R.id.list_file_thumbnail).getBackground());

        // A null view with position and id 0 opens minidlna's device.
        devices.getListView().performItemClick(null, 0, 0);
        tap(activity, "Browse Folders");
        tap(activity, "Movies");
        tap(activity, "tone.wav");
        String url = AudioServiceController.getInstance().getCurrentMedia().getLocation();
        // minidlna names the item by a numeric id under MediaItems.
        assertTrue(url, url.matches("http://127.0.0.1:8200/MediaItems/\\d+\\.wav"));
        await(() -> AudioServiceController.getInstance().isPlaying());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(StorageUtil.getExternalStorageDir(), 1000, 1000, 1000);
        File saved = new File(StorageUtil.getDownloadDir(), "tone.wav");
        context(activity, "tone.wav", R.id.network_download);
        // wav.capacity() is 24044, the whole file.
        await(() -> saved.length() == wav.capacity());
        assertArrayEquals(wav.array(), Files.readAllBytes(saved.toPath()));

        // minidlna has no DestroyObject: not supported, even after an earlier delete succeeded
        UPnPFileListFragment.destroyResult = 0;
        context(activity, "tone.wav", R.id.network_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> activity.getString(R.string.not_supported_action).equals(ShadowToast.getTextOfLatestToast()));
        // The delete failed, so the one file is still listed.
        assertEquals(1, ((UPnPFileListFragment) page(activity)).getListAdapter().getCount());

        // Pops the whole back stack, back to the devices fragment held since the start.
        activity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // An ActionMenuItem carrying the refresh id drives the menu handler directly.
        activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.ml_menu_refresh, 0, 0, ""));
        searched();
        assertEquals(13, devices.getListAdapter().getCount());

        minidlna.destroy();
        minidlna.waitFor();
        activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.ml_menu_refresh, 0, 0, ""));
        searched();
        // minidlna's LOCATION is still sent but its description cannot be fetched, so only the
        // twelve plain devices remain.
        assertEquals(12, devices.getListAdapter().getCount());
    }
}
