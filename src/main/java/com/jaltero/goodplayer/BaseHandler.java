package com.jaltero.goodplayer;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * A Handler that holds its owner weakly, so a pending message does not keep an activity alive.
 * getOwner() gives null once the owner has been collected.
 */
public class BaseHandler<T> extends Handler {

    private final WeakReference<T> owner;

    public BaseHandler(T owner) {
        this.owner = new WeakReference<T>(owner);
    }

    public T getOwner() {
        return owner.get();
    }
}
