/*
 * Click handler for the go button: it plays and saves the trimmed URL from the fragment's input
 * through addStream; null or blank text does nothing.
 */
package com.jaltero.network;

import android.view.View;

class GoClickListener implements View.OnClickListener {
	final DirectStreamingListFragment fragment;

	GoClickListener(DirectStreamingListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (this.fragment.urlInput.getText() != null && this.fragment.urlInput.getText().toString().trim().length() > 0) {
			this.fragment.addStream(this.fragment.urlInput.getText().toString().trim());
		}
	}
}
