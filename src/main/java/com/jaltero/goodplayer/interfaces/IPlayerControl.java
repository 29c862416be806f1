package com.jaltero.goodplayer.interfaces;

/**
 * The player's control bar. Implementations are views.
 */
public interface IPlayerControl {
    void setOnPlayerControlListener(OnPlayerControlListener listener);

    /**
     * Shows the play or the pause state.
     */
    void setState(boolean isPlaying);

    void setSeekable(boolean isSeekable);
}
