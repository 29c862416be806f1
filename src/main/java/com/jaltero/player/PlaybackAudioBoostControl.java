/*
 * Seek-bar selector for audio boost. The constructor reads the current LibVLC volume and shows it
 * in the hint. It then positions the bar at volume minus 100 on a 0 to 300 scale and attaches the
 * seek and reset listeners that keep LibVLC in step.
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

public class PlaybackAudioBoostControl extends CustomerSeekBarSelector {

	private SeekBar.OnSeekBarChangeListener seekListener = new AudioBoostSeekListener(this);

	private View.OnClickListener resetListener = new AudioBoostResetListener(this);

	public PlaybackAudioBoostControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		int volume = 0;
		if (!isInEditMode()) {
			LibVLC libvlc = LibVLC.getExistingInstance();
			if (libvlc != null) {
				volume = libvlc.getVolume();
			}
		}
		// A zero volume, which is also what remains in edit mode or with no LibVLC instance, is
		// shown as the unboosted 100.
		if (volume == 0) {
			volume = 100;
		}
		setTitle(R.string.playback_auido_boost);
		setHint(UiUtils.formatVolume(volume));
		setHintResources(R.string.volume_left_hit, 0, R.string.volume_right_hit);
		speedSeekBar.setMax(300);
		// The progress is set before the seek listener is attached, so building the view does not
		// write the volume back to LibVLC.
		speedSeekBar.setProgress(volume - 100);
		speedSeekBar.setOnSeekBarChangeListener(seekListener);
		resetButton.setOnClickListener(resetListener);

	}

}
