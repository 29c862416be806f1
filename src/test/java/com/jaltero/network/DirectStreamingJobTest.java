package com.jaltero.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.gui.SidebarAdapter;
import com.jaltero.goodplayerpro.AudioServiceController;
import com.jaltero.goodplayerpro.HustPlayerActivity;
import com.jaltero.goodplayerpro.MainActivity;
import com.jaltero.goodplayerpro.Services;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Issue 23: the direct-streaming page plays a typed URL and keeps the list of streams. */
@RunWith(RobolectricTestRunner.class)
public class DirectStreamingJobTest {
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String url;
    private MainActivity main;
    private DirectStreamingListFragment page;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            requests.incrementAndGet();
            byte[] body = new byte[160000];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4";

        Services.register();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sidebar = (ListView) main.findViewById(android.R.id.list);
        int position = 0;
        while (!SidebarAdapter.ENTRIES.get(position).key.equals("DirectStreamingId"))
            position++;
        shadowOf(sidebar).performItemClick(position);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        page = (DirectStreamingListFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_placeholder);
    }

    @After
    public void tearDown() {
        AudioServiceController.getInstance().stop();
        AudioServiceController.getInstance().unbind(RuntimeEnvironment.getApplication());
        Services.unregister();
        server.stop(0);
    }

    private String rows() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < page.getListAdapter().getCount(); i++)
            rows.append(page.getListAdapter().getItem(i)).append(';');
        return rows.toString();
    }

    /** The add or edit dialog: fills it in and taps OK. */
    private void confirm(String url, String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.direct_streaming_url)).setText(url);
        ((EditText) dialog.findViewById(R.id.direct_streaming_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void typedUrlPlaysAndStreamsAreAddedEditedDeleted() throws Exception {
        page.urlInput.setText(" " + url + " ");
        page.getView().findViewById(R.id.direct_streaming_go).performClick();
        assertEquals(url, AudioServiceController.getInstance().getCurrentMedia().getLocation());
        assertEquals(HustPlayerActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        for (int i = 0; i < 300 && !AudioServiceController.getInstance().isPlaying(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(AudioServiceController.getInstance().isPlaying());
        assertEquals(1, requests.get());

        // a second stream by the dialog; the list, reloaded, holds the typed one too
        page.addButton.performClick();
        confirm(url + "?radio", "Radio");
        assertEquals("clip.mp4;Radio;", rows());
        page.handleContextItem(new RoboMenuItem(R.id.edit_server_info), 1);
        confirm(url + "?radio", "Radio 2");
        assertEquals("clip.mp4;Radio 2;", rows());

        // a tap plays the saved streams from that row
        shadowOf(page.getListView()).performItemClick(1);
        assertEquals(url + "?radio", AudioServiceController.getInstance().getCurrentMedia().getLocation());

        page.handleContextItem(new RoboMenuItem(R.id.delete_server_info), 0);
        assertEquals("Radio 2;", rows());
    }

    @Test
    public void emptyOrBadUrlsAreNotKept() {
        page.urlInput.setText("  ");
        page.getView().findViewById(R.id.direct_streaming_go).performClick();
        assertEquals(null, AudioServiceController.getInstance().getCurrentMedia());

        page.addButton.performClick();
        confirm("", "Nothing");
        page.addButton.performClick();
        confirm("http://127.0.0.1/a b", "Bad");
        assertEquals("URL input error, please input again", ShadowToast.getTextOfLatestToast());
        page.refreshListView();
        assertEquals("", rows());
    }
}
