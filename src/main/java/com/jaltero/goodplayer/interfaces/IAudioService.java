package com.jaltero.goodplayer.interfaces;

import com.jaltero.goodplayer.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio service's binder. AudioServiceController calls some of these methods by name through
 * reflection, so names and parameter types must stay as they are (hidenNotification included).
 */
public interface IAudioService {

	void addAudioCallback(IAudioServiceCallback callback);

	void removeAudioCallback(IAudioServiceCallback callback);

	void detectHeadset(boolean enable);

	void loadMedia(List<MediaItem> mediaList, int index, boolean playBackground);

	void setupMedialist(List<MediaItem> mediaList);

	void loadPlaylist(String list, String target);

	MediaItem getCurrentMedia();

	ArrayList<MediaItem> getMediaList();

	void setCurrentMedia(int index);

	void goNext();

	void goPrevious();

	void setRepeatType(int type);

	void shuffle();

	boolean isShuffling();

	void play();

	void pause();

	void stop();

	boolean isPlaying();

	boolean hasMedia();

	void showNotification();

	void hidenNotification();

	void stopService();

}
