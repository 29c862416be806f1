package com.jaltero.samba;

import static com.jaltero.ftp.FtpJobTest.await;
import static com.jaltero.ftp.FtpJobTest.context;
import static com.jaltero.ftp.FtpJobTest.fill;
import static com.jaltero.ftp.FtpJobTest.openPage;
import static com.jaltero.ftp.FtpJobTest.page;
import static com.jaltero.ftp.FtpJobTest.rows;
import static com.jaltero.ftp.FtpJobTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jaltero.ftp.FtpJobTest;
import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayerpro.AudioServiceController;
import com.jaltero.goodplayerpro.MainActivity;
import com.jaltero.goodplayerpro.Services;
import com.jaltero.network.download.DownloadManager;
import com.jaltero.util.StorageUtil;

import org.videolan.libvlc.EventHandler;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * The Samba page against Debian's smbd on 127.0.0.1 (Smbd); also LibSamba listing and reading a share of it.
 */
@RunWith(RobolectricTestRunner.class)
public class SambaJobTest {
    /**
     * Holds the shared folder; JUnit deletes it after each test, so every test starts with the
     * same share contents.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Smbd smbd;
    File share;
    /**
     * Filled from a seeded Random in setUp, so the downloaded copy can be compared byte for byte
     * with a known array.
     */
    byte[] clip = new byte[600000];
    /**
     * Set by each test from openPage; tearDown calls pause on it, so a test has to assign it
     * before anything else can fail.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** Robolectric gives each test new app data but keeps static fields: drops the singletons over that data. */
    public static void freshSingletons() throws Exception {
        // getDeclaredField throws NoSuchFieldException if either class has no field named exactly
        // instance, which fails setUp; setAccessible lets the field be written whatever its
        // modifiers, and a static field takes null as the target object.
        for (Class<?> type : new Class<?>[] { MediaDatabase.class, DownloadManager.class }) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Runs before any app code in this test, so nothing created here can reach objects built
        // over the previous test's data.
        freshSingletons();
        share = tmp.newFolder("share");
        // The share holds an empty folder, a folder whose name has a space, and a small file; the
        // test deletes the first and last and browses into "my clips", whose space shows up as +
        // in the played URL.
        new File(share, "empty").mkdir();
        new File(share, "my clips").mkdir();
        Files.write(new File(share, "gone.mp3").toPath(), new byte[10]);
        // Seed 6 makes the 600000 bytes the same on every run.
        new java.util.Random(6).nextBytes(clip);
        Files.write(new File(share, "my clips/clip one.mp4").toPath(), clip);
        // The constructor returns once port 445 accepts a connection, after at most 100 tries 100
        // ms apart; J6SAMBA is the NetBIOS name the scan test expects, daemon/pw the one login.
        smbd = new Smbd(share, "J6SAMBA", "daemon", "pw");
    }

    @After
    public void tearDown() throws Exception {
        // The activity goes down before the server, so the page cannot still be reaching smbd
        // while it is being stopped.
        controller.pause().stop().destroy();
        smbd.stop();
        // Static state survives between Robolectric tests, so the audio service binding and the
        // Services registration are undone here for the next test.
        AudioServiceController.getInstance().unbind(RuntimeEnvironment.getApplication());
        Services.unregister();
    }

    /**
     * Clicks the add button inside the current page's view, then fill puts fields, in order, into
     * address, alias, user name and password.
     */
    static void addServer(MainActivity activity, String... fields) {
        page(activity).getView().findViewById(R.id.add_shared_server).performClick();
        fill(new int[] { R.id.samba_server_address_input, R.id.samba_server_alias_input, R.id.samba_user_name_input,
                R.id.samba_password_input }, fields);
    }

