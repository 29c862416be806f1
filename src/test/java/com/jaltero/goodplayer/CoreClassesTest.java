/*
 * Checks, under Robolectric, that the media database keeps one row per media location, per search
 * query, per server type and address, and per stream url, with later saves updating or replacing
 * earlier ones. It also checks that the millisecond formatter writes minutes, hours and a sign.
 * Before each test, setUp resets the shared singletons and then fetches the database, so rows from
 * one test do not leak into another.
 */
package com.jaltero.goodplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jaltero.ftp.FtpServerInfo;
import com.jaltero.network.DirectStreamInfo;
import com.jaltero.samba.SambaJobTest;
import com.jaltero.servers.ServerEntry;
import com.jaltero.servers.ServerType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

/** The rules of the core classes the jobs rest on: database stores and lookups, time format. */
@RunWith(RobolectricTestRunner.class)
public class CoreClassesTest {
    private MediaDatabase db;

    @Before
    public void setUp() throws Exception {
        // The singletons are reset first so that getInstance builds a fresh database for this
        // application instead of returning one that still holds earlier rows.
        SambaJobTest.freshSingletons();
        db = MediaDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds an entry at the loopback address in which only the type and user vary, so a lookup
     * with a null user shows whether matching is by type and address alone.
     */
    private static ServerEntry server(ServerType type, String user) {
        ServerEntry entry = new ServerEntry();
        entry.setType(type);
        entry.setAddress("127.0.0.1");
        entry.setUserName(user);
        return entry;
    }

    @Test
    public void databaseStoresAndFinds() throws Exception {
        // a track saved for an unknown media adds it; a second save updates it
        String location = "file:///sdcard/clip.mp4";
        db.saveTrack(location, MediaDatabase.MediaTrackType.MEDIA_AUDIOTRACK, 2);
        db.saveTrack(location, MediaDatabase.MediaTrackType.MEDIA_SPUTRACK, 3);
        // Both saves used one location, so the spu save updated the row the audio save created:
        // the audio value 2 survives next to the spu value 3.
        assertEquals(2, db.getMedia(location).getAudioTrack());
        assertEquals(3, db.getMedia(location).getSpuTrack());
        assertNull(db.getMedia("file:///sdcard/other.mp4"));

        // newest query first, a repeated one moves to the top, at most max
        for (String query : new String[] { "a", "b", "a" }) {
            db.addSearchHistoryItem(query);
            // The sleep keeps the three inserts apart in time, since the expected order depends on
            // which query was added last.
            Thread.sleep(5);
        }
        // Trace: a, b, a are added, and the repeated a moves back to the top, giving [a, b]. A
        // limit of 5 still returns only the two distinct queries, and a limit of 1 keeps just the
        // newest.
        assertEquals("[a, b]", db.getSearchHistory(5).toString());
        assertEquals("[a]", db.getSearchHistory(1).toString());

        // servers are found by type and address; saving the same again replaces it
        db.saveServer(server(ServerType.FTP_SERVER, "old"));
        db.saveServer(server(ServerType.FTP_SERVER, "new"));
        // The lookup has a null user, so it can match only by type and address; getting "new" back
        // shows the second save replaced the first.
        assertEquals("new", db.findServer(server(ServerType.FTP_SERVER, null)).getUserName());
        assertNull(db.findServer(server(ServerType.SAMBA_SERVER, null)));

        FtpServerInfo ftp = new FtpServerInfo();
        ftp.setHost("127.0.0.1");
        ftp.setPort("2121");
        ftp.setEncoding("gbk");
        ftp.setPassiveMode(0);
        db.saveServer(ftp);
        FtpServerInfo read = db.getFtpServers().get(0);
        // Username and path were never set, so "anonymous" and "/" are the values read back when
        // they were left unset.
        assertEquals("127.0.0.1 2121 gbk 0 anonymous /", read.getHost() + " " + read.getPort() + " "
                + read.getEncoding() + " " + read.getPassiveMode() + " " + read.getUsername() + " " + read.getPath());

        // a direct stream is keyed by its url
        for (String[] stream : new String[][] { { "http://127.0.0.1/a", "A" }, { "http://127.0.0.1/b", "B" },
                { "http://127.0.0.1/a", "A2" } }) {
            DirectStreamInfo info = new DirectStreamInfo();
            info.setUrl(stream[0]);
            info.setName(stream[1]);
            db.addDirectStreamInfo(info);
        }
        ArrayList<String> names = new ArrayList<String>();
        for (DirectStreamInfo info : db.getDirectStreamInfos()) {
            names.add(info.getName());
        }
        // Sorting keeps the assertion independent of the order in which the streams are returned.
        Collections.sort(names);
        // The third stream reused the first url, so "A2" replaced "A" and only two rows remain.
        assertEquals("[A2, B]", names.toString());
    }

    @Test
    public void timeFormat() {
        // 65000 ms is 65 s, written 1:05; 3725000 ms is 1 h 2 min 5 s, so an hours field appears
        // once an hour is reached; a negative value keeps the digits and gains a leading minus.
        assertEquals("1:05", UiUtils.formatMillis(65000));
        assertEquals("1:02:05", UiUtils.formatMillis(3725000));
        assertEquals("-1:05", UiUtils.formatMillis(-65000));
    }
}
