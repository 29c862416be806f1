/*
 * Checks the direct-streaming page against a JDK HttpServer on a free loopback port. The server
 * answers /clip.mp4 with 160000 zero bytes and counts its requests. setUp opens the page through
 * FtpJobTest helpers. The first test plays a typed URL, then adds, edits, plays and deletes saved
 * streams. The second checks that blank and malformed URLs are neither played nor kept. tearDown
 * stops playback before unbinding the service, and then stops the server.
 */
package com.jaltero.network;

import static com.jaltero.ftp.FtpJobTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.jaltero.ftp.FtpJobTest;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayerpro.AudioServiceController;
import com.jaltero.goodplayerpro.HustPlayerActivity;
import com.jaltero.goodplayerpro.MainActivity;
import com.jaltero.goodplayerpro.Services;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** Issue 23: the direct-streaming page plays a typed URL and keeps the list of streams. */
@RunWith(RobolectricTestRunner.class)
public class DirectStreamingJobTest {
    /**
     * Atomic because the handler increments it on a server thread while the test thread reads it.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String url;
    private MainActivity main;
    private DirectStreamingListFragment page;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for url; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            requests.incrementAndGet();
            byte[] body = new byte[160000];
            // The body length is known, so the response carries a Content-Length of 160000.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4";

        main = FtpJobTest.openPage("DirectStreamingId").get();
        page = (DirectStreamingListFragment) FtpJobTest.page(main);
    }

    @After
    public void tearDown() {
        AudioServiceController.getInstance().stop();
        AudioServiceController.getInstance().unbind(RuntimeEnvironment.getApplication());
        Services.unregister();
        server.stop(0);
    }

    /** The add or edit dialog: fills it in and taps OK. */
    private void confirm(String url, String name) {
        // The field ids and values pair up by position: the URL field gets url and the name field
        // gets name.
        FtpJobTest.fill(new int[] { R.id.direct_streaming_url, R.id.direct_streaming_name }, url, name);
    }

    @Test
    public void typedUrlPlaysAndStreamsAreAddedEditedDeleted() throws Exception {
        // The padding spaces check that the input is trimmed: the playing location equals url
        // exactly.
        page.urlInput.setText(" " + url + " ");
        page.getView().findViewById(R.id.direct_streaming_go).performClick();
        assertEquals(url, AudioServiceController.getInstance().getCurrentMedia().getLocation());
        assertEquals(HustPlayerActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Waits until the service is playing; exactly one request has then reached the server.
        FtpJobTest.await(() -> AudioServiceController.getInstance().isPlaying());
        assertEquals(1, requests.get());

        // a second stream by the dialog; the list, reloaded, holds the typed one too
        page.addButton.performClick();
        confirm(url + "?radio", "Radio");
        // rows() ends each name with '|'. The first row, clip.mp4, is the typed URL, which was
        // saved without the dialog.
        assertEquals("clip.mp4|Radio|", rows(main));
        // Position 1 is the Radio row, so the edit dialog opens for it.
        page.handleContextItem(new RoboMenuItem(R.id.edit_server_info), 1);
        confirm(url + "?radio", "Radio 2");
        assertEquals("clip.mp4|Radio 2|", rows(main));

        // a tap plays the saved streams from that row
        shadowOf(page.getListView()).performItemClick(1);
        assertEquals(url + "?radio", AudioServiceController.getInstance().getCurrentMedia().getLocation());

        // Deleting row 0, the typed stream, leaves only Radio 2.
        page.handleContextItem(new RoboMenuItem(R.id.delete_server_info), 0);
        assertEquals("Radio 2|", rows(main));
    }

    @Test
    public void emptyOrBadUrlsAreNotKept() {
        // A blank URL starts nothing, so there is still no current media.
        page.urlInput.setText("  ");
        page.getView().findViewById(R.id.direct_streaming_go).performClick();
        assertEquals(null, AudioServiceController.getInstance().getCurrentMedia());

        page.addButton.performClick();
        // Neither dialog entry is kept: one has an empty URL and one has a raw space. The toast
        // comes from the malformed one.
        confirm("", "Nothing");
        page.addButton.performClick();
        confirm("http://127.0.0.1/a b", "Bad");
        assertEquals("URL input error, please input again", ShadowToast.getTextOfLatestToast());
        // The list is reloaded before the check, so an empty result means nothing was stored.
        page.refreshListView();
        assertEquals("", rows(main));
    }
}