    @Test
    public void addOpenBrowseDeletePlayDownload() throws Exception {
        activity = (controller = openPage("SambaClientId")).get();
        addServer(activity, "127.0.0.1", "Home NAS", "daemon", "pw");
        // The row label is "[SMB]", the alias, "-" and the user name.
        tap(activity, "[SMB]Home NAS-daemon");
        tap(activity, "share");
        await(() -> rows(activity).equals("empty|my clips|gone.mp3|"));
        context(activity, "gone.mp3", R.id.network_delete);
        // The delete asks for confirmation; only the positive button goes on with it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits on both the list and the disk, so the delete must have reached the server and not
        // only the screen.
        await(() -> rows(activity).equals("empty|my clips|") && !new File(share, "gone.mp3").exists());
        context(activity, "empty", R.id.network_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> rows(activity).equals("my clips|") && !new File(share, "empty").exists());

        tap(activity, "my clips");
        final ArrayList<Integer> events = new ArrayList<Integer>();
        // Runs on the main looper and keeps each message's "event" int; it is added before the tap
        // so no event from the start of playback is missed.
        Handler engine = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.getData().getInt("event"));
            }
        };
        EventHandler.getInstance().addHandler(engine);
        tap(activity, "clip one.mp4");
        await(() -> AudioServiceController.getInstance().getCurrentMedia() != null);
        // The location carries the user name and password, and each space in the path is encoded
        // as +.
        assertEquals("smb://daemon:pw@127.0.0.1/share/my+clips/clip+one.mp4",
                AudioServiceController.getInstance().getCurrentMedia().getLocation());
        // the engine opens the file over SMB and plays it: Playing (260), no EncounteredError (266)
        await(() -> events.contains(260));
        // Removed before the assertion, so the shared EventHandler does not keep feeding this list
        // after the test.
        EventHandler.getInstance().removeHandler(engine);
        assertFalse(events.contains(266));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The download needs mounted external storage with space; registerStats takes the path and
        // block, free and available counts.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        context(activity, "clip one.mp4", R.id.network_download);
        final File saved = new File(StorageUtil.getDownloadDir(), "clip one.mp4");
        // Waiting on the length alone could pass on equal-sized wrong data, so the contents are
        // compared next.
        await(() -> saved.length() == clip.length);
        assertArrayEquals(clip, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void wrongPasswordShowsMessage() throws Exception {
        activity = (controller = openPage("SambaClientId")).get();
        // The alias is empty, so the row label below falls back to the address.
        addServer(activity, "127.0.0.1", "", "daemon", "wrong");
        tap(activity, "[SMB]127.0.0.1-daemon");
        await(() -> "Can't connect this SMB server".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** With the Wi-Fi on 127.0.0.x the scan lists the server by its NetBIOS name, Bonjour renames it; it opens with a login. */
    @Test
    public void scanListsServerThatOpensWithLogin() throws Exception {
        FtpJobTest.wifiOnLoopback();
        activity = (controller = openPage("SambaClientId")).get();
        // Smbd's answerer pads the name to 15 characters plus one space: J6SAMBA is 7 characters,
        // so the row shows it followed by 9 spaces.
        await(() -> rows(activity).equals("[SMB]J6SAMBA         |"));
        JmDNS announcer = JmDNS.create(InetAddress.getByName("127.0.0.1"));
        try {
            // the announced server has the scanned one's address, so that row takes its name
            announcer.registerService(ServiceInfo.create("_smb._tcp.local.", "Bonjour NAS", 445, ""));
            // The row is renamed, not added: the list still holds a single server.
            await(() -> rows(activity).equals("[SMB]Bonjour NAS|"));
            tap(activity, "[SMB]Bonjour NAS");
            // as guest the share browser opens (this server refuses guests), Back returns to the list
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            await(() -> page(activity) instanceof SambaBrowseFragment
                    && "Can't connect this SMB server".equals(ShadowToast.getTextOfLatestToast()));
            // Pops the share browser so the next tap finds the server list again.
            activity.getSupportFragmentManager().popBackStackImmediate();
            tap(activity, "[SMB]Bonjour NAS");
            // The login dialog for a scanned server uses its own auto_smb input ids, not the ones
            // addServer fills.
            fill(new int[] { R.id.auto_smb_user_name_input, R.id.auto_smb_password_input }, "daemon", "pw");
            // With daemon/pw the server lists its one share, named share.
            await(() -> rows(activity).equals("share|"));
        } finally {
            // Closed in finally so the Bonjour announcement ends even when an await fails.
            announcer.close();
        }
    }
}
