package com.jaltero.network;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	final DirectStreamingListFragment fragment;

	CancelClickListener(DirectStreamingListFragment directstreaminglistfragment) {
		this.fragment = directstreaminglistfragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		fragment.dialog.cancel();
	}
}
