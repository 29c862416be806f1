/*
 * Receives the binding result for AudioServiceController. On connect, it stores the binder as the
 * controller's service, registers the controller's callback and applies the headset setting
 * captured at bind time. It then refreshes players and notifies connected callbacks. On
 * disconnect, it clears the service and the shared bound flag.
 */
package com.jaltero.goodplayerpro;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jaltero.goodplayer.interfaces.IAudioService;
import com.jaltero.util.Logger;

class AudioServiceConnection implements ServiceConnection {
	
	final AudioServiceController controller;
	final boolean headsetDetection;

	AudioServiceConnection(AudioServiceController controller, boolean headsetDetection) {
		this.controller = controller;
		this.headsetDetection = headsetDetection;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		// A connection that arrives after unbind has already reset bound is ignored, so no
		// callback is registered on it.
		if (AudioServiceController.bound) {
			Logger.debug("AudioServiceContoller", "Service Connected");
			controller.service = (IAudioService) binder;
			controller.service.addAudioCallback(controller.callback);
			controller.service.detectHeadset(headsetDetection);
			controller.updatePlayers();
			controller.notifyServicesConnected();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		Logger.debug("AudioServiceContoller", "Service Disconnected");
		controller.service = null;
		// Clearing bound lets the next bind() start and bind the service again.
		AudioServiceController.bound = false;
	}

}
