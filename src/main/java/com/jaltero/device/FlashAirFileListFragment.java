/*
 * Lists one folder of a FlashAir card for the shared-server list screen. fetchItems hands off to
 * loadEntries, which asks FlashAirApi for the folder's entries and sorts them into directory and
 * file MediaObjects. Each object gets an encoded http URL on the host named by the system property
 * "flashair.host", which defaults to "flashair". Tapping a folder outside action mode pushes a new
 * instance for that subfolder. Any other tap goes to the base class. newInstance passes the
 * container id and server root to each instance through its arguments bundle.
 */
package com.jaltero.device;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;

import com.jaltero.flashair.FlashAirApi;
import com.jaltero.flashair.FlashAirFileEntry;
import com.jaltero.goodplayer.R;
import com.jaltero.network.MediaObject;
import com.jaltero.network.SharedServerFileListFragment;
import com.jaltero.util.Logger;
import com.jaltero.util.MediaUtil;

import java.util.ArrayList;
import java.util.List;

public class FlashAirFileListFragment extends SharedServerFileListFragment {

	private void loadEntries(String containerId, ArrayList<MediaObject> dirList, ArrayList<MediaObject> fileList) {
		if(dirList == null || fileList == null) {
			Logger.debug("FlashAirFileListFragment", "executePropFindRequest error: pass null arraylist");
		}
		// Clears both lists first, so the results replace earlier contents; a null result from
		// listFiles leaves them empty.
		dirList.clear();
		fileList.clear();
		
		List<FlashAirFileEntry> entries = FlashAirApi.listFiles(containerId);
		if(entries != null) {
			for(FlashAirFileEntry e: entries) {
				if(e.isDirectory()) {
					// The id joins the container path and entry name, so container "/DCIM" with
					// entry "100" gives id "/DCIM/100".
					MediaObject obj = new MediaObject(containerId + "/" + e.name, e.name, true);
					String url = "http://" + System.getProperty("flashair.host", "flashair") + MediaUtil.encodeUrlPath(containerId + "/" + e.name + "/");
					obj.setUrl(url);
					Logger.info("jdoe mediaurl", url);
					dirList.add(obj);
				} else {
					MediaObject obj = new MediaObject(containerId + "/" + e.name, e.name, false);
					String url = "http://" + System.getProperty("flashair.host", "flashair") + MediaUtil.encodeUrlPath(containerId + "/" + e.name);
					obj.setUrl(url);
					fileList.add(obj);
				}
			}
		}
	}

	@Override
	public String getPlaylistPath(MediaObject container) {
		// The root title "/" adds no name, which gives "WebDavPlaylist.m3u"; any other title puts
		// the name from getFileNameFromPath between the prefix and the suffix.
		String name = container.getTitle().equals("/") ? "" : 
			MediaUtil.getFileNameFromPath(container.getTitle());
		return "WebDav" + name + "Playlist.m3u";
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug("FlashAirFileListFragment", "onCreate");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		MediaObject obj = (MediaObject) getListAdapter().getItem(position);
		// Rows whose id is "-1" ignore clicks.
		if(!obj.getId().equals("-1")) {
			// A null actionMode means no selection is active, so a folder tap browses into it
			// instead of selecting it.
			if(obj.isContainer() && actionMode == null){
				// browse the folder under this container
				FlashAirFileListFragment fragment = newInstance(serverRootUrl, obj.getId());
				FragmentTransaction ft = getActivity()
						.getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_placeholder, fragment);
				// Putting the transaction on the back stack lets Back return to the parent
				// folder's listing.
				ft.addToBackStack(null);
				ft.commit();
			} else {
				super.onListItemClick(l, v, position, id);
			}
		}
	}
	
	/**
	 * Create a new instance showing the given container of the given server.
	 */
	public static FlashAirFileListFragment newInstance(String serverRoot, String containerId) {
		FlashAirFileListFragment fragment = new FlashAirFileListFragment();

		// Supply container and server root as arguments.
		Bundle args = new Bundle();
		args.putString(containerIdKey, containerId);
		args.putString(serverRootUrlKey, serverRoot);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void fetchItems(String containerId,
			ArrayList<MediaObject> dirList, ArrayList<MediaObject> fileList) {
		loadEntries(containerId, dirList, fileList);
	}

	@Override
	protected int deleteOnServer(MediaObject obj) {
		// Returns -1 without sending any request to the card.
		return -1;
	}
}
