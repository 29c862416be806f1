/*
 * Maps the on-screen player controls to the activity. Next, previous and play/pause change
 * playback and then restart the default overlay, seeks move the player time, and info text is
 * shown or cleared.
 */
package com.jaltero.goodplayerpro;

import com.jaltero.goodplayer.UiUtils;
import com.jaltero.goodplayer.interfaces.OnPlayerControlListener;

class PlayerControlListener implements OnPlayerControlListener {
    final HustPlayerActivity activity;

    PlayerControlListener(HustPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGoNextButtonClicked() {
        activity.playNext();
        activity.showOverlayDefault();
    }

    @Override
    public void onGoPreviousButtonClicked() {
        activity.playPrevious();
        activity.showOverlayDefault();
    }

    @Override
    public void onPlayPause() {
        if (activity.libVlc.isPlaying())
            activity.pauseMedia();
        else
            activity.playMedia();

        activity.showOverlayDefault();
    }

    @Override
    public void onSeek(int offset) {
        // Relative seeks are ignored until the media reports a length. Negative targets are
        // clamped, so at 3000 with offset -5000 the target becomes 0.
        if (activity.libVlc.getLength() > 0) {
            long time = activity.libVlc.getTime() + offset;
            if (time < 0)
                time = 0;
            activity.libVlc.setTime(time);
            activity.showOverlayDefault();
        }
    }

    @Override
    public void onSeekTo(long timeInMillis) {
        // Unlike onSeek, this updates the time label directly and leaves the overlay alone.
        if (activity.libVlc.getLength() > 0) {
            activity.libVlc.setTime(timeInMillis);
            activity.timeView.setText(UiUtils.formatMillis(timeInMillis));

        }
    }

    @Override
    public void onShowInfo(String info) {
        // A null info string clears the text and restores the default overlay.
        if (info != null) {
            activity.showInfoText(info);
        } else {
            activity.hideInfoNow();
            activity.showOverlayDefault();
        }
    }

    @Override
    public long onWheelStart() {
        // The overlay is held with the same 3600000 value the seek bar uses while dragged, and the
        // current time is returned as the wheel's starting point.
        activity.showOverlay(3600000);
        return activity.libVlc.getTime();

    }
}
