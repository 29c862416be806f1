/*
 * Seek handler that turns bar progress into a playback rate and applies it to the hint and to
 * LibVLC.
 */
package com.jaltero.player;

import android.widget.SeekBar;

import com.jaltero.goodplayer.UiUtils;

import org.videolan.libvlc.LibVLC;

class SpeedSeekListener implements SeekBar.OnSeekBarChangeListener {

	final PlaybackSpeedControl control;
	
	SpeedSeekListener(PlaybackSpeedControl control) {
			this.control = control;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		double x = progress / 100.d;
		// Each 100 steps multiplies the rate by 4: progress 0 gives 0.25, 100 gives 1.0 and 150
		// gives 2.0.
		float rate = (float)Math.pow(4, x - 1);
		control.setHint(UiUtils.formatRate(rate));
		LibVLC.getExistingInstance().setRate(rate);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	
}
