/*
 * Passed as onDone to the new-playlist dialog. It rebuilds playlistContent with a "#EXTINF:0,"
 * title line and a URL line for each checked row, writes the text to the file named by
 * playlistName, then ends action mode.
 */
package com.jaltero.network;

import android.util.SparseBooleanArray;

import com.jaltero.goodplayer.ActionCallback2;
import com.jaltero.util.MediaUtil;

class SavePlaylistCallback extends ActionCallback2 {
	final SharedServerFileListFragment.ActionModeCallback callback;
	final SparseBooleanArray checked;

	SavePlaylistCallback(final SharedServerFileListFragment.ActionModeCallback callback, final SparseBooleanArray checked) {
		this.callback = callback;
		this.checked = checked;
	}

	@Override
	public void onAction(final Object params) {
		// Cleared first because this StringBuilder lives on the action mode callback and would
		// otherwise still hold the text of an earlier save.
		callback.playlistContent.setLength(0);

		for (int i = 0; i < checked.size(); ++i) {
			if (checked.valueAt(i)) {
				MediaObject mediaItem = callback.fragment.adapter.getItem(checked.keyAt(i));
				callback.playlistContent.append("#EXTINF:0,");
				callback.playlistContent.append(mediaItem.getTitle() + "\n");
				callback.playlistContent.append(mediaItem.getUrl() + "\n");
			}
		}
		MediaUtil.writeTextFile(callback.playlistName, callback.playlistContent.toString());
		callback.fragment.actionMode.finish();
	}
}
