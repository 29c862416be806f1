package com.jaltero.goodplayer.interfaces;

/**
 * A screen that shows the audio service's current media; AudioServiceController updates it.
 */
public interface IAudioPlayer {

	void update();

}
