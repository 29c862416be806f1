/*
 * Checks the playlists page and the m3u parser, reusing the static helpers of MediaFoldersJobTest.
 * listPlayDelete writes two playlists with MediaUtil.writeTextFile, opens the page, plays one list
 * through the audio service and deletes the other from its context menu. It then checks the file,
 * the page and the database entry are gone. parseM3uResolvesRelativeEntries calls
 * MediaUtil.parseM3u directly on a file in the temporary folder and checks each entry's URL and
 * name.
 */
package com.jaltero.localfolder;

import static com.jaltero.localfolder.MediaFoldersJobTest.context;
import static com.jaltero.localfolder.MediaFoldersJobTest.idle;
import static com.jaltero.localfolder.MediaFoldersJobTest.media;
import static com.jaltero.localfolder.MediaFoldersJobTest.page;
import static com.jaltero.localfolder.MediaFoldersJobTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.goodplayer.MediaItem;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayerpro.AudioServiceController;
import com.jaltero.goodplayerpro.Services;
import com.jaltero.network.NetworkFileInfo;
import com.jaltero.util.MediaUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlists page: saved playlists are listed, one plays through the audio service, one is deleted. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        AudioServiceController.getInstance().unbind(RuntimeEnvironment.getApplication());
        Services.unregister();
    }

    @Test
    public void listPlayDelete() throws Exception {
        // The temporary root serves as the media folder. Both files are 160000 bytes, which is ten
        // seconds each at the rate noted on media.
        File dir = tmp.getRoot();
        media(dir, "a.mp4", 160000);
        media(dir, "b.mp3", 160000);
        // as the media folders page and a remote list save them
        MediaUtil.writeTextFile("Local.m3u",
                "#EXTINF:0,a.mp4\nfile://" + dir + "/a.mp4\n#EXTINF:0,b.mp3\nfile://" + dir + "/b.mp3\n");
        // The ftp entry is only listed and deleted here; it is never played.
        MediaUtil.writeTextFile("Remote.m3u", "#EXTINF:0,c.mp4\nftp://joe:pw@127.0.0.1:21/c.mp4\n");
        // openPage sets the shared activity that page() and rows() read.
        MediaFoldersJobTest.openPage("PlaylistFragmentId");
        List<String> rows = Arrays.asList(rows().split(" "));
        assertTrue(rows.containsAll(Arrays.asList("Local.m3u", "Remote.m3u")));

        // The row index is taken from the listed names because their order is not asserted.
        int local = rows.indexOf("Local.m3u");
        ((PlaylistFragment) page()).getListView().performItemClick(null, local, local);
        idle();
        // Tapping the list queues both of its entries and plays the first one.
        ArrayList<MediaItem> list = AudioServiceController.getInstance().getMediaList();
        assertEquals("file://" + dir + "/a.mp4", AudioServiceController.getInstance().getCurrentMedia().getLocation());
        assertEquals(2, list.size());
        assertEquals("b.mp3", list.get(1).getTitle());

        // The path where the deleted list is expected, in the app's files directory.
        File remote = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Remote.m3u");
        // The dialog context returns is ignored: deleting takes effect with no confirmation click.
        context(R.id.delete_playlist, rows.indexOf("Remote.m3u"));
        assertFalse(rows().contains("Remote.m3u"));
        assertTrue(rows().contains("Local.m3u"));
        assertFalse(remote.exists());
        // Deleting also removes the playlist's path from the database's list of playlists.
        assertFalse(MediaDatabase.getInstance(RuntimeEnvironment.getApplication()).getPlaylists()
                .contains(remote.getPath()));
    }

    /** Relative entries resolve against the playlist's folder, also when its name has a '+'; a bare '%' stays in a name. */
    @Test
    public void parseM3uResolvesRelativeEntries() throws Exception {
        // The '+' in the file name checks that resolving entries against this folder keeps the '+'
        // literal.
        File m3u = new File(tmp.getRoot(), "my+list.m3u");
        // Only three lines are entries: a relative path with a space, an absolute http URL and a
        // name with a bare '%'. The #EXTM3U and #EXTINF lines add none.
        Files.write(m3u.toPath(), "#EXTM3U\n#EXTINF:5,Song\nsub/clip 1.mp4\nhttp://127.0.0.1/x.mp3\n100% live.mp3\n".getBytes());
        ArrayList<NetworkFileInfo> entries = new ArrayList<NetworkFileInfo>();
        MediaUtil.parseM3u(m3u.getPath(), entries);
        assertEquals(3, entries.size());
        assertEquals("file://" + tmp.getRoot() + "/sub/clip 1.mp4", entries.get(0).getUrl());
        assertEquals("clip 1.mp4", entries.get(0).getName());
        assertEquals("http://127.0.0.1/x.mp3", entries.get(1).getUrl());
        assertEquals("100% live.mp3", entries.get(2).getName());
    }
}
