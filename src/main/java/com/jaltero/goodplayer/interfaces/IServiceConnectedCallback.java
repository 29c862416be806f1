package com.jaltero.goodplayer.interfaces;

/**
 * Told once the audio service is bound.
 */
public interface IServiceConnectedCallback {
    void onServicesConnected();
}
