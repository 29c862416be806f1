/*
 * Confirms a dialog by playing the previous item; the button index is ignored, so any button using
 * this listener does the same.
 */
package com.jaltero.goodplayerpro;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final HustPlayerActivity activity;

    ConfirmClickListener(HustPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.playPrevious();
    }
}
