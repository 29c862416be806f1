/*
 * Settings-screen click handler that walks the three server lists of the media database, Samba,
 * FTP and WebDAV, and removes each entry one at a time through the same deleteServer call, then
 * reports the click as handled.
 */
package com.jaltero.goodplayer.gui;

import android.preference.Preference;

import com.jaltero.ftp.FtpServerInfo;
import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.network.WebDavConfig;
import com.jaltero.samba.SambaServerInfo;

/**
 * Deletes every server the user added by hand: Samba, FTP and WebDAV.
 */
class ClearAddServersClickListener implements Preference.OnPreferenceClickListener {
    final PreferencesActivity activity;

    ClearAddServersClickListener(PreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        MediaDatabase db = MediaDatabase.getInstance(activity);
        for (SambaServerInfo server : db.getSambaServers())
            db.deleteServer(server);
        for (FtpServerInfo server : db.getFtpServers())
            db.deleteServer(server);
        for (WebDavConfig server : db.getServers())
            db.deleteServer(server);
        // Returning true tells the preference framework the click was consumed.
        return true;
    }
}
