package com.jaltero.goodplayer.interfaces;

/**
 * Receives the actions of the player's control bar.
 */
public interface OnPlayerControlListener {
    void onGoNextButtonClicked();

    void onGoPreviousButtonClicked();

    void onPlayPause();

    /**
     * Moves the playback time by the offset in milliseconds.
     */
    void onSeek(int offset);

    void onSeekTo(long timeInMillis);

    /**
     * Shows the text over the video; null hides it.
     */
    void onShowInfo(String info);

    /**
     * Called when a seek wheel starts turning; returns the time it starts from.
     */
    long onWheelStart();
}
