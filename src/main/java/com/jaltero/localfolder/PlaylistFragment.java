/*
 * Shows the playlists recorded in MediaDatabase as a file list, reusing the inherited file-list
 * machinery. refreshListView empties the inherited folder, file and media lists, fills only the
 * file list with one File per stored path, and hands over to loadFirstPage. Tapping a file row
 * loads it as a saved playlist unless an action mode is active. The long-press menu offers delete,
 * which removes the database record and the file and then rebuilds the list.
 */
package com.jaltero.localfolder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.interfaces.IRefreshListView;
import com.jaltero.goodplayerpro.AudioServiceController;

import java.io.File;
import java.util.ArrayList;

public class PlaylistFragment extends LocalFileListFragment implements IRefreshListView {
	/**
	 * Paths returned by the last getPlaylists call, kept until the next refresh.
	 */
	private ArrayList<String> paths;

	public static Fragment newInstance() {
		return new PlaylistFragment();
	}

	/**
	 * Returns true for every menu id, including ones it does not handle, so onContextItemSelected
	 * never passes an adapter menu item on to super.
	 */
	@Override
	protected boolean handleContextMenuItem(MenuItem item, int pos) {
		File f;
		f = (File) getListAdapter().getItem(pos);

		switch (item.getItemId()) {
		case R.id.delete_playlist:
			// The database record is removed before the file itself, and the list is rebuilt from
			// the database afterwards.
			MediaDatabase.getInstance(getActivity()).deletePlaylist(f.getAbsolutePath());
			f.delete();
			refreshListView();
			break;
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The menu info is null for menus not opened from an adapter view; those go to the default
		// handling.
		if (info != null) {
			if (handleContextMenuItem(item, info.position)) {
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getActivity().getMenuInflater().inflate(R.menu.playlist_context_menu, menu);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		getSherlockActivity().getSupportActionBar().setTitle(R.string.playlists);
		super.onViewCreated(view, savedInstanceState);
		// Enables long-press on rows; onCreateContextMenu fills the menu from
		// playlist_context_menu.
		registerForContextMenu(getListView());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		File f = adapter.getItem(position);
		// Every row here was saved as a playlist, whatever its name.
		if (actionMode == null && f.isFile())
			AudioServiceController.getInstance().loadSavedPlaylist(f.getAbsolutePath(), f.getName());
		else
			super.onListItemClick(l, v, position, id);
	}

	@Override
	public void refreshListView() {
		// The folder list stays empty, because the rows come only from database paths.
		folders.clear();
		files.clear();
		mediaItems.clear();
		paths = MediaDatabase.getInstance(getActivity()).getPlaylists();

		for (String path : paths) {
			File f = new File(path);
			files.add(f);
		}
		loadFirstPage();
	}
}
