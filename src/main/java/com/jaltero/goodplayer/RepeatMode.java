package com.jaltero.goodplayer;

/**
 * Playlist repeat mode. The ordinal is what is sent to the audio service and stored in the
 * "repeat_type" preference, so the order must stay ONCE, SINGLE, All.
 */
public enum RepeatMode {
    ONCE,
    SINGLE,
    All
}
