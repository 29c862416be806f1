package com.jaltero.goodplayer.gui;

import android.preference.Preference;

import com.jaltero.ftp.FtpServerInfo;
import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.network.WebDavConfig;
import com.jaltero.samba.SambaServerInfo;

import java.util.ArrayList;

/**
 * Deletes every server the user added by hand: Samba, FTP and WebDAV. The lists are copied first,
 * so deleting does not change the list being walked.
 */
class ClearAddServersClickListener implements Preference.OnPreferenceClickListener {
    final PreferencesActivity activity;

    ClearAddServersClickListener(PreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        MediaDatabase db = MediaDatabase.getInstance(activity);
        for (SambaServerInfo server : new ArrayList<SambaServerInfo>(db.getSambaServers()))
            db.deleteServer(server);
        for (FtpServerInfo server : new ArrayList<FtpServerInfo>(db.getFtpServers()))
            db.deleteServer(server);
        for (WebDavConfig server : new ArrayList<WebDavConfig>(db.getServers()))
            db.deleteServer(server);
        return true;
    }
}
