/*
 * Opens the activity's title dialog when the button is clicked; the dialog itself is built by the
 * activity.
 */
package com.jaltero.goodplayerpro;

import android.view.View;

class MenuClickListener implements View.OnClickListener {

	final HustPlayerActivity activity;

	MenuClickListener(HustPlayerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		// 点击Title Button时弹出的对话框
		activity.showTitleDialog();
	}

}
