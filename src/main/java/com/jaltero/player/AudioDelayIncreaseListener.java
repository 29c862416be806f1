/*
 * Click handler that raises the audio delay by 100 and shows the result in the control's audio
 * hint.
 */
package com.jaltero.player;

import android.view.View;

import com.jaltero.util.MediaUtil;

import org.videolan.libvlc.LibVLC;

class AudioDelayIncreaseListener implements View.OnClickListener {

	final SubtitleAudioDelayControl control;
	
	AudioDelayIncreaseListener(SubtitleAudioDelayControl control){
		this.control = control;
	}
	@Override
	public void onClick(View v) {
		// Each step reads the current value from LibVLC instead of a local copy, so it is relative
		// to whatever delay the player holds; from 0, one click gives 100.
		long audioDelay = LibVLC.getExistingInstance().getAudioDelay();
		audioDelay += 100;
		LibVLC.getExistingInstance().setAudioDelay(audioDelay);
		control.audioDelayHint.setText(MediaUtil.formatMillis(audioDelay));
	}

}
