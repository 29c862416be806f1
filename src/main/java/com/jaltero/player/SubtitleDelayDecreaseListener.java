/*
 * Click handler that lowers the subtitle delay by 100 and shows the result in the control's
 * subtitle hint.
 */
package com.jaltero.player;

import android.view.View;

import com.jaltero.util.MediaUtil;

import org.videolan.libvlc.LibVLC;

class SubtitleDelayDecreaseListener implements View.OnClickListener {

	final SubtitleAudioDelayControl control;

	SubtitleDelayDecreaseListener(SubtitleAudioDelayControl control) {
		this.control = control;
	}

	@Override
	public void onClick(View v) {
		// Each step reads the current value from LibVLC instead of a local copy, so it is relative
		// to whatever delay the player holds; from 0, one click gives -100.
		long delay = LibVLC.getExistingInstance().getSubtitleDelay();
		delay -= 100;
		LibVLC.getExistingInstance().setSubtitleDelay(delay);
		control.subtitleDelayHint.setText(MediaUtil.formatMillis(delay));
	}

}
