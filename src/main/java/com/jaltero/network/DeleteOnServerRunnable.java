/*
 * Runs on a worker thread. A deleteOnServer result of -1 or lower posts a "not supported" message
 * to the UI thread; any other result removes the item through removeItem, which posts its own UI
 * work.
 */
package com.jaltero.network;

class DeleteOnServerRunnable implements Runnable {
	final DeleteConfirmListener confirmListener;

	DeleteOnServerRunnable(final DeleteConfirmListener confirmListener) {
		this.confirmListener = confirmListener;
	}

	@Override
	public void run() {
		if (confirmListener.owner.deleteOnServer(confirmListener.item) <= -1) {
			confirmListener.owner.getActivity().runOnUiThread(new NotSupportedRunnable(this));
		} else {
			confirmListener.owner.removeItem(confirmListener.item);
		}
	}
}
