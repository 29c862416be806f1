/*
 * Turns taps and wheel drags into calls on one OnPlayerControlListener, and shows the player's
 * state through setState and setSeekable. The constructor builds a vertical layout with a row of
 * five image buttons above a SeekBar used as the wheel. A drag follows three callbacks in order:
 * onStartTrackingTouch asks the listener for the start time, onProgressChanged turns the wheel
 * position into an offset from that time, and onStopTrackingTouch puts the wheel back in the
 * middle and hides the info text.
 */
package com.jaltero.goodplayer.widget;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.jaltero.goodplayer.interfaces.IPlayerControl;
import com.jaltero.goodplayer.interfaces.OnPlayerControlListener;

/**
 * The player's control bar: previous, rewind, play/pause, forward and next buttons over a seek
 * wheel. The wheel rests in the middle; dragging it moves the time up to five minutes either way
 * from where the drag started, and it springs back to the middle when let go.
 */
public class PlayerControlClassic extends LinearLayout implements IPlayerControl, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    /** Offset of one rewind or forward click, in milliseconds. */
    private static final int JUMP_MILLIS = 10000;
    /** Seconds the wheel reaches on each side of its middle. */
    private static final int WHEEL_SECONDS = 300;

    private final ImageButton previousButton;
    private final ImageButton rewindButton;
    private final ImageButton playPauseButton;
    private final ImageButton forwardButton;
    private final ImageButton nextButton;
    private final SeekBar wheel;

    private OnPlayerControlListener listener;
    private long wheelStartTime;

    public PlayerControlClassic(Context context) {
        super(context);
        setOrientation(VERTICAL);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        previousButton = addButton(buttons, android.R.drawable.ic_media_previous);
        rewindButton = addButton(buttons, android.R.drawable.ic_media_rew);
        playPauseButton = addButton(buttons, android.R.drawable.ic_media_play);
        forwardButton = addButton(buttons, android.R.drawable.ic_media_ff);
        nextButton = addButton(buttons, android.R.drawable.ic_media_next);
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        wheel = new SeekBar(context);
        // Each wheel step is one second: max 600 with the resting progress at 300, so progress 360
        // means +60 s and 240 means −60 s.
        wheel.setMax(2 * WHEEL_SECONDS);
        wheel.setProgress(WHEEL_SECONDS);
        wheel.setOnSeekBarChangeListener(this);
        addView(wheel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private ImageButton addButton(LinearLayout row, int iconId) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(iconId);
        button.setOnClickListener(this);
        // Width 0 with weight 1 gives the five buttons equal shares of the row's width.
        row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    @Override
    public void setOnPlayerControlListener(OnPlayerControlListener listener) {
        this.listener = listener;
    }

    @Override
    public void setState(boolean isPlaying) {
        // While playing, the button shows the pause icon.
        playPauseButton.setImageResource(isPlaying ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
    }

    @Override
    public void setSeekable(boolean isSeekable) {
        // Only seeking is switched off; previous, play/pause and next stay enabled.
        rewindButton.setEnabled(isSeekable);
        forwardButton.setEnabled(isSeekable);
        wheel.setEnabled(isSeekable);
    }

    @Override
    public void onClick(View v) {
        if (listener == null)
            return;
        // The views are compared by identity against the buttons kept in the fields.
        if (v == playPauseButton)
            listener.onPlayPause();
        else if (v == previousButton)
            listener.onGoPreviousButtonClicked();
        else if (v == nextButton)
            listener.onGoNextButtonClicked();
        else if (v == rewindButton)
            listener.onSeek(-JUMP_MILLIS);
        else if (v == forwardButton)
            listener.onSeek(JUMP_MILLIS);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Without a listener, wheelStartTime keeps the value from the previous drag.
        if (listener != null)
            wheelStartTime = listener.onWheelStart();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The reset in onStopTrackingTouch arrives here with fromUser false, so springing back
        // never seeks.
        if (!fromUser || listener == null)
            return;
        // Every offset is measured from the fixed start time. Example: progress 240 with a start
        // of 30000 ms gives an offset of −60000 and max(0, −30000) = 0, so the text reads "-01:00
        // (00:00)".
        long offset = (progress - WHEEL_SECONDS) * 1000L;
        long time = Math.max(0, wheelStartTime + offset);
        listener.onSeekTo(time);
        // The sign is added by hand because only the absolute offset is formatted.
        listener.onShowInfo(String.format("%s%s (%s)", offset >= 0 ? "+" : "-",
                DateUtils.formatElapsedTime(Math.abs(offset) / 1000), DateUtils.formatElapsedTime(time / 1000)));
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Setting the progress from code reaches onProgressChanged with fromUser false, so this
        // causes no seek.
        seekBar.setProgress(WHEEL_SECONDS);
        if (listener != null)
            listener.onShowInfo(null);
    }
}
