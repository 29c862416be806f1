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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import flashair.card.FlashAirCard;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * The Toshiba page: the FlashAir card stand-in on 127.0.0.1 (also FlashAirApi listing it), and a wireless SSD
 * found by its NetBIOS name on Debian's smbd (Smbd).
 */
@RunWith(RobolectricTestRunner.class)
public class ToshibaJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    FlashAirCard card;
    File root;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        SambaJobTest.freshSingletons();
        root = tmp.newFolder("card");
        new File(root, "Trip 2024").mkdir();
        Files.write(new File(root, "Trip 2024/Harbour walk.mp4").toPath(), "clip bytes".getBytes());
        Files.write(new File(root, "song.mp3").toPath(), new byte[3]);
        card = FlashAirCard.start(root, "flashair_0123456789ab");
        System.setProperty("flashair.host", card.getHost());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        card.stop();
        AudioServiceController.getInstance().unbind(RuntimeEnvironment.getApplication());
        Services.unregister();
    }

    @Test
    public void flashAirCardShowsOpensPlaysDownloads() throws Exception {
        activity = (controller = openPage("Toshiba")).get();
        tap(activity, "flashair_0123456789ab");
        await(() -> rows(activity).equals("Trip 2024|song.mp3|"));
        // names with spaces open, play and download
        tap(activity, "Trip 2024");
        tap(activity, "Harbour walk.mp4");
        await(() -> AudioServiceController.getInstance().getCurrentMedia() != null);
        assertEquals("http://" + card.getHost() + "//Trip%202024/Harbour%20walk.mp4",
                AudioServiceController.getInstance().getCurrentMedia().getLocation());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        context(activity, "Harbour walk.mp4", R.id.network_download);
        final File saved = new File(StorageUtil.getDownloadDir(), "Harbour walk.mp4");
        await(() -> saved.length() == 10);
        assertArrayEquals("clip bytes".getBytes(), Files.readAllBytes(saved.toPath()));
    }

    /** The card's row changes only on the UI thread, when the scan's result is posted. */
    @Test
    public void flashAirScanChangesTheListOnTheUiThread() throws Exception {
        activity = (controller = openPage("Toshiba")).get();
        await(() -> rows(activity).contains("flashair_0123456789ab|"));
        card.stop();
        ((ToshibaServerListFragment) FtpJobTest.page(activity)).refreshListView();
        Thread.sleep(1000);
        assertTrue(rows(activity).contains("flashair_0123456789ab|"));
        await(() -> !rows(activity).contains("flashair_0123456789ab|"));
    }

    /** With the Wi-Fi on 127.0.0.x an SMB host named WIRELESSSSD* shows, Bonjour renames it; it opens with the login typed, then stored. */
    @Test
    public void wirelessSsdShowsAndOpensWithStoredLogin() throws Exception {
        Smbd smbd = new Smbd(root, "WIRELESSSSD1", "bin", "pw");
        try {
            FtpJobTest.wifiOnLoopback();
            activity = (controller = openPage("Toshiba")).get();
            await(() -> rows(activity).contains("[SMB]WIRELESSSSD1    |"));
            JmDNS announcer = JmDNS.create(InetAddress.getByName("127.0.0.1"));
            try {
                // a Bonjour name for the same address renames the row
                announcer.registerService(ServiceInfo.create("_smb._tcp.local.", "TSB-WADP-1A2B SSD", 445, ""));
                await(() -> rows(activity).contains("[SMB]TSB-WADP-1A2B SSD|"));
                tap(activity, "[SMB]TSB-WADP-1A2B SSD");
                FtpJobTest.fill(new int[] { R.id.auto_smb_user_name_input, R.id.auto_smb_password_input }, "bin", "pw");
                await(() -> rows(activity).equals("share|"));
                activity.onBackPressed();
                tap(activity, "[SMB]TSB-WADP-1A2B SSD");
                await(() -> rows(activity).equals("share|"));
            } finally {
                announcer.close();
            }
        } finally {
            smbd.stop();
        }
    }
}
