package com.jaltero.upnp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayerpro.AudioServiceController;
import com.jaltero.goodplayerpro.MainActivity;
import com.jaltero.goodplayerpro.Services;
import com.jaltero.network.MediaObject;
import com.jaltero.network.SharedServerFileListFragment;
import com.jaltero.util.StorageUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * UPnP against Debian's minidlna on 127.0.0.1:8200 serving a folder with one WAV file. minidlna answers SSDP only on
 * the multicast group, so a small answerer on 127.0.0.1 (upnp.search.address) replies with its description URL.
 */
@RunWith(RobolectricTestRunner.class)
public class UPnPJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Process minidlna;
    DatagramSocket ssdp;
    MainActivity activity;
    Fragment opened;

    @After
    public void tearDown() throws Exception {
        AudioServiceController.getInstance().unbind(RuntimeEnvironment.getApplication());
        Services.unregister();
        minidlna.destroy();
        minidlna.waitFor();
        ssdp.close();
        System.setProperty("upnp.search.address", "127.0.0.1:1900");
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    /** Waits for the control point's search to end. */
    static void searched() throws Exception {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("SSDP search")));
    }

    Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
    }

    /** Waits for the file list to load, then taps the row with this title. */
    void open(String title) throws Exception {
        waitFor(() -> page() instanceof UPnPFileListFragment && page() != opened
                && !((MediaObject) ((UPnPFileListFragment) page()).getListAdapter().getItem(0)).getTitle().equals(MediaObject.DOWNLOADING));
        ListAdapter rows = ((UPnPFileListFragment) page()).getListAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (((MediaObject) rows.getItem(i)).getTitle().equals(title)) {
                opened = page();
                ((UPnPFileListFragment) page()).getListView().performItemClick(null, i, i);
                return;
            }
        throw new AssertionError(title + " not listed");
    }

    void context(int id) {
        ((SharedServerFileListFragment) page()).onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
    }

    @Test
    public void findBrowsePlayDownloadRefresh() throws Exception {
        ByteBuffer wav = ByteBuffer.allocate(44 + 24000).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 24000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(24000);
        Files.write(new File(tmp.newFolder("media", "Movies"), "tone.wav").toPath(), wav.array());
        ssdp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        File log = tmp.newFolder("db");
        File conf = tmp.newFile("conf");
        Files.write(conf.toPath(), ("media_dir=" + tmp.getRoot() + "/media\ndb_dir=" + log + "\nlog_dir=" + log
                + "\nnetwork_interface=lo\nport=8200\nfriendly_name=Test media\ninotify=no\n").getBytes());
        minidlna = new ProcessBuilder("minidlnad", "-S", "-f", conf.getPath(), "-P", log + "/pid").start();
        File logFile = new File(log, "minidlna.log");
        waitFor(() -> logFile.exists() && new String(Files.readAllBytes(logFile.toPath())).contains("finished"));

        System.setProperty("upnp.search.address", "127.0.0.1:" + ssdp.getLocalPort());
        new Thread(() -> {
            byte[] reply = ("HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\nLOCATION: http://127.0.0.1:8200/rootDesc.xml\r\n\r\n").getBytes();
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                    ssdp.receive(p);
                    ssdp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (Exception closed) {
            }
        }).start();

        Services.register();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, 2, 2);
        waitFor(() -> page() instanceof UPnPDeviceListFragment && ((UPnPDeviceListFragment) page()).getListAdapter().getCount() == 1);
        UPnPDeviceListFragment devices = (UPnPDeviceListFragment) page();
        assertEquals("Test media", devices.getListAdapter().getItem(0).toString());

        devices.getListView().performItemClick(null, 0, 0);
        open("Browse Folders");
        open("Movies");
        open("tone.wav");
        String url = AudioServiceController.getInstance().getCurrentMedia().getLocation();
        assertTrue(url, url.matches("http://127.0.0.1:8200/MediaItems/\\d+\\.wav"));
        waitFor(() -> AudioServiceController.getInstance().isPlaying());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(StorageUtil.getExternalStorageDir(), 1000, 1000, 1000);
        File saved = new File(StorageUtil.getDownloadDir(), "tone.wav");
        context(R.id.network_download);
        waitFor(() -> saved.length() == wav.capacity());
        assertArrayEquals(wav.array(), Files.readAllBytes(saved.toPath()));

        // minidlna has no DestroyObject: not supported, even after an earlier delete succeeded
        UPnPFileListFragment.destroyResult = 0;
        context(R.id.network_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getString(R.string.not_supported_action).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ((UPnPFileListFragment) page()).getListAdapter().getCount());

        activity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.ml_menu_refresh, 0, 0, ""));
        searched();
        assertEquals(1, devices.getListAdapter().getCount());

        minidlna.destroy();
        minidlna.waitFor();
        activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.ml_menu_refresh, 0, 0, ""));
        searched();
        assertEquals(0, devices.getListAdapter().getCount());
    }
}
