/*
 * Reset button handler that moves the boost bar back to 0 and sets the LibVLC volume to 100, the
 * value that progress 0 stands for.
 */
package com.jaltero.player;

import android.view.View;

import org.videolan.libvlc.LibVLC;

class AudioBoostResetListener implements View.OnClickListener{
	
	final PlaybackAudioBoostControl control;
	
	AudioBoostResetListener(PlaybackAudioBoostControl control) {
		this.control = control;
	}
	
	@Override
	public void onClick(View v) {
		control.speedSeekBar.setProgress(0);
		LibVLC libvlc = LibVLC.getExistingInstance();
		libvlc.setVolume(100);
	}
}
