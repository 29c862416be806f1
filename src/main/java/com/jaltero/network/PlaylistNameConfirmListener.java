/*
 * On the playlist dialog's OK button, trims the typed name and adds ".m3u" unless MediaUtil
 * already treats it as an m3u name. It passes the name through StorageUtil.getUniqueFileName for
 * the app's files directory, stores it in the shared callback's playlistName and then runs onDone.
 */
package com.jaltero.network;

import android.content.DialogInterface;
import android.widget.EditText;

import com.jaltero.goodplayer.ActionCallback2;
import com.jaltero.goodplayerpro.GoodPlayerApplication;
import com.jaltero.util.MediaUtil;
import com.jaltero.util.StorageUtil;

class PlaylistNameConfirmListener implements DialogInterface.OnClickListener {
	final EditText nameField;
	final ActionCallback2 onDone;
	final SharedServerFileListFragment.ActionModeCallback callback;

	PlaylistNameConfirmListener(final SharedServerFileListFragment.ActionModeCallback callback, final EditText nameField,
			final ActionCallback2 onDone) {
		this.callback = callback;
		this.nameField = nameField;
		this.onDone = onDone;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// A null or blank field leaves playlistName as it was, and onDone still runs below. For
		// example " Road trip " becomes "Road trip", then "Road trip.m3u" before the unique-name
		// step.
		if ((nameField.getText() != null) && (nameField.getText().toString().trim().length() > 0)) {
			callback.playlistName = nameField.getText().toString().trim();
			// The playlists page opens only .m3u names as playlists.
			if (!MediaUtil.isM3uFile(callback.playlistName))
				callback.playlistName += ".m3u";
			callback.playlistName = StorageUtil.getUniqueFileName(GoodPlayerApplication.getAppContext().getFilesDir().getAbsolutePath(), callback.playlistName);
		}

		if (onDone != null) {
			onDone.run();
		}
	}
}
