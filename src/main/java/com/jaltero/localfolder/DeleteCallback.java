/*
 * Used as the completion action of the single-file delete dialog. onAction reloads the media
 * library, then rebuilds the fragment's folder and file lists from disk.
 */
package com.jaltero.localfolder;

import com.jaltero.goodplayer.ActionCallback2;
import com.jaltero.goodplayer.MediaLibrary;

class DeleteCallback extends ActionCallback2 {
    final LocalFileListFragment fragment;

    DeleteCallback(LocalFileListFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onAction(Object obj) {
        MediaLibrary.getInstance(fragment.getActivity()).loadMediaItems(fragment.getActivity(), true);
        fragment.refreshListView();
    }
}
