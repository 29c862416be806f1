/*
 * Clears the activity's locked flag before calling unlockScreen, so the flag is already false when
 * the unlock runs.
 */
package com.jaltero.goodplayerpro;

import android.view.View;

class PlayerControlsClickListener implements View.OnClickListener {

	final HustPlayerActivity activity;

	PlayerControlsClickListener(HustPlayerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.locked = false;
		activity.unlockScreen();
	}
	
}
