/*
 * Seek-bar selector for playback rate. The constructor reads the LibVLC rate, shows it in the hint
 * and places the bar on a base-4 logarithmic scale. Only then does it attach the seek listener, so
 * setup does not push a rate back.
 */
package com.jaltero.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.UiUtils;
import com.jaltero.goodplayer.gui.CustomerSeekBarSelector;

import org.videolan.libvlc.LibVLC;

public class PlaybackSpeedControl extends CustomerSeekBarSelector {

	private SeekBar.OnSeekBarChangeListener seekListener = new SpeedSeekListener(this);
	private View.OnClickListener resetListener = new SpeedResetListener(this);
	public PlaybackSpeedControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		float rate = 1.f;
		if(!isInEditMode()){
			LibVLC lvlc = LibVLC.getExistingInstance();
			if(lvlc != null) {
				rate = lvlc.getRate();
			}
		}
		int max_left = 4;
		setTitle(R.string.playback_speed);
		setHint(UiUtils.formatRate(rate));
		setHintResources(R.string.speed_left_hit,R.string.speed_middle_hit, R.string.speed_right_hit);
		// This is the inverse of SpeedSeekListener's 4 to the power (progress/100 - 1), so
		// max_left must match that base. Rate 1 gives 100, 2 gives 150 and 0.25 gives 0; the int
		// cast truncates, so 1.5 maps to 129.
		speedSeekBar.setProgress((int) (100 * (1 + Math.log(rate) / Math.log(max_left))));
		speedSeekBar.setOnSeekBarChangeListener(seekListener);
		resetButton.setOnClickListener(resetListener);
		
	}

}
