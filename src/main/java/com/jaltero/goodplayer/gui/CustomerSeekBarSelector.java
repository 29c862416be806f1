/*
 * A vertical compound view inflated from video_player_seekbar. It exposes the seek bar and the
 * reset button for callers to attach their own listeners, and it offers setters for the title, the
 * three position labels and an optional hint.
 */
package com.jaltero.goodplayer.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaltero.goodplayer.R;

public class CustomerSeekBarSelector extends LinearLayout {
    public final SeekBar speedSeekBar;
    protected final Button resetButton;

    private final TextView seekTitle;
    private final TextView seekTextHint;
    private final TextView leftTextHint;
    private final TextView middleTextHint;
    private final TextView rightTextHint;

    public CustomerSeekBarSelector(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);
        // With attachToRoot set to true, the layout's views become children of this view, so the
        // findViewById calls below find them straight away.
        LayoutInflater.from(context).inflate(R.layout.video_player_seekbar, this, true);

        speedSeekBar = (SeekBar) findViewById(R.id.speed_seek_bar);
        resetButton = (Button) findViewById(R.id.reset);

        seekTitle = (TextView) findViewById(R.id.seek_title);
        seekTextHint = (TextView) findViewById(R.id.seek_text_hint);
        leftTextHint = (TextView) findViewById(R.id.left_text_hint);
        middleTextHint = (TextView) findViewById(R.id.middle_text_hint);
        rightTextHint = (TextView) findViewById(R.id.right_text_hint);
    }

    public void setTitle(int title) {
        seekTitle.setText(title);
    }

    /**
     * Zero is never a valid resource id, so passing 0 leaves that label's current text unchanged.
     * For example, (0, id, 0) changes only the middle label.
     */
    public void setHintResources(final int left, final int middle, final int right) {
        if (0 != left)
            leftTextHint.setText(left);
        if (0 != middle)
            middleTextHint.setText(middle);
        if (0 != right)
            rightTextHint.setText(right);
    }

    /**
     * A null hint hides the label with GONE, so it takes no space. Any non-null string, including
     * an empty one, makes it visible.
     */
    public void setHint(final String hint) {
        seekTextHint.setText(hint);
        seekTextHint.setVisibility(hint != null ? View.VISIBLE : View.GONE);
    }
}
