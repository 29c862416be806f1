/*
 * Deletes every file whose row is checked in the file list's action mode, then rebuilds the list
 * and ends the mode. The SparseBooleanArray maps a row position to its checked state.
 */
package com.jaltero.localfolder;

import android.util.SparseBooleanArray;

import com.jaltero.goodplayer.ActionCallback2;
import com.jaltero.util.Logger;

import java.io.File;

class DeleteSelectedCallback extends ActionCallback2 {
    final SparseBooleanArray checkedPositions;
    final LocalFileListFragment.FileActionModeCallback callback;

    DeleteSelectedCallback(LocalFileListFragment.FileActionModeCallback callback, SparseBooleanArray checkedPositions) {
        super();
        this.callback = callback;
        this.checkedPositions = checkedPositions;
    }

    @Override
    public void onAction(Object obj) {
        for (int i = 0; i < checkedPositions.size(); i++) {
            // Entries can be present with false after a row is unchecked, so each value is tested.
            if (checkedPositions.valueAt(i)) {
                int position = checkedPositions.keyAt(i);
                // Positions index the adapter, which holds folders first and then files.
                File file = callback.fragment.adapter.getItem(position);
                Logger.debug("LocalFileListFragment", (new StringBuilder()).append("should delete:")
                        .append(file.getName()).toString());
                file.delete();
            }
        }
        // The list is rebuilt before the mode is finished. Finishing runs onDestroyActionMode,
        // which unchecks every row of the new list and clears actionMode.
        callback.fragment.refreshListView();
        callback.fragment.actionMode.finish();
    }
}
