/*
 * Opens the FTP server dialog with empty fields in add mode when the add-server button is tapped.
 */
package com.jaltero.ftp;

import android.view.View;

class AddServerClickListener implements View.OnClickListener {
	final FtpServerListFragment fragment;
	AddServerClickListener(final FtpServerListFragment frag) {
		this.fragment = frag;
	}
	@Override
	public void onClick(View v) {
		fragment.showFtpServerDialog(null, false);
		
	}
}
