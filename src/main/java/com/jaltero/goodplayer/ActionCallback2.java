package com.jaltero.goodplayer;

/**
 * Work run once a dialog is confirmed (rename, delete, save playlist, add to download).
 */
public abstract class ActionCallback2 {
    public void run() {
        onAction(null);
    }

    public abstract void onAction(Object obj);
}
