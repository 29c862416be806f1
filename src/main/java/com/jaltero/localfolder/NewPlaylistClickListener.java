/*
 * Handles the OK button of the new-playlist dialog. A non-blank trimmed name gets ".m3u" appended
 * unless it is already an m3u name. It is then made unique within the app's private files
 * directory and stored in the action-mode callback's playlistName. onComplete runs whether or not
 * a name was given.
 */
package com.jaltero.localfolder;

import android.content.DialogInterface;
import android.widget.EditText;

import com.jaltero.goodplayer.ActionCallback2;
import com.jaltero.goodplayerpro.GoodPlayerApplication;
import com.jaltero.util.MediaUtil;
import com.jaltero.util.StorageUtil;

class NewPlaylistClickListener implements android.content.DialogInterface.OnClickListener {
    final LocalFileListFragment.FileActionModeCallback callback;
    final EditText text;
    final ActionCallback2 onComplete;

    NewPlaylistClickListener(LocalFileListFragment.FileActionModeCallback callback, EditText text, ActionCallback2 onComplete) {
        this.callback = callback;
        this.text = text;
        this.onComplete = onComplete;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // If the name is blank, playlistName keeps its previous value.
        if (text.getText() != null && text.getText().toString().trim().length() > 0) {
            callback.playlistName = text.getText().toString().trim();
            // The playlists page opens only .m3u names as playlists.
            if (!MediaUtil.isM3uFile(callback.playlistName))
                callback.playlistName += ".m3u";
            // For example, "Road" becomes "Road.m3u" and is then passed with the files directory
            // to StorageUtil.getUniqueFileName, whose result is the stored name.
            callback.playlistName = StorageUtil.getUniqueFileName(GoodPlayerApplication.getAppContext().getFilesDir().getAbsolutePath(), callback.playlistName);
        }
        if (onComplete != null) {
            onComplete.run();
        }
    }
}
