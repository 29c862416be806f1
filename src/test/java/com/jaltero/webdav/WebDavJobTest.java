package com.jaltero.webdav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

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

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

/** WebDAV against rclone serve webdav on 127.0.0.1 (user u, password p). */
@RunWith(RobolectricTestRunner.class)
public class WebDavJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Process rclone;
    int port;
    MainActivity activity;

    void startServer(String... extra) throws Exception {
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        port = free.getLocalPort();
        free.close();
        List<String> cmd = new ArrayList<String>(Arrays.asList("rclone", "serve",
                "webdav", tmp.getRoot().getPath(), "--addr", "127.0.0.1:" + port, "--user", "u", "--pass", "p"));
        cmd.addAll(Arrays.asList(extra));
        rclone = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(tmp.newFile("log")).start();
        waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        AudioServiceController.getInstance().unbind(RuntimeEnvironment.getApplication());
        Services.unregister();
        rclone.destroy();
        rclone.waitFor();
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    SharedServerFileListFragment page() {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        return f instanceof SharedServerFileListFragment ? (SharedServerFileListFragment) f : null;
    }

    String rows() throws Exception {
        waitFor(() -> page() != null && !((MediaObject) page().getListAdapter().getItem(0))
                .getTitle().equals(MediaObject.DOWNLOADING));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < page().getListAdapter().getCount(); i++)
            sb.append(((MediaObject) page().getListAdapter().getItem(i)).getTitle()).append(' ');
        return sb.toString().trim();
    }

    /** Opens the WebDAV page, adds the server through the dialog and opens it. */
    void addAndOpen(String url, String password) throws Exception {
        Services.register();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sidebar = (ListView) activity.findViewById(android.R.id.list);
        sidebar.performItemClick(null, 4, 4);
        ShadowLooper.idleMainLooper();
        WebDavServerListFragment servers = (WebDavServerListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_placeholder);
        servers.getView().findViewById(R.id.add_shared_server).performClick();
        AlertDialog dialog = (AlertDialog) servers.dialog;
        ((EditText) dialog.findViewById(R.id.server_address_input)).setText(url);
        ((EditText) dialog.findViewById(R.id.user_name_input)).setText("u");
        ((EditText) dialog.findViewById(R.id.password_input)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        int row = servers.getListAdapter().getCount() - 1;
        assertTrue(servers.getListAdapter().getItem(row).toString().contains(url));
        servers.getListView().performItemClick(null, row, row);
    }

    void context(int id, final int position) {
        page().onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
    }

    /** The job: a server with a path in its URL lists that folder's entries, opens a sub-folder, plays, downloads, deletes. */
    @Test
    public void browsePlayDownloadDelete() throws Exception {
        File dav = tmp.newFolder("dav"), sub = tmp.newFolder("dav", "sub");
        byte[] movie = new byte[70000];
        new Random(1).nextBytes(movie);
        Files.write(new File(dav, "a.mp4").toPath(), movie);
        Files.write(new File(dav, "gone.mkv").toPath(), new byte[10]);
        Files.write(new File(sub, "b.mp4").toPath(), new byte[10]);
        startServer();
        addAndOpen("127.0.0.1:" + port + "/dav", "p");
        assertEquals("sub a.mp4 gone.mkv", rows());

        // play: the engine reaches the file with the URL's credentials
        page().getListView().performItemClick(null, 1, 1);
        assertEquals("http://u:p@127.0.0.1:" + port + "/dav/a.mp4",
                AudioServiceController.getInstance().getCurrentMedia().getLocation());
        waitFor(() -> AudioServiceController.getInstance().isPlaying());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(StorageUtil.getExternalStorageDir(), 1000, 1000, 1000);
        File saved = new File(StorageUtil.getDownloadDir(), "a.mp4");
        context(R.id.network_download, 1);
        waitFor(() -> saved.length() == movie.length);
        assertArrayEquals(movie, Files.readAllBytes(saved.toPath()));

        context(R.id.network_delete, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !new File(dav, "gone.mkv").exists() && page().getListAdapter().getCount() == 2);

        page().getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("b.mp4", rows());
    }

    /** A wrong password lists nothing: the list shows the code's "No media file" row. */
    @Test
    public void wrongPassword() throws Exception {
        tmp.newFolder("dav", "sub");
        startServer();
        addAndOpen("http://127.0.0.1:" + port + "/dav", "wrong");
        assertEquals(activity.getString(R.string.no_media_file), rows());
    }

    /** A self-signed HTTPS server lists through EasySSLProtocolSocketFactory. */
    @Test
    public void selfSignedHttps() throws Exception {
        tmp.newFolder("dav", "sub");
        File key = new File(tmp.getRoot(), "k.pem"), cert = new File(tmp.getRoot(), "c.pem");
        assertEquals(0, new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj",
                "/CN=test", "-days", "1", "-keyout", key.getPath(), "-out", cert.getPath()).start().waitFor());
        startServer("--cert", cert.getPath(), "--key", key.getPath());
        addAndOpen("https://127.0.0.1:" + port + "/dav", "p");
        assertEquals("sub", rows());
    }
}
