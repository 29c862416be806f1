/*
 * Keyboard action handler for the fragment's URL input. On the Go action with non-blank text, it
 * plays and saves the trimmed URL through addStream and returns true to consume the event. Any
 * other action, or blank text, returns false and leaves the default handling in place.
 */
package com.jaltero.network;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class EditorActionListener implements TextView.OnEditorActionListener {
	final DirectStreamingListFragment fragment;

	EditorActionListener(DirectStreamingListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean hide = false;
		if (actionId == EditorInfo.IME_ACTION_GO) {
			if (this.fragment.urlInput.getText() != null && this.fragment.urlInput.getText().toString().trim().length() > 0) {
				this.fragment.addStream(this.fragment.urlInput.getText().toString().trim());
				hide = true;
			}
		}
		return hide;
	}
}
