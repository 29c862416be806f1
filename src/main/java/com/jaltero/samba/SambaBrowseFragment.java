package com.jaltero.samba;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;

import com.jaltero.goodplayer.R;
import com.jaltero.network.MediaObject;
import com.jaltero.network.SharedServerFileListFragment;
import com.jaltero.network.download.DownloadManager;
import com.jaltero.util.MediaUtil;

import java.util.ArrayList;

public class SambaBrowseFragment extends SharedServerFileListFragment {
    
    public static SambaBrowseFragment newInstance(String serverRootUrl) {
        SambaBrowseFragment f = new SambaBrowseFragment();
        
        Bundle args = new Bundle();
        if (!serverRootUrl.startsWith("smb://")) {
            serverRootUrl = "smb://" + serverRootUrl;
        }
        args.putString(containerIdKey, serverRootUrl);
        args.putString(serverRootUrlKey, null);
        f.setArguments(args);
        
        return f;
    }
    
    @Override
    public String getPlaylistPath(MediaObject mo) {
        String rtn;
        
        if (mo.getTitle().equals("/")) {
            rtn = "SambaPlaylist.m3u";
        } else {
            rtn = "Samba";
            
            rtn += MediaUtil.getFileNameFromPath(mo.getTitle());
            rtn += "Playlist.m3u";
        }
        
        return rtn;
    }

    @Override
    public void fetchItems(String url, ArrayList<MediaObject> containers,
        ArrayList<MediaObject> items) {

        // While the download manager reports isFirstTaskSamba, the listing is refused, the
        // smb_error_on_downloading message is shown instead, and both lists are left as passed in.
        if (DownloadManager.getInstance().isFirstTaskSamba()){
            showMessage(getActivity().getResources().
                    getString(R.string.smb_error_on_downloading));
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            int rtn;
            // The "playable_files_only" preference defaults to true when unset, so unsupported
            // files are hidden unless the user turns the filter off.
            if (prefs.getBoolean("playable_files_only", true)) {
                rtn = LibSamba.getInstance().getPlayableContentList(url, containers, items);
            } else {
                rtn = LibSamba.getInstance().getContentList(url, containers, items);
            }
            
            // A negative native result code is treated as a failed connection and reported to the
            // user.
            if (rtn <= -1){
                showMessage("Can't connect this SMB server");
            }
        }
    }

    @Override
    protected int deleteOnServer(MediaObject mo) {
        int rtn;
        
        if (mo.isContainer()) {
            rtn = LibSamba.getInstance().deleteDir(mo.getUrl());
        } else {
            rtn = LibSamba.getInstance().deleteFile(mo.getUrl());
        }
        
        return rtn;
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        MediaObject mo = (MediaObject) getListAdapter().getItem(position);
        // Items carrying INVALIDATE_ID ignore clicks. A container opens a new browser only when no
        // action mode is active; during a selection, container clicks go to the superclass like
        // file clicks.
        if (!mo.getId().equals(MediaObject.INVALIDATE_ID)) {
            if (mo.isContainer() && actionMode == null) {
                Fragment browser = SambaBrowseFragment.newInstance(mo.getId());
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_placeholder, browser);
                
                // Apply the transaction  
                ft.addToBackStack(null);  
                ft.commit();
            } else {
                super.onListItemClick(l, v, position, id);
            }
        }
    }
}
