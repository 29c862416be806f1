/*
 * Handles the positive button of the delete confirmation by starting a new thread for
 * DeleteOnServerRunnable, so the fragment's deleteOnServer call runs off the UI thread.
 */
package com.jaltero.network;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final SharedServerFileListFragment owner;
	final MediaObject item;

	DeleteConfirmListener(final SharedServerFileListFragment owner, final MediaObject item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		new Thread(new DeleteOnServerRunnable(this)).start();
	}
}
