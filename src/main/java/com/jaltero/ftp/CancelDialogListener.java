/*
 * Handles the Cancel button by cancelling the dialog the fragment built last, which
 * showFtpServerDialog stores in its dialog field.
 */
package com.jaltero.ftp;

import android.content.DialogInterface;

class CancelDialogListener implements android.content.DialogInterface.OnClickListener {
		final FtpServerListFragment fragment;
	    CancelDialogListener(final FtpServerListFragment frag) {
		this.fragment = frag;
	}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			fragment.dialog.cancel();
		}
	}
