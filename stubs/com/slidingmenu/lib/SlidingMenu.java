/*
 * Stand-in for com.slidingmenu.lib.SlidingMenu of the SlidingMenu library, which no registry
 * serves. Written from its callers: a view, inflatable from XML, with a menu pane behind a content
 * pane. Showing the menu moves the content aside so that only the behind offset of it stays
 * visible; showing the content covers the menu again. No dragging or animation.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {
    private final FrameLayout menuPane;
    private final FrameLayout contentPane;
    private int behindOffset;
    private boolean menuShowing;

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        menuPane = new FrameLayout(context);
        contentPane = new FrameLayout(context);
        // the menu is added first so that the content is drawn over it
        addView(menuPane);
        addView(contentPane);
        menuPane.setVisibility(View.INVISIBLE);
    }

    public void setContent(View view) {
        contentPane.removeAllViews();
        contentPane.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        menuPane.removeAllViews();
        menuPane.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets how many pixels of the content stay visible while the menu shows.
     */
    public void setBehindOffset(int offset) {
        behindOffset = offset;
        requestLayout();
    }

    public void showMenu() {
        menuShowing = true;
        menuPane.setVisibility(View.VISIBLE);
        requestLayout();
    }

    public void showContent() {
        menuShowing = false;
        menuPane.setVisibility(View.INVISIBLE);
        requestLayout();
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    private int menuWidth(int width) {
        return Math.max(0, width - behindOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        contentPane.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), exactHeight);
        menuPane.measure(MeasureSpec.makeMeasureSpec(menuWidth(width), MeasureSpec.EXACTLY), exactHeight);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int menuWidth = menuWidth(width);
        menuPane.layout(0, 0, menuWidth, height);
        int left = menuShowing ? menuWidth : 0;
        contentPane.layout(left, 0, left + width, height);
    }
}
