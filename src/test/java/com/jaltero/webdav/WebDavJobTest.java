/*
 * Tests the WebDAV page against an rclone serve webdav process, started per test on a port from
 * freePort over the temporary folder with user u and password p. addAndOpen opens the page, adds
 * the server through its dialog, checks that the new last row names the URL and clicks it; each
 * test then waits for the rows it expects. freePort and rclone are public static so other job
 * tests can start the same server, and tearDown stops the process after releasing the audio
 * service and Services registration.
 */
package com.jaltero.webdav;

import static com.jaltero.ftp.FtpJobTest.await;
import static com.jaltero.ftp.FtpJobTest.context;
import static com.jaltero.ftp.FtpJobTest.fill;
import static com.jaltero.ftp.FtpJobTest.openPage;
import static com.jaltero.ftp.FtpJobTest.page;
import static com.jaltero.ftp.FtpJobTest.rows;
import static com.jaltero.ftp.FtpJobTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;

import com.jaltero.goodplayer.R;
import com.jaltero.goodplayerpro.AudioServiceController;
import com.jaltero.goodplayerpro.MainActivity;
import com.jaltero.goodplayerpro.Services;
import com.jaltero.util.MediaUtil;
import com.jaltero.util.StorageUtil;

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

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** WebDAV against rclone serve webdav on 127.0.0.1 (user u, password p). */
@RunWith(RobolectricTestRunner.class)
public class WebDavJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Process rclone;
    int port;
    MainActivity activity;

    /**
     * extra goes straight onto rclone's command line; selfSignedHttps uses it for the certificate
     * and key.
     */
    void startServer(String... extra) throws Exception {
        port = freePort();
        rclone = rclone(tmp.getRoot(), port, tmp.newFile("log"), extra);
    }

    public static int freePort() throws Exception {
        // The system picks the port; try-with-resources closes the socket on return, freeing the
        // port for rclone to bind.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return free.getLocalPort();
        }
    }

    /** rclone serving dir on 127.0.0.1:port (user u, password p), once it takes connections. */
    public static Process rclone(File dir, int port, File log, String... extra) throws Exception {
        // rclone serves dir itself, so a subfolder named dav appears as /dav in URLs.
        List<String> cmd = new ArrayList<String>(Arrays.asList("rclone", "serve",
                "webdav", dir.getPath(), "--addr", "127.0.0.1:" + port, "--user", "u", "--pass", "p"));
        cmd.addAll(Arrays.asList(extra));
        // Output and errors go to the log file, so rclone never blocks on a full pipe.
        Process rclone = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        // Polls until a connection succeeds; the try closes each test socket.
        await(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return rclone;
    }

    @After
    public void tearDown() throws Exception {
        AudioServiceController.getInstance().unbind(RuntimeEnvironment.getApplication());
        Services.unregister();
        rclone.destroy();
        rclone.waitFor();
    }

    /** Opens the WebDAV page, adds the server through the dialog and opens it. */
    void addAndOpen(String url, String password) throws Exception {
        activity = openPage("WebDavClient").get();
        WebDavServerListFragment servers = (WebDavServerListFragment) page(activity);
        servers.getView().findViewById(R.id.add_shared_server).performClick();
        fill(new int[] { R.id.server_address_input, R.id.user_name_input, R.id.password_input }, url, "u", password);
        // The new server is the last row of the list.
        int row = servers.getListAdapter().getCount() - 1;
        assertTrue(servers.getListAdapter().getItem(row).toString().contains(url));
        servers.getListView().performItemClick(null, row, row);
    }

    /** The job: a server with a path in its URL lists that folder's entries, opens a sub-folder, plays, downloads, deletes. */
    @Test
    public void browsePlayDownloadDelete() throws Exception {
        // The share holds dav/a.mp4, dav/gone.mkv and dav/sub/b.mp4, served under /dav.
        File dav = tmp.newFolder("dav"), sub = tmp.newFolder("dav", "sub");
        byte[] movie = new byte[70000];
        new Random(1).nextBytes(movie);
        Files.write(new File(dav, "a.mp4").toPath(), movie);
        Files.write(new File(dav, "gone.mkv").toPath(), new byte[10]);
        Files.write(new File(sub, "b.mp4").toPath(), new byte[10]);
        startServer();
        addAndOpen("127.0.0.1:" + port + "/dav", "p");
        // The folder row comes before the two files.
        await(() -> rows(activity).equals("sub|a.mp4|gone.mkv|"));

        // play: the engine reaches the file with the URL's credentials
        tap(activity, "a.mp4");
        // The user name and password travel inside the URL handed to the engine.
        assertEquals("http://u:p@127.0.0.1:" + port + "/dav/a.mp4",
                AudioServiceController.getInstance().getCurrentMedia().getLocation());
        await(() -> AudioServiceController.getInstance().isPlaying());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(StorageUtil.getExternalStorageDir(), 1000, 1000, 1000);
        File saved = new File(StorageUtil.getDownloadDir(), "a.mp4");
        context(activity, "a.mp4", R.id.network_download);
        await(() -> saved.length() == movie.length);
        assertArrayEquals(movie, Files.readAllBytes(saved.toPath()));

        context(activity, "gone.mkv", R.id.network_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits on both the server's disk and the list, so the delete went through rclone.
        await(() -> !new File(dav, "gone.mkv").exists() && rows(activity).equals("sub|a.mp4|"));

        tap(activity, "sub");
        await(() -> rows(activity).equals("b.mp4|"));

        // an absolute href or redirect keeps its host, port and query; only the path is encoded
        assertEquals("http://127.0.0.1:" + port + "/dav/c%20d.mp4?x=1",
                MediaUtil.encodeUrlPath("http://127.0.0.1:" + port + "/dav/c d.mp4?x=1"));
    }

    /** A wrong password lists nothing: the list shows the code's "No media file" row. */
    @Test
    public void wrongPassword() throws Exception {
        tmp.newFolder("dav", "sub");
        startServer();
        addAndOpen("http://127.0.0.1:" + port + "/dav", "wrong");
        // The expected row is the app's no_media_file string, read from resources so the test
        // follows the app's text.
        await(() -> rows(activity).equals(activity.getString(R.string.no_media_file) + "|"));
    }

    /** A self-signed HTTPS server lists through EasySSLProtocolSocketFactory. */
    @Test
    public void selfSignedHttps() throws Exception {
        tmp.newFolder("dav", "sub");
        File key = new File(tmp.getRoot(), "k.pem"), cert = new File(tmp.getRoot(), "c.pem");
        // openssl must exit with 0 after writing a one-day self-signed RSA key and certificate for
        // CN test.
        assertEquals(0, new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj",
                "/CN=test", "-days", "1", "-keyout", key.getPath(), "-out", cert.getPath()).start().waitFor());
        // With --cert and --key rclone serves HTTPS on the same port and credentials.
        startServer("--cert", cert.getPath(), "--key", key.getPath());
        addAndOpen("https://127.0.0.1:" + port + "/dav", "p");
        await(() -> rows(activity).equals("sub|"));
    }
}
