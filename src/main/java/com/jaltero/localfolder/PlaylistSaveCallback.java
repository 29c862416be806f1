package com.jaltero.localfolder;

import android.util.SparseBooleanArray;

import com.jaltero.goodplayer.ActionCallback2;
import com.jaltero.util.MediaUtil;

import java.io.File;

class PlaylistSaveCallback extends ActionCallback2 {
    final SparseBooleanArray checkedPositions;
    final LocalFileListFragment.FileActionModeCallback callback;

    PlaylistSaveCallback(LocalFileListFragment.FileActionModeCallback callback, SparseBooleanArray checkedPositions) {
        super();
        this.callback = callback;
        this.checkedPositions = checkedPositions;
    }

    @Override
    public void onAction(Object obj) {
        // The buffer is shared across saves, so it is emptied first.
        callback.playlistBuffer.setLength(0);
        for (int i = 0; i < checkedPositions.size(); i++) {
            if (checkedPositions.valueAt(i)) {
                int position = checkedPositions.keyAt(i);
                File file = callback.fragment.adapter.getItem(position);
                callback.playlistBuffer.append("#EXTINF:0,");
                callback.playlistBuffer.append(file.getName() + "\n");
                callback.playlistBuffer.append((new StringBuilder()).append("file://")
                        .append(file.getAbsoluteFile()).append("\n").toString());
            }
        }
        // write playlist
        MediaUtil.writeTextFile(callback.playlistName, callback.playlistBuffer.toString());
        // Ending the mode runs onDestroyActionMode, which unchecks every row.
        callback.fragment.actionMode.finish();
    }
}
