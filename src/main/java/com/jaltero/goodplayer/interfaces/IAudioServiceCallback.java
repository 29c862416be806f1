package com.jaltero.goodplayer.interfaces;

/**
 * Told by the audio service when its current media or its list changes.
 */
public interface IAudioServiceCallback {

	void update();

}
