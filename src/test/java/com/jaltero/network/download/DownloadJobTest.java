/*
 * Downloads over HTTP and FTP from servers started on free loopback ports, and checks what
 * DownloadManager stores and shows. The JDK HttpServer serves seeded random bytes in paced
 * 16384-byte chunks and logs each path with its Range header. Apache FtpServer serves the same
 * bytes to one user at a capped rate. Tests queue DownloadTask objects through add(), which
 * records the returned id in lastId. They poll with waitFor, which also records the highest number
 * of running tasks in maxOngoing. Saved files are then compared byte for byte with the source
 * arrays. tearDown clears every task before stopping both servers and unbinding the audio service.
 */
package com.jaltero.network.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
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
    /**
     * data, 700000 bytes, is served for most HTTP paths and for both FTP files; big, 3000000
     * bytes, is served under /big.
     */
    private final byte[] data = new byte[700000];
    private final byte[] big = new byte[3000000];
    /**
     * Synchronized because the handler adds entries from the server's pool threads while the test
     * thread reads the list.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer http;
    private DefaultFtpServer ftp;
    private String httpBase;
    private String ftpBase;
    private DownloadManager manager;
    /**
     * Reset for each test, since JUnit creates a new instance per test method.
     */
    private int maxOngoing;
    /**
     * The id returned by the last addNewTask; refusedRecordIsNotAdded shows it is -1 when the task
     * is refused.
     */
    private int lastId;

    @Before
    public void setUp() throws Exception {
        // The fixed seed makes both arrays the same on every run. data is filled first, so the two
        // arrays differ.
        Random random = new Random(7);
        random.nextBytes(data);
        random.nextBytes(big);
        // Reports external storage as mounted and registers StatFs figures for its directory, so
        // code querying space there gets an answer.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        SambaJobTest.freshSingletons();
        manager = DownloadManager.getInstance();

        // HTTP: Basic auth under /auth, no Content-Length under /chunked, slow under /big; Range "bytes=N-...", ignored under /big/whole
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Under /big/whole the Range header is ignored, so those requests always get a 200
            // with the whole body from offset 0.
            String range = path.startsWith("/big/whole") ? null : ex.getRequestHeaders().getFirst("Range");
            requests.add(path + " " + range);
            // Only an Authorization header of "Basic " followed by base64 of "user:pass" passes.
            // Anything else gets a 401 with no body, since a length of -1 means no body.
            if (path.startsWith("/auth") && !("Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes()))
                    .equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.sendResponseHeaders(401, -1);
                ex.close();
                return;
            }
            byte[] body = path.startsWith("/big") ? big : data;
            // Skips the 6 characters of "bytes=" and parses up to '-'. For example,
            // "bytes=100000-3000000" gives 100000.
            int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
            // A range gets 206, otherwise 200. A length of 0 makes the JDK server use chunked
            // encoding, so /chunked sends no Content-Length. Otherwise the length is the remaining
            // bytes, for example 3000000 - 100000 = 2900000.
            ex.sendResponseHeaders(range == null ? 200 : 206, path.startsWith("/chunked") ? 0 : body.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                // 700000 bytes take 43 chunks and big takes 184, each followed by 5 ms. That is at
                // least about 0.2 s and 0.9 s respectively.
                for (int i = from; i < body.length; i += 16384) {
                    out.write(body, i, Math.min(16384, body.length - i));
                    out.flush();
                    Thread.sleep(5); // slow enough for the page to see two downloads at once
                }
            } catch (Exception e) {
                // the client stopped reading
            }
        });
        // A cached pool lets concurrent downloads be served in parallel; without an executor set,
        // the server handles exchanges on its dispatcher thread.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        httpBase = "http://127.0.0.1:" + http.getAddress().getPort();

        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ftp");
        root.mkdirs();
        Files.write(new File(root, "c.mp4").toPath(), data);
        Files.write(new File(root, "nosize.mp4").toPath(), data);
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        // Intercepts exactly the SIZE command for nosize.mp4, answers 213 with 0, and SKIP keeps
        // the server from handling it normally.
        factory.getFtplets().put("nosize", new DefaultFtplet() { // SIZE of nosize.mp4 answers 0
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException {
                if (!request.getRequestLine().equals("SIZE nosize.mp4")) {
                    return FtpletResult.DEFAULT;
                }
                session.write(new DefaultFtpReply(213, "0"));
                return FtpletResult.SKIP;
            }
        });
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("sun:set"); // a ':' in the password
        user.setHomeDirectory(root.getAbsolutePath());
        // The first argument caps this user's download rate in bytes per second; 0 leaves uploads
        // uncapped.
        user.setAuthorities(Collections.singletonList(new TransferRatePermission(1000000, 0))); // about 0.7 s a file
        factory.getUserManager().save(user);
        ftp = (DefaultFtpServer) factory.createServer();
        ftp.start();
        // The real port is read from the factory's listener after start, because port 0 let the
        // system choose it.
        ftpBase = "127.0.0.1:" + factory.getListeners().get("default").getPort();
    }

    @After
    public void tearDown() {
        // Tasks are cleared first, while the servers are still up.
        manager.clearAllTasks(true);
        http.stop(0);
        ftp.stop();
        AudioServiceController.getInstance().unbind(RuntimeEnvironment.getApplication());
        Services.unregister();
    }

    /**
     * A size of 0 is passed where the test leaves the size unknown.
     */
    private DownloadTask add(String url, String name, long size) {
        DownloadTask task = new DownloadTask();
        task.setUrl(url);
        task.setFileName(name);
        task.setTotalSize(size);
        lastId = manager.addNewTask(task);
        return task;
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1500 rounds, each advancing the main looper 10 ms and sleeping 10 ms, so at least
        // about 15 s before the final assertion fails. Each round samples how many tasks are
        // running.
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

    /**
     * Pre-order list of the view and all its descendants, the root included.
     */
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
        // Expanding both groups makes their child rows exist as views, so texts() can read them.
        page.expandGroup(0);
        page.expandGroup(1);

        DownloadTask auth = add("http://user:pass@" + httpBase.substring(7) + "/auth/a.mp4", "a.mp4", data.length);
        DownloadTask chunked = add(httpBase + "/chunked/b.mp4", "b.mp4", 0);
        // The userinfo "user:sun:set" holds a password containing ':'.
        DownloadTask viaFtp = add("ftp://user:sun:set@" + ftpBase + "/c.mp4", "c.mp4", data.length);
        waitFor(() -> manager.getCompletedTasks().size() == 3);
        // Three tasks were added but at most two ran at once. Two HTTP requests for two HTTP
        // downloads shows the login went with the first request, with no 401 round trip.
        assertEquals(2, maxOngoing);
        assertEquals(2, requests.size());
        assertArrayEquals(data, read(auth));
        assertArrayEquals(data, read(chunked));
        assertArrayEquals(data, read(viaFtp));

        // A second of looper time lets the page redraw its counts and rows.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        List<String> texts = texts(page);
        assertTrue(texts.toString(), texts.contains("Downloaded(3)") && texts.contains("a.mp4") && texts.contains("c.mp4"));

        // a finished file deleted from disk is downloaded again; the id returned is the new one
        new File(auth.getSavePath(), auth.getFileName()).delete();
        // Re-adding the same URL downloads the file again. lastId is copied into a local so the
        // lambda can capture it.
        add(auth.getUrl(), "a.mp4", data.length);
        int again = lastId;
        waitFor(() -> manager.findCompletedTask(again) != null);
        assertArrayEquals(data, read(auth));

        // The clear-all dialog's view is a checkbox. With it checked, the files on disk are
        // deleted too, as the last assertion shows.
        activity.findViewById(R.id.clear_all).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) shadowOf(dialog).getView()).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(texts(page).contains("Downloaded(0)"));
        assertFalse(new File(auth.getSavePath(), auth.getFileName()).exists());
    }

    /** Pause keeps the bytes so far; resume asks only for the rest (Range) and the file ends whole, also from a server that ignores Range. */
    @Test
    public void pauseThenResumeContinuesByRange() throws Exception {
        // Size 0, so the length has to come from the server.
        DownloadTask task = add(httpBase + "/big/d.mp4", "d.mp4", 0);
        DownloadTask whole = add(httpBase + "/big/whole/e.mp4", "e.mp4", 0);
        // Both downloads are past 100000 bytes, about seven chunks, before they are paused.
        waitFor(() -> task.getDownloadedSize() > 100000 && whole.getDownloadedSize() > 100000);
        // Copies the running AsyncTasks before cancelling, so the test can wait for exactly those
        // to finish.
        List<DownloadTask2> running = new ArrayList<DownloadTask2>(manager.ongoingTasks);
        manager.cancelTask(task.getDownloadId());
        manager.cancelTask(whole.getDownloadId());
        waitFor(() -> running.stream().allMatch(t -> t.getStatus() == AsyncTask.Status.FINISHED));
        long paused = task.getDownloadedSize();
        // 6 is the status the manager gives a cancelled task here, as distinct from 3, which the
        // waits treat as done.
        assertEquals(6, task.getStatus());
        assertTrue(paused < big.length);
        // The bytes received so far stay on disk, with the file length equal to the downloaded
        // size.
        assertEquals(paused, new File(task.getSavePath(), task.getFileName()).length());

        manager.resumeTask(task.getDownloadId());
        manager.resumeTask(whole.getDownloadId());
        waitFor(() -> task.getStatus() == 3 && whole.getStatus() == 3);
        // The resume asks for "bytes=" followed by the paused size, then "-" and the total
        // 3000000, as logged by the server.
        assertTrue(requests.contains("/big/d.mp4 bytes=" + paused + "-" + big.length));
        assertArrayEquals(big, read(task));
        // For /big/whole the server ignores Range and resends from 0, yet the saved file still
        // matches big exactly.
        assertArrayEquals(big, read(whole));
    }

    /** A refused login ends as failed and frees its slot, so the next download runs; no task is started twice. */
    @Test
    public void refusedLoginFailsAndFreesSlot() throws Exception {
        // Two wrong passwords are queued ahead of the right one, so the good task can only run if
        // the failed ones give up their slots.
        DownloadTask bad1 = add("ftp://user:wrong@" + ftpBase + "/c.mp4", "e.mp4", 0);
        DownloadTask bad2 = add("ftp://user:bad@" + ftpBase + "/c.mp4", "f.mp4", 0);
        DownloadTask good = add("ftp://user:sun:set@" + ftpBase + "/c.mp4", "g.mp4", 0);
        waitFor(() -> good.getStatus() == 3);
        assertEquals(5, bad1.getStatus());
        assertEquals(5, bad2.getStatus());
        assertArrayEquals(data, read(good));
        FtpStatistics stats = ftp.getServerContext().getFtpStatistics();
        // Two failed logins and one successful one mean each task tried to log in exactly once.
        assertEquals(2, stats.getTotalFailedLoginNumber());
        assertEquals(1, stats.getTotalLoginNumber());
    }

    /** An FTP file whose size the server gives as 0 shows as finished only once it has arrived whole. */
    @Test
    public void ftpWithoutSizeFinishesWhole() throws Exception {
        // The server's SIZE answer for this file is 0, so the task has no expected length.
        DownloadTask task = add("ftp://user:sun:set@" + ftpBase + "/nosize.mp4", "h.mp4", 0);
        waitFor(() -> task.getDownloadedSize() > 0);
        // While bytes are still arriving, the task does not have status 3, so a size of 0 is not
        // taken as already done.
        assertNotEquals(3, task.getStatus());
        waitFor(() -> task.getStatus() == 3);
        assertArrayEquals(data, read(task));
    }

    /** A download the database refuses to record is not added, and nothing crashes. */
    @Test
    public void refusedRecordIsNotAdded() throws Exception {
        // Opens the download database through its helper and adds a trigger that aborts every
        // insert into the download table.
        new DownloadDatabaseHelper(RuntimeEnvironment.getApplication(), "goodplayer_database_two", null, 1).getWritableDatabase()
                .execSQL("CREATE TRIGGER refuse BEFORE INSERT ON download BEGIN SELECT RAISE(ABORT, 'refused'); END");
        add(httpBase + "/i.mp4", "i.mp4", 0);
        // The refused insert makes addNewTask return -1, and no task is left in the not-completed
        // list.
        assertEquals(-1, lastId);
        assertTrue(manager.getNotCompletedTasks().isEmpty());
    }
}
