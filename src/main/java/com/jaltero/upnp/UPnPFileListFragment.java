/*
 * File list fragment for one container of the current UPnP media server. fetchItems browses the
 * container's direct children through the ContentDirectory service and fills the folder and file
 * lists supplied by the shared list base class. deleteOnServer sends DestroyObject for an entry
 * and reads the outcome from the static destroyResult, which its callback sets. Clicking a
 * container opens a new instance for it on the back stack, and other clicks go to the base class.
 */
package com.jaltero.upnp;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;

import com.jaltero.goodplayer.R;
import com.jaltero.goodplayerpro.MainActivity;
import com.jaltero.network.MediaObject;
import com.jaltero.network.SharedServerFileListFragment;
import com.jaltero.util.Logger;
import com.jaltero.util.MediaUtil;

import java.util.ArrayList;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.model.BrowseFlag;

public class UPnPFileListFragment extends SharedServerFileListFragment{
	/**
	 * Shared by all instances; written by DestroyObjectCallback and read by deleteOnServer.
	 */
	static int destroyResult=-1;
	public static UPnPFileListFragment newInstance(String containerId) {
		UPnPFileListFragment fragment = new UPnPFileListFragment();
		Bundle args = new Bundle();
		args.putString(SharedServerFileListFragment.containerIdKey, containerId);
		fragment.setArguments(args);
		return fragment;
	}
	
	
	
	@Override
	public String getPlaylistPath(MediaObject container) {
		/*
		 * 生成的播放列表文件只输入到根目录，而不管文件的路径
		 */
		String targetPath="";
		// The root container gives UPnPPlaylist.m3u. Any other container gives UPnP, then the name
		// MediaUtil extracts from its title, then Playlist.m3u, e.g. UPnPMusicPlaylist.m3u.
		if(container.getTitle().equals("/")){
			targetPath="UPnPPlaylist.m3u";
		}else{
			targetPath="UPnP"+MediaUtil.getFileNameFromPath(container.getTitle())+"Playlist.m3u";
		}
		return targetPath;
	}



	@Override
	public void fetchItems(String containerId, ArrayList<MediaObject> folders, ArrayList<MediaObject> files) {
        // ContentDirectory version 1 is the service looked up on the selected device.
        ServiceType type = new ServiceType("schemas-upnp-org", "ContentDirectory", 1);
        com.jaltero.goodplayerpro.MainActivity.UPnPDeviceItem selectedDevice=((MainActivity)getActivity()).getCurrentDevice();
		if(selectedDevice!=null){
			Service service = selectedDevice.getDevice().findService(type);
			// Browse runs only with a Browse action and a present UPnP service; otherwise the
			// lists stay as they are.
			if((service!=null) && (service.getAction("Browse")!=null)){
				Browse browse = new UPnPBrowseCallback(this, service, containerId, BrowseFlag.DIRECT_CHILDREN, folders, files);
				if(((MainActivity)getActivity()).getUpnpService()!=null){
					browse.setControlPoint(((MainActivity) getActivity()).getUpnpService().getControlPoint());
					// The callback fills folders and files directly through the lists passed to
					// it.
					browse.run();
				}
			}else{
				Logger.debug(TAG, "current device is not null, but service is not ok, maybe should post delay??");
			}
		}else{
			Logger.debug(TAG, "current device is null");
		}
	}
	
	/**
	 * Returns 0 when the server reports success. Returns -1 when the UPnP service is absent or the
	 * action fails, or when there is no device or no DestroyObject action.
	 */
	@Override
	protected int deleteOnServer(MediaObject entry) {
		// Reset first, so a 0 left by an earlier delete cannot be returned for this one.
		destroyResult=-1;
        ServiceType type = new ServiceType("schemas-upnp-org", "ContentDirectory", 1);
        com.jaltero.goodplayerpro.MainActivity.UPnPDeviceItem selectedDevice=((MainActivity)getActivity()).getCurrentDevice();
		if(selectedDevice!=null){
			Service service = selectedDevice.getDevice().findService(type);
			if((service!=null) && (service.getAction("DestroyObject")!=null)){
				ActionInvocation invocation=new ActionInvocation(service.getAction("DestroyObject"));
				invocation.setInput("ObjectID", entry.getId());

				ActionCallback actionCallback=new DestroyObjectCallback(this, invocation);

				if(((MainActivity)getActivity()).getUpnpService()!=null){
					actionCallback.setControlPoint(((MainActivity) getActivity()).getUpnpService().getControlPoint());
					actionCallback.run();
				}else{
					return -1;
				}
			}
		}		
		// The value is read right after run() returns, so the callback must have set it by then.
		return destroyResult;
	}

	private static String TAG="VLC/MainActivity/UPnPFileListFragment";
	@Override
	public void onAttach(Activity activity) {
  		super.onAttach(activity);
	}
	@Override
  public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
  	  Logger.debug(TAG, "onCreate");
	 }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		final MediaObject entry=(MediaObject) this.getListAdapter().getItem(position);
		// Entries with id "-1" do nothing on click.
		if(entry.getId().equals("-1")){
			return;
		}
		// While an action mode is active, a container click goes to the base class like any other
		// entry.
		if(entry.isContainer()&& actionMode==null){
			UPnPFileListFragment newFragment = UPnPFileListFragment.newInstance(entry.getId());
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_placeholder, newFragment, entry.getId());
			transaction.addToBackStack(null);
			transaction.commit();
		}else{
			super.onListItemClick(l, v, position, id);
		}
	}
}
