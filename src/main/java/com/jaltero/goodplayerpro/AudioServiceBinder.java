/*
 * Turns each IAudioService call into a call on the AudioService it wraps, so all state lives in
 * the service and nothing is kept here. User moves pass force true, so they change items even
 * under the SINGLE repeat mode.
 */
package com.jaltero.goodplayerpro;

import android.os.Binder;

import com.jaltero.goodplayer.MediaItem;
import com.jaltero.goodplayer.RepeatMode;
import com.jaltero.goodplayer.interfaces.IAudioService;
import com.jaltero.goodplayer.interfaces.IAudioServiceCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The binder AudioService returns from onBind; AudioServiceConnection casts it to IAudioService.
 */
class AudioServiceBinder extends Binder implements IAudioService {

	final AudioService service;

	AudioServiceBinder(AudioService service) {
		this.service = service;
	}

	@Override
	public void addAudioCallback(IAudioServiceCallback callback) {
		// AudioServiceController adds the same callback on every bind.
		if (!service.callbacks.contains(callback))
			service.callbacks.add(callback);
	}

	@Override
	public void removeAudioCallback(IAudioServiceCallback callback) {
		// Removing a callback that was never added leaves the list as it is.
		service.callbacks.remove(callback);
	}

	@Override
	public void detectHeadset(boolean enable) {
		service.headsetDetectionEnabled = enable;
	}

	@Override
	public void loadMedia(List<MediaItem> mediaList, int index, boolean playBackground) {
		// playBackground is not forwarded; the service's loadMedia opens the player screen in
		// every case.
		service.loadMedia(mediaList, index);
	}

	@Override
	public void setupMedialist(List<MediaItem> mediaList) {
		service.setupMedialist(mediaList);
	}

	@Override
	public void loadPlaylist(String list, String target) {
		service.loadPlaylist(list, target);
	}

	@Override
	public MediaItem getCurrentMedia() {
		return service.currentMedia;
	}

	@Override
	public ArrayList<MediaItem> getMediaList() {
		// This is the service's own list; loadMedia and setupMedialist replace it with a new copy,
		// so a list taken earlier keeps the old items.
		return service.mediaList;
	}

	@Override
	public void setCurrentMedia(int index) {
		service.setCurrentMedia(index);
	}

	@Override
	public void goNext() {
		service.next(true);
	}

	@Override
	public void goPrevious() {
		service.previous(true);
	}

	@Override
	public void setRepeatType(int type) {
		// The ordinal of RepeatMode: 0 ONCE, 1 SINGLE, 2 All.
		service.repeatType = RepeatMode.values()[type];
	}

	@Override
	public void shuffle() {
		service.shuffle();
	}

	@Override
	public boolean isShuffling() {
		return service.shuffling;
	}

	@Override
	public void play() {
		service.play();
	}

	@Override
	public void pause() {
		service.pause();
	}

	@Override
	public void stop() {
		service.stop();
	}

	@Override
	public boolean isPlaying() {
		return service.libVLC.isPlaying();
	}

	@Override
	public boolean hasMedia() {
		// False before any list is loaded and after an empty list is set up.
		return service.currentMedia != null;
	}

	@Override
	public void showNotification() {
		service.showNotification();
	}

	@Override
	public void hidenNotification() {
		service.hideNotification();
	}

	@Override
	public void stopService() {
		// Stopping first releases the audio focus and removes the notification; then the service
		// ends itself.
		service.stop();
		service.stopSelf();
	}

}
