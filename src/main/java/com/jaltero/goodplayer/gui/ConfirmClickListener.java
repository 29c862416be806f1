/*
 * Yes-button handler for the confirmation dialog that runs the given callback, doing nothing when
 * the callback is null.
 */
package com.jaltero.goodplayer.gui;

import android.content.DialogInterface;

import com.jaltero.goodplayer.ActionCallback2;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
    final ActionCallback2 callback;

    ConfirmClickListener(ActionCallback2 callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(callback != null)
            callback.run();
    }
}
