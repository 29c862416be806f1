/*
 * Exercises the combined shared-servers page with three kinds of entry at once: an FTP server from
 * FtpJobTest.startFtp over one folder, an rclone WebDAV server on a free port over another, and a
 * Samba entry with no server behind it. The test adds one entry of each type through add and waits
 * until FtpJobTest.found reports a server and all three rows show. It then opens the FTP and
 * WebDAV entries, deletes one entry and edits another, and opens the found server as a guest by
 * two routes. tearDown shuts down the activity and services before the FTP server and the rclone
 * process.
 */
package com.jaltero.servers;

import static com.jaltero.ftp.FtpJobTest.await;
import static com.jaltero.ftp.FtpJobTest.rows;
import static com.jaltero.ftp.FtpJobTest.tap;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.jaltero.ftp.FtpJobTest;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayerpro.AudioServiceController;
import com.jaltero.goodplayerpro.MainActivity;
import com.jaltero.goodplayerpro.Services;
import com.jaltero.webdav.WebDavJobTest;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** The shared servers page with Apache FtpServer on 127.0.0.1:21 and rclone's WebDAV server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SharedServersJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Assigned inside the test; tearDown stops each one.
     */
    FtpServer ftp;
    Process dav;
    ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        AudioServiceController.getInstance().unbind(RuntimeEnvironment.getApplication());
        Services.unregister();
        ftp.stop();
        // waitFor blocks until rclone has exited, so no server process outlives the test.
        dav.destroy();
        dav.waitFor();
    }

    /** Adds a server of the type at index type (0 Samba, 1 FTP, 2 WebDAV) through the type and edit dialogs. */
    static void add(MainActivity activity, int type, int[] ids, String... values) {
        // The add button opens a type list first; clickOnItem picks the row at index type, which
        // opens that type's edit dialog for fill.
        activity.findViewById(R.id.add_shared_server).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
        FtpJobTest.fill(ids, values);
    }

    @Test
    public void addScanOpenDeleteGuestOpen() throws Exception {
        // Each server gets its own folder and file name, so a listing shows which server answered.
        File home = tmp.newFolder("ftp"), davDir = tmp.newFolder("dav");
        Files.write(new File(home, "f.mp4").toPath(), new byte[5]);
        Files.write(new File(davDir, "w.mp4").toPath(), new byte[5]);
        ftp = FtpJobTest.startFtp(home);
        // freePort picks the port and rclone returns only once that port accepts connections.
        int port = WebDavJobTest.freePort();
        dav = WebDavJobTest.rclone(davDir, port, tmp.newFile("log"));
        FtpJobTest.wifiOnLoopback();
        final MainActivity activity = (controller = FtpJobTest.openPage("AutoNetworkServer")).get();

        // No Samba server runs in this test; this entry is only listed and later deleted.
        add(activity, 0, new int[] { R.id.samba_server_address_input, R.id.samba_server_alias_input,
                R.id.samba_user_name_input }, "127.0.0.1", "nas", "u");
        add(activity, 1, FtpJobTest.FTP_FIELDS, "127.0.0.1", "box", "joe", "pw");
        // The WebDAV dialog takes address, user name, password and alias in that order, and the
        // address carries the port.
        add(activity, 2, new int[] { R.id.server_address_input, R.id.user_name_input, R.id.password_input,
                R.id.server_alias_input }, "127.0.0.1:" + port, "u", "p", "dav");
        await(() -> FtpJobTest.found(activity) != null && rows(activity).contains("[SMB]nas-u|")
                && rows(activity).contains("[FTP]box-joe|") && rows(activity).contains("[WebDAV]dav-u|"));

        // Opening an entry replaces the list; onBackPressed returns to it before the next tap.
        tap(activity, "[FTP]box-joe");
        await(() -> rows(activity).equals("f.mp4|"));
        activity.onBackPressed();
        tap(activity, "[WebDAV]dav-u");
        await(() -> rows(activity).equals("w.mp4|"));
        activity.onBackPressed();

        // The assertion runs at once with no await, so the delete must update the list
        // synchronously.
        FtpJobTest.context(activity, "[SMB]nas-u", R.id.delete_server_info);
        assertFalse(rows(activity).contains("[SMB]nas-u|"));
        // an edited FTP entry replaces the stored one
        FtpJobTest.context(activity, "[FTP]box-joe", R.id.edit_server_info);
        // Only the alias gets a new value; the other three fields are passed as null.
        FtpJobTest.fill(FtpJobTest.FTP_FIELDS, null, "cube", null, null);
        assertTrue(rows(activity).contains("[FTP]cube-joe|") && !rows(activity).contains("[FTP]box-joe|"));

        // Connect with no user name opens as a guest too
        tap(activity, FtpJobTest.found(activity));
        // This FTP login dialog reuses the auto_smb user name input.
        FtpJobTest.fill(new int[] { R.id.auto_smb_user_name_input }, "");
        await(() -> rows(activity).equals("f.mp4|"));
        activity.onBackPressed();
        tap(activity, FtpJobTest.found(activity));
        // The negative button is the second guest route and lands on the same listing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> rows(activity).equals("f.mp4|"));
    }
}
