/*
 * Forwards each update notification from the audio service to the controller, which refreshes all
 * of its registered players.
 */
package com.jaltero.goodplayerpro;

import com.jaltero.goodplayer.interfaces.IAudioServiceCallback;

class ControllerUpdateCallback implements IAudioServiceCallback {

	final AudioServiceController controller;

	ControllerUpdateCallback(AudioServiceController controller) {
		this.controller = controller;
	}

	@Override
	public void update() {
		controller.updatePlayers();
	}

}
