package com.jaltero.device;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;

import com.jaltero.goodplayer.R;
import com.jaltero.network.MediaObject;
import com.jaltero.network.SharedServerFileListFragment;
import com.jaltero.network.download.DownloadManager;
import com.jaltero.samba.LibSamba;
import com.jaltero.util.MediaUtil;

import java.util.ArrayList;

public class SambaFileListFragment extends SharedServerFileListFragment {
	
	/***
	 * Create a new instance showing the given SMB container.
	 */
	public static SambaFileListFragment newInstance(String containerId) {
		SambaFileListFragment fragment = new SambaFileListFragment();

		// Supply container as an argument.
		Bundle args = new Bundle();
		if(!containerId.startsWith("smb://")){
			containerId = "smb://" + containerId;
		}
		args.putString(containerIdKey, containerId);
		args.putString(serverRootUrlKey, null);
		fragment.setArguments(args);

		return fragment;
	}
	
	@Override
	public String getPlaylistPath(MediaObject container) {
		// The root title "/" gives "SambaPlaylist.m3u".
		String name = container.getTitle().equals("/") ? "" : 
			MediaUtil.getFileNameFromPath(container.getTitle());
		return "Samba" + name + "Playlist.m3u";
	}
	
	@Override
	public void fetchItems(String containerId, ArrayList<MediaObject> dirlist, ArrayList<MediaObject> filelist) {
		// While a Samba download is the first task, the lists are left untouched and only the
		// error message is shown.
		if(DownloadManager.getInstance().isFirstTaskSamba()) {
			showMessage(getActivity().getResources().getString(R.string.smb_error_on_downloading));
			return;
		}
		int res;
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		if (preferences.getBoolean("playable_files_only", true)) {
			res = LibSamba.getInstance().getPlayableContentList(containerId, dirlist, filelist);
		} else {
			res = LibSamba.getInstance().getContentList(containerId, dirlist, filelist);
		}
		// Any negative result code shows the connection message.
		if(res <= -1) {
			showMessage("Can't connect this SMB server");
		}
    }

	@Override
	protected int deleteOnServer(MediaObject obj) {
		int ret = -1;
		if(obj.isContainer()) {
			ret = LibSamba.getInstance().deleteDir(obj.getUrl());
		} else {
			ret = LibSamba.getInstance().deleteFile(obj.getUrl());
		}
		return ret;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		MediaObject obj = (MediaObject) getListAdapter().getItem(position);
		// Rows carrying MediaObject.INVALIDATE_ID ignore clicks.
		if(!obj.getId().equals(MediaObject.INVALIDATE_ID)) {
			if(obj.isContainer() && actionMode == null){
				// browse the folder of this container
				SambaFileListFragment fragment = newInstance(obj.getId());
				FragmentTransaction ft = getActivity()
						.getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_placeholder, fragment);
				ft.addToBackStack(null);
				ft.commit();
			} else {
				super.onListItemClick(l, v, position, id);
			}
		}
	}
}
