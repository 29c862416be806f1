package com.jaltero.network;

import android.view.View;

class AddClickListener implements View.OnClickListener {
	final DirectStreamingListFragment fragment;

	AddClickListener(DirectStreamingListFragment server) {
		this.fragment = server;
	}

	@Override
	public void onClick(View v) {
		this.fragment.showEditDialog(null, false);
	}

}
