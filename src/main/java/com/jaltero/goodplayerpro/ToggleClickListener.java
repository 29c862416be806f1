/*
 * Flips the activity's showRemainingTime flag on each click and then shows the overlay again.
 */
package com.jaltero.goodplayerpro;

import android.view.View;

class ToggleClickListener implements View.OnClickListener {
	
	final HustPlayerActivity activity;
	
	ToggleClickListener(HustPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.showRemainingTime = !activity.showRemainingTime;
		activity.showOverlayDefault();
	}
	
}
