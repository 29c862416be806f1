/*
 * Vertical panel that inflates its own delay layout and shows LibVLC's current subtitle and audio
 * delays. It wires four buttons to listeners that step those delays and rewrite the hint text. The
 * hints are package-private so those listeners can update them after each click.
 */
package com.jaltero.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltero.goodplayer.R;
import com.jaltero.util.MediaUtil;

import org.videolan.libvlc.LibVLC;

public class SubtitleAudioDelayControl extends LinearLayout{
	private Button audioPlusButton;
	private Button audioMinusButton;
	private Button subtitlePlusButton;
	private Button subtitleMinusButton;
	TextView subtitleDelayHint;
	TextView audioDelayHint;
	public SubtitleAudioDelayControl(Context context, AttributeSet attrs) {
		super(context,attrs);
		setOrientation(LinearLayout.VERTICAL);
		// Inflating with this as root and attach set to true adds the layout's children to this
		// panel, so the findViewById calls below can find them.
		LayoutInflater.from(context).inflate(R.layout.subtitle_audio_delay_control,this,true);
		audioPlusButton = (Button)findViewById(R.id.audio_plus);
		audioMinusButton = (Button)findViewById(R.id.audio_minus);
		subtitlePlusButton = (Button)findViewById(R.id.subtilte_plus);
		subtitleMinusButton = (Button)findViewById(R.id.subtitle_minus);
		subtitleDelayHint = (TextView)findViewById(R.id.subtitle_delay_hint);
		audioDelayHint = (TextView)findViewById(R.id.audio_delay_hint);
		// In edit mode LibVLC is not touched and the hints keep their layout text; with no LibVLC
		// instance both hints show a delay of 0.
		if(!isInEditMode()){
			long subtitleDelay = 0;
			long audioDelay = 0;
			LibVLC libvlc = LibVLC.getExistingInstance();
			if(libvlc != null){
				subtitleDelay = libvlc.getSubtitleDelay();
				audioDelay  = libvlc.getAudioDelay();
			}
			subtitleDelayHint.setText(MediaUtil.formatMillis(subtitleDelay));
			audioDelayHint.setText(MediaUtil.formatMillis(audioDelay));
		}
		audioPlusButton.setOnClickListener(new AudioDelayIncreaseListener(this));
		audioMinusButton.setOnClickListener(new  AudioDelayDecreaseListener(this));
		subtitlePlusButton.setOnClickListener(new SubtitleDelayIncreaseListener(this));
		subtitleMinusButton.setOnClickListener(new SubtitleDelayDecreaseListener(this));
	}
}
