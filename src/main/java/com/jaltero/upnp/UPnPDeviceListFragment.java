/*
 * List fragment that shows the UPnP devices held by the main activity. It uses the activity's
 * device list adapter instead of its own. It sends each row click to the activity through
 * OnDeviceListItemClickListener, which the activity must implement.
 */
package com.jaltero.upnp;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayerpro.MainActivity;
import com.jaltero.util.Logger;

public class UPnPDeviceListFragment extends SherlockListFragment{
	private static String TAG="VLC/MainActivity/UPnPDeviceListFragment";
	public static UPnPDeviceListFragment newInstance() {
		UPnPDeviceListFragment fragment = new UPnPDeviceListFragment();
		return fragment;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
  	  Logger.debug(TAG, "onActivityCreated");

	  // The adapter belongs to the activity, so this list shows whatever devices the activity
	  // keeps in it.
	  setListAdapter(((MainActivity)getActivity()).getDeviceListAdapter());
	}
	@Override
	public void onAttach(Activity activity) {
  		super.onAttach(activity);
  		try {
			// The cast fails on attach, so a host without the interface is caught before any
			// click.
			listener=(OnDeviceListItemClickListener)activity;
		} catch (ClassCastException e) {
			 // The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement OnListItemSelectedListener");
		}
	}
	@Override
  public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
  	  Logger.debug(TAG, "onCreate");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The action bar title is set each time the view is created.
		getSherlockActivity().getSupportActionBar().setTitle(R.string.upnp_client);
		return inflater.inflate(R.layout.upnp_server_list, container, false);
	}
	
    // Container Activity must implement this interface
    public interface OnDeviceListItemClickListener {
        public void onDeviceListItemClicked(int position);
    }
	/**
	 * Holds the host activity, assigned in onAttach.
	 */
	OnDeviceListItemClickListener listener=null;
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		//server click is handled at parent activity
		listener.onDeviceListItemClicked(position);		
	}	
}
