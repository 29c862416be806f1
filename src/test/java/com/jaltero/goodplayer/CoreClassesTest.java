package com.jaltero.goodplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.jaltero.ftp.FtpServerInfo;
import com.jaltero.network.DirectStreamInfo;
import com.jaltero.servers.ServerEntry;
import com.jaltero.servers.ServerType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/** The rules of the core classes the jobs rest on: database stores and lookups, library scan, time format. */
@RunWith(RobolectricTestRunner.class)
public class CoreClassesTest {
    private Context app;
    private MediaDatabase db;

    @Before
    public void setUp() throws Exception {
        for (Class<?> type : new Class<?>[] { MediaDatabase.class, MediaLibrary.class }) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        db = MediaDatabase.getInstance(app);
    }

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
        assertEquals(2, db.getMedia(location).getAudioTrack());
        assertEquals(3, db.getMedia(location).getSpuTrack());
        assertNull(db.getMedia("file:///sdcard/other.mp4"));

        // newest query first, a repeated one moves to the top, at most max
        for (String query : new String[] { "a", "b", "a" }) {
            db.addSearchHistoryItem(query);
            Thread.sleep(5);
        }
        assertEquals("[a, b]", db.getSearchHistory(5).toString());
        assertEquals("[a]", db.getSearchHistory(1).toString());

        // servers are found by type and address; saving the same again replaces it
        db.saveServer(server(ServerType.FTP_SERVER, "old"));
        db.saveServer(server(ServerType.FTP_SERVER, "new"));
        assertEquals("new", db.findServer(server(ServerType.FTP_SERVER, null)).getUserName());
        assertNull(db.findServer(server(ServerType.SAMBA_SERVER, null)));

        FtpServerInfo ftp = new FtpServerInfo();
        ftp.setHost("127.0.0.1");
        ftp.setPort("2121");
        ftp.setEncoding("gbk");
        ftp.setPassiveMode(0);
        db.saveServer(ftp);
        FtpServerInfo read = db.getFtpServers().get(0);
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
        Collections.sort(names);
        assertEquals("[A2, B]", names.toString());
    }

    private static void write(File dir, String name) throws Exception {
        dir.mkdirs();
        new File(dir, name).createNewFile();
    }

    @Test
    public void scanFindsMediaInFoldersAndSkipsExcludedOnes() throws Exception {
        File root = new File(app.getCacheDir(), "media");
        write(root, "clip.mp4");
        write(root, "notes.txt");
        write(new File(root, "Trip"), "beach.MKV");
        write(new File(root, ".hidden"), "secret.mp4");
        write(new File(root, "Ringtones"), "ring.mp3");
        MediaItem.FOLDER_BLACKLIST.add(new File(root, "Ringtones").getPath().toLowerCase(Locale.getDefault()));
        db.addDir(root.getPath());

        MediaLibrary library = MediaLibrary.getInstance(app);
        library.loadMediaItems(app, true);
        for (int i = 0; i < 250 && library.isWorking(); i++) {
            Thread.sleep(20);
        }
        ArrayList<String> titles = new ArrayList<String>();
        for (MediaItem item : library.getMediaItems()) {
            titles.add(item.getTitle());
        }
        Collections.sort(titles);
        assertEquals("[beach.MKV, clip.mp4]", titles.toString());
        assertEquals("file://" + root.getPath() + "/clip.mp4",
                library.getMediaItem("file://" + root.getPath() + "/clip.mp4").getLocation());
    }

    @Test
    public void timeFormat() {
        assertEquals("0:00", UiUtils.formatMillis(999));
        assertEquals("1:05", UiUtils.formatMillis(65000));
        assertEquals("59:59", UiUtils.formatMillis(3599000));
        assertEquals("1:02:05", UiUtils.formatMillis(3725000));
        assertEquals("-1:05", UiUtils.formatMillis(-65000));
    }
}
