/*
 * Backs the navigation sidebar: a fixed list of entries, each with a string key and label, shown
 * as text rows. Alongside it is a cache mapping each key to the fragment shown for it. getFragment
 * builds a fragment on the first request for a key, marks it retained and stores it, and later
 * requests get the same instance. putFragment lets a caller replace a cached instance.
 */
package com.jaltero.goodplayer.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaltero.device.ToshibaServerListFragment;
import com.jaltero.ftp.FtpServerListFragment;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.UiUtils;
import com.jaltero.goodplayer.gui.video.VideoFragment;
import com.jaltero.goodplayerpro.GoodPlayerApplication;
import com.jaltero.localfolder.FolderListFragment;
import com.jaltero.localfolder.PlaylistFragment;
import com.jaltero.network.DirectStreamingListFragment;
import com.jaltero.network.download.DownloadManagerFragment;
import com.jaltero.samba.SambaServerListFragment;
import com.jaltero.servers.SharedServerListFragment;
import com.jaltero.upnp.UPnPDeviceListFragment;
import com.jaltero.webdav.WebDavServerListFragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SidebarAdapter extends BaseAdapter {

    /**
     * This order is the sidebar's row order and what getItem returns by position. Labels are
     * resolved when the class loads, so the application context must be available by then. Every
     * icon id is 0, so getView draws no icon for any entry.
     */
    public static final List<SidebarItem> ENTRIES = Arrays.asList(
            new SidebarItem("video", R.string.all_medias, 0),
            new SidebarItem("FolderFragmentId", R.string.media_folders, 0),

            new SidebarItem("UPnPClient", R.string.upnp_client, 0),
            new SidebarItem("SambaClientId", R.string.samba_client, 0),
            new SidebarItem("WebDavClient", R.string.webdav_client, 0),
            new SidebarItem("Toshiba", R.string.toshiba_client, 0),
            new SidebarItem("FtpClient", R.string.ftp_client, 0),
            new SidebarItem("DirectStreamingId", R.string.direct_streaming_title, 0),
            new SidebarItem("PlaylistFragmentId", R.string.playlists, 0),
            new SidebarItem("DownloadManagerFragmentId", R.string.download_manager, 0),
            new SidebarItem("AutoNetworkServer", R.string.shared_servers, 0)

    );

    private LayoutInflater inflater;
    /**
     * Keyed by SidebarItem.key; each adapter instance has its own cache.
     */
    private HashMap<String, Fragment> fragmentCache;

    public SidebarAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        fragmentCache = new HashMap<String, Fragment>(ENTRIES.size());
    }

    public Fragment getFragment(String key) {
        Fragment f;
        // A key mapped to null is treated as absent and rebuilt. A key matching none of the
        // branches below gets a VideoFragment, cached under that key.
        if (!fragmentCache.containsKey(key) || fragmentCache.get(key) == null) {
            if (key.equals("video"))
                f = new VideoFragment();
            else if (key.equals("UPnPClient"))
                f = UPnPDeviceListFragment.newInstance();
            else if (key.equals("WebDavClient"))
                f = WebDavServerListFragment.newInstance();
            else if (key.equals("Toshiba"))
                f = ToshibaServerListFragment.newInstance();
            else if (key.equals("FolderFragmentId"))
                f = FolderListFragment.newInstance();
            else if (key.equals("DirectStreamingId"))
                f = DirectStreamingListFragment.newInstance();
            else if (key.equals("PlaylistFragmentId"))
                f = PlaylistFragment.newInstance();
            else if (key.equals("DownloadManagerFragmentId"))
                f = DownloadManagerFragment.newInstance();
            else if (key.equals("SambaClientId"))
                f = SambaServerListFragment.newInstance();
            else if (key.equals("AutoNetworkServer"))
                f = SharedServerListFragment.newInstance();
            else if (key.equals("FtpClient"))
                f = FtpServerListFragment.newInstance();
            else
                f = new VideoFragment();

            // setRetainInstance keeps the fragment object across activity recreation while it is
            // attached; the cache then keeps handing back that same instance.
            f.setRetainInstance(true);

            fragmentCache.put(key, f);
        } else
            f = fragmentCache.get(key);

        return f;
    }

    /**
     * Rejects null with an error log and leaves any existing entry for the key in place.
     */
    public void putFragment(String key, Fragment f) {
        if(f == null)
            Log.e("VLC/SidebarAdapter", "Can't set null fragment for " + key + "!" );
        else
            fragmentCache.put(key, f);
    }

    @Override
    public int getCount() {
        return ENTRIES.size();
    }

    @Override
    public Object getItem(int position) {
        return ENTRIES.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SidebarItem item = ENTRIES.get(position);
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.sidebar_item, parent, false);
        }

        // The row itself is cast to TextView, so R.layout.sidebar_item must have a TextView as its
        // root.
        final TextView tv = (TextView) view;
        tv.setText(item.label);

        if (item.iconRes != 0) {
            final Resources res = GoodPlayerApplication.getAppResources();
            final Drawable icon = res.getDrawable(item.iconRes);
            if (icon != null) {
                int iconSize = UiUtils.convertDpToPx(32);
                // setCompoundDrawables draws nothing without explicit bounds, so the icon is sized
                // to a 32dp square here.
                icon.setBounds(0, 0, iconSize, iconSize);
                tv.setCompoundDrawables(icon, null, null, null);
            }
        }

        return view;
    }

    /**
     * The label is looked up from the string id at construction; the key is what getFragment
     * matches.
     */
    public static class SidebarItem {
        String label;
        public String key;
        int iconRes;
        public SidebarItem(String key, int idString, int idIcon) {
            this.key = key;
            this.label = GoodPlayerApplication.getAppContext().getString(idString);
            this.iconRes = idIcon;
        }
    }
}
