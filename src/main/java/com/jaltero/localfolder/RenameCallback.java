/*
 * Used as the completion action of the rename dialog. onAction reloads the media library, then
 * rebuilds the fragment's lists from disk so the row shows the new name.
 */
package com.jaltero.localfolder;

import com.jaltero.goodplayer.ActionCallback2;
import com.jaltero.goodplayer.MediaLibrary;

class RenameCallback extends ActionCallback2 {
    final LocalFileListFragment fragment;

    RenameCallback(LocalFileListFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onAction(Object obj) {
        MediaLibrary.getInstance(fragment.getActivity()).loadMediaItems(fragment.getActivity(), true);
        fragment.refreshListView();
    }
}
