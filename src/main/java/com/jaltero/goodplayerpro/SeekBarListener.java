/*
 * Lets the user scrub the playback seek bar, keeping the overlay open while the thumb is held and
 * restoring it on release.
 */
package com.jaltero.goodplayerpro;

import android.widget.SeekBar;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final HustPlayerActivity activity;

    SeekBarListener(HustPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Only user drags seek. The progress goes straight to setTime, so the bar works on the
        // player's time scale, and the same value feeds both text views.
        if (fromUser) {
            activity.libVlc.setTime(progress);
            activity.updateProgress();
            activity.timeView.setText(com.jaltero.goodplayer.UiUtils.formatMillis(progress));

            activity.showInfoText(com.jaltero.goodplayer.UiUtils.formatMillis(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        activity.overlayDisabled = true;
        activity.showOverlay(3600000);

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        activity.overlayDisabled = false;
        activity.showOverlayDefault();
        activity.hideInfoNow();
    }
}
