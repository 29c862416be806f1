/*
 * Lowers playback volume to 36 on a transient focus loss, with or without ducking. Any other focus
 * change, including a permanent loss or a gain, restores the volume to 100.
 */
package com.jaltero.goodplayerpro;

import android.media.AudioManager;

import org.videolan.libvlc.LibVLC;

class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

	// 包含该listener实例的服务
	final AudioService audioService;

	AudioFocusListener(AudioService audioService) {
		this.audioService = audioService;
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			LibVLC.getExistingInstance().setVolume(36);// 暂时失去音频焦点时降低音量
			break;

		default:
			LibVLC.getExistingInstance().setVolume(100);
		}
	}
	
}
