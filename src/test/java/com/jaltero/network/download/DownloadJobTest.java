package com.jaltero.network.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jaltero.ftp.FtpJobTest;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayerpro.AudioServiceController;
import com.jaltero.goodplayerpro.MainActivity;
import com.jaltero.goodplayerpro.Services;
import com.jaltero.samba.SambaJobTest;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Downloads over HTTP and FTP from servers on 127.0.0.1, shown on the download-manager page. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {
    private final byte[] data = new byte[700000];
    private final byte[] big = new byte[3000000];
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer http;
    private DefaultFtpServer ftp;
    private String httpBase;
    private String ftpBase;
    private DownloadManager manager;
    private int maxOngoing;

    @Before
    public void setUp() throws Exception {
        Random random = new Random(7);
        random.nextBytes(data);
        random.nextBytes(big);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        SambaJobTest.freshSingletons();
        manager = DownloadManager.getInstance();

        // HTTP: Basic auth under /auth, no Content-Length under /chunked, slow under /big; Range "bytes=N-..."
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String range = ex.getRequestHeaders().getFirst("Range");
            requests.add(path + " " + range);
            if (path.startsWith("/auth") && !("Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes()))
                    .equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.sendResponseHeaders(401, -1);
                ex.close();
                return;
            }
            byte[] body = path.startsWith("/big") ? big : data;
            int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
            ex.sendResponseHeaders(range == null ? 200 : 206, path.startsWith("/chunked") ? 0 : body.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = from; i < body.length; i += 16384) {
                    out.write(body, i, Math.min(16384, body.length - i));
                    if (body == big) {
                        out.flush();
                        Thread.sleep(5);
                    }
                }
            } catch (Exception e) {
                // the client stopped reading
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        httpBase = "http://127.0.0.1:" + http.getAddress().getPort();

        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ftp");
        root.mkdirs();
        Files.write(new File(root, "c.mp4").toPath(), data);
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("sun:set"); // a ':' in the password
        user.setHomeDirectory(root.getAbsolutePath());
        factory.getUserManager().save(user);
        ftp = (DefaultFtpServer) factory.createServer();
        ftp.start();
        ftpBase = "127.0.0.1:" + factory.getListeners().get("default").getPort();
    }

    @After
    public void tearDown() {
        manager.clearAllTasks(true);
        http.stop(0);
        ftp.stop();
        AudioServiceController.getInstance().unbind(RuntimeEnvironment.getApplication());
        Services.unregister();
    }

    private DownloadTask add(String url, String name, long size) {
        DownloadTask task = new DownloadTask();
        task.setUrl(url);
        task.setFileName(name);
        task.setTotalSize(size);
        manager.addNewTask(task);
        return task;
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            maxOngoing = Math.max(maxOngoing, manager.ongoingTasks.size());
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private byte[] read(DownloadTask task) throws Exception {
        return Files.readAllBytes(new File(task.getSavePath(), task.getFileName()).toPath());
    }

    private static List<View> allViews(View view) {
        List<View> views = new ArrayList<View>();
        views.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views.addAll(allViews(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    private static List<String> texts(View page) {
        List<String> texts = new ArrayList<String>();
        for (View v : allViews(page)) {
            if (v instanceof TextView) {
                texts.add(((TextView) v).getText().toString());
            }
        }
        return texts;
    }

    /** The job: the page from the sidebar; HTTP (with login, and without Content-Length) and FTP files arrive whole and show as finished; clear all. */
    @Test
    public void downloadsArriveAndShowAsFinished() throws Exception {
        MainActivity activity = FtpJobTest.openPage("DownloadManagerFragmentId").get();
        ExpandableListView page = (ExpandableListView) activity.findViewById(R.id.download_listview);
        page.expandGroup(0);
        page.expandGroup(1);

        DownloadTask auth = add("http://user:pass@" + httpBase.substring(7) + "/auth/a.mp4", "a.mp4", data.length);
        DownloadTask chunked = add(httpBase + "/chunked/b.mp4", "b.mp4", 0);
        DownloadTask viaFtp = add("ftp://user:sun:set@" + ftpBase + "/c.mp4", "c.mp4", data.length);
        waitFor(() -> manager.getCompletedTasks().size() == 3);
        assertEquals(2, maxOngoing);
        assertEquals(2, requests.size());
        assertArrayEquals(data, read(auth));
        assertArrayEquals(data, read(chunked));
        assertArrayEquals(data, read(viaFtp));

        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        List<String> texts = texts(page);
        assertTrue(texts.toString(), texts.contains("Downloaded(3)") && texts.contains("a.mp4") && texts.contains("c.mp4"));

        activity.findViewById(R.id.clear_all).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) shadowOf(dialog).getView()).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(texts(page).contains("Downloaded(0)"));
        assertFalse(new File(auth.getSavePath(), auth.getFileName()).exists());
    }

    /** Pause keeps the bytes so far; resume asks only for the rest (Range) and the file ends whole. */
    @Test
    public void pauseThenResumeContinuesByRange() throws Exception {
        DownloadTask task = add(httpBase + "/big/d.mp4", "d.mp4", 0);
        waitFor(() -> task.getDownloadedSize() > 100000);
        DownloadTask2 running = manager.ongoingTasks.get(0);
        manager.cancelTask(task.getDownloadId());
        waitFor(() -> running.getStatus() == AsyncTask.Status.FINISHED);
        long paused = task.getDownloadedSize();
        assertEquals(6, task.getStatus());
        assertTrue(paused < big.length);
        assertEquals(paused, new File(task.getSavePath(), task.getFileName()).length());

        manager.resumeTask(task.getDownloadId());
        waitFor(() -> task.getStatus() == 3);
        assertEquals("/big/d.mp4 bytes=" + paused + "-" + big.length, requests.get(requests.size() - 1));
        assertArrayEquals(big, read(task));
    }

    /** A refused login ends as failed and frees its slot, so the next download runs; no task is started twice. */
    @Test
    public void refusedLoginFailsAndFreesSlot() throws Exception {
        DownloadTask bad1 = add("ftp://user:wrong@" + ftpBase + "/c.mp4", "e.mp4", 0);
        DownloadTask bad2 = add("ftp://user:bad@" + ftpBase + "/c.mp4", "f.mp4", 0);
        DownloadTask good = add("ftp://user:sun:set@" + ftpBase + "/c.mp4", "g.mp4", 0);
        waitFor(() -> good.getStatus() == 3);
        assertEquals(5, bad1.getStatus());
        assertEquals(5, bad2.getStatus());
        assertArrayEquals(data, read(good));
        FtpStatistics stats = ftp.getServerContext().getFtpStatistics();
        assertEquals(2, stats.getTotalFailedLoginNumber());
        assertEquals(1, stats.getTotalLoginNumber());
    }
}
