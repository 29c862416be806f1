/*
 * Click handler for the add button: it opens the stream dialog empty, in add mode with no original
 * entry.
 */
package com.jaltero.network;

import android.view.View;

class AddClickListener implements View.OnClickListener {
	final DirectStreamingListFragment fragment;

	AddClickListener(DirectStreamingListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		this.fragment.showEditDialog(null, false);
	}

}
