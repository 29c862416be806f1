/*
 * Manages the soft keyboard for the playlist name field. When the field gains focus and holds
 * text, the cursor goes just before the last '.' and the keyboard is forced up; when it loses
 * focus, the keyboard is hidden for the view's window.
 */
package com.jaltero.network;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class PlaylistNameFocusListener implements View.OnFocusChangeListener {
	final Context context;
	final SharedServerFileListFragment.ActionModeCallback callback;

	PlaylistNameFocusListener(final SharedServerFileListFragment.ActionModeCallback callback, final Context context) {
		this.callback = callback;
		this.context = context;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			EditText playlistNameEditView = (EditText) v;
			if (!TextUtils.isEmpty(playlistNameEditView.getText())) {
				// For the default "NewPlaylist.m3u" the last '.' is at index 11, so the cursor
				// lands before ".m3u". A name with no '.' gives -1, and the cursor is left where
				// it was.
				int index = playlistNameEditView.getText().toString().lastIndexOf('.');
				if (index >= 0) {
					playlistNameEditView.setSelection(index);
				}
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(playlistNameEditView, InputMethodManager.SHOW_FORCED);
			}
		} else {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
}
