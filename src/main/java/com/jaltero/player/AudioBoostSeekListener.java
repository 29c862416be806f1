/*
 * Seek handler for the audio boost bar: each progress change, from the user or from code, becomes
 * a volume that goes to both the hint text and LibVLC.
 */
package com.jaltero.player;

import android.widget.SeekBar;

import com.jaltero.goodplayer.UiUtils;

import org.videolan.libvlc.LibVLC;

class AudioBoostSeekListener implements SeekBar.OnSeekBarChangeListener {
	final PlaybackAudioBoostControl control;
	
	AudioBoostSeekListener(PlaybackAudioBoostControl control) {
		this.control = control ;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Progress is an offset above 100, so progress 50 gives volume 150 and the bar's maximum
		// of 300 gives 400.
		int volume = 100 + progress;
		control.setHint(UiUtils.formatVolume(volume));
		LibVLC libvlc = LibVLC.getExistingInstance();
		libvlc.setVolume(volume);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

}
