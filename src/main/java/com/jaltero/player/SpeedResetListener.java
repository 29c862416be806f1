/*
 * Reset handler that puts the bar at 100, which SpeedSeekListener maps to rate 1.0, and also sets
 * that rate in LibVLC directly.
 */
package com.jaltero.player;

import android.view.View;

import org.videolan.libvlc.LibVLC;

class SpeedResetListener implements View.OnClickListener{

	final PlaybackSpeedControl control;
	
	SpeedResetListener(PlaybackSpeedControl control) {
		this.control = control;
	}
	@Override
	public void onClick(View v) {
		control.speedSeekBar.setProgress(100);
		LibVLC.getExistingInstance().setRate(1.0f);
	}
	
}
