/*
 * Screen listing the direct-stream URLs saved in MediaDatabase. A URL typed in the top field is
 * played at once and saved through addStream, either from the go button or from the keyboard's Go
 * action. The add button and the edit menu item open a dialog whose buttons are handled by
 * separate listener classes in this package. streamInfos and adapter hold the same records in the
 * same order, and refreshListView rebuilds both, so one list position indexes both. Tapping a row
 * plays every saved stream as one queue, starting at that row.
 */
package com.jaltero.network;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.goodplayer.MediaItem;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.interfaces.IRefreshListView;
import com.jaltero.goodplayerpro.AudioServiceController;
import com.jaltero.util.Logger;
import com.jaltero.util.MediaUtil;

import java.util.ArrayList;

public class DirectStreamingListFragment extends SherlockListFragment implements IRefreshListView {
	private static String TAG = "DirectStreamingListFragment";
	private ArrayList<DirectStreamInfo> streamInfos = null;
	private ArrayAdapter<DirectStreamInfo> adapter = null;
	/**
	 * These three fields are package-visible so the listener classes can reach the views and the
	 * dialog.
	 */
	View addButton = null;
	EditText urlInput = null;
	/**
	 * The most recent dialog built by showEditDialog; CancelClickListener cancels this one.
	 */
	Dialog dialog = null;
	private View goButton = null;

	public static DirectStreamingListFragment newInstance() {
		return new DirectStreamingListFragment();
	}

	/**
	 * A null original means add mode with empty fields. In edit mode the fields are prefilled, and
	 * ConfirmClickListener later deletes that original record.
	 */
	protected void showEditDialog(final DirectStreamInfo original, final boolean editing) {
		LayoutInflater factory = LayoutInflater.from(getActivity());
		final View textEntryView = factory.inflate(R.layout.add_direct_streaming_info, null);
		final EditText urlField = (EditText) textEntryView.findViewById(R.id.direct_streaming_url);
		final EditText nameField = (EditText) textEntryView.findViewById(R.id.direct_streaming_name);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setView(textEntryView).setPositiveButton(android.R.string.ok,
				new ConfirmClickListener(this, urlField, nameField, editing, original))
				.setNegativeButton(android.R.string.cancel, new CancelClickListener(this));
		dialog = builder.create();

		if (original != null) {
			urlField.setText(original.getUrl());
			nameField.setText(original.getName());
		} else {
			urlField.setText("");
			nameField.setText("");
		}
		dialog.show();
		// The listener is attached after show; it still runs when the dialog is later dismissed,
		// moving focus from the URL input to the add button.
		dialog.setOnDismissListener(new DismissListener(this));
	}

	/**
	 * Plays the URL as a one-item queue from index 0, then saves it under a name derived from the
	 * URL. The new entry appears in the list on the next refreshListView call, for example at
	 * onStart.
	 */
	protected void addStream(String url) {
		ArrayList<MediaItem> items = new ArrayList<MediaItem>();
		MediaItem item = new MediaItem(url, false);
		items.add(item);
		AudioServiceController.getInstance().playMediaList(items, 0, true);
		DirectStreamInfo info = new DirectStreamInfo();
		info.setUrl(url);
		info.setName(MediaUtil.getFileNameFromPath(url));
		MediaDatabase.getInstance(getActivity()).addDirectStreamInfo(info);
	}

	/**
	 * Always returns true, so unmatched menu ids are also treated as handled.
	 */
	protected boolean handleContextItem(MenuItem item, int pos) {
		DirectStreamInfo info;
		info = (DirectStreamInfo) getListAdapter().getItem(pos);

		switch (item.getItemId()) {
		case R.id.edit_server_info:
			showEditDialog(info, true);
			break;
		case R.id.delete_server_info:
			MediaDatabase.getInstance(getActivity()).deleteDirectStreamInfo(info);
			refreshListView();
			break;
		}

		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.debug(TAG, "onActivityCreated");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (info != null) {
			if (handleContextItem(item, info.position)) {
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate");
		// Both containers are created here, before the view and start callbacks that fill and
		// attach them.
		streamInfos = new ArrayList<DirectStreamInfo>();
		// simple_list_item_1 rows show each record's toString text.
		adapter = new ArrayAdapter<DirectStreamInfo>(getActivity(), android.R.layout.simple_list_item_1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.server_info_edit, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getSherlockActivity().getSupportActionBar().setTitle(R.string.direct_streaming_title);
		View view = inflater.inflate(R.layout.direct_streaming_list, container, false);
		addButton = view.findViewById(R.id.add_direct_streaming_info);
		urlInput = (EditText) view.findViewById(R.id.direct_streaming_input);
		goButton = view.findViewById(R.id.direct_streaming_go);
		// Wires the go button, the add button and the keyboard action to their package listener
		// classes.
		goButton.setOnClickListener(new GoClickListener(this));
		addButton.setOnClickListener(new AddClickListener(this));
		urlInput.setOnEditorActionListener(new EditorActionListener(this));
		return view;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Builds the queue from streamInfos in list order, so position selects the start item. For
		// example, with three saved streams, tapping row 1 plays all three starting at the second.
		ArrayList<MediaItem> items = new ArrayList<MediaItem>();
		for (DirectStreamInfo info : streamInfos) {
			MediaItem item = new MediaItem(info.getUrl(), false);
			items.add(item);
		}
		AudioServiceController.getInstance().playMediaList(items, position, true);
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.debug(TAG, "onStart");
		// Reloads on every start, picking up streams saved since the last refresh.
		refreshListView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter is attached only after the inherited list view exists.
		setListAdapter(adapter);
		registerForContextMenu(getListView());
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void refreshListView() {
		// Both lists are cleared first so they stay in step.
		streamInfos.clear();
		adapter.clear();
		// ArrayAdapter.addAll exists from API 11 (Honeycomb) on; older versions add the records
		// one by one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			streamInfos.addAll(MediaDatabase.getInstance(getActivity()).getDirectStreamInfos());
			adapter.addAll(streamInfos);
		} else {
			for (DirectStreamInfo info : MediaDatabase.getInstance(getActivity()).getDirectStreamInfos()) {
				streamInfos.add(info);
				adapter.add(info);
			}
		}
	}
}
