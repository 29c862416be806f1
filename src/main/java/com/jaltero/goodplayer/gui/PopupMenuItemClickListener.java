/*
 * Forwards a popup menu click to SearchActivity.handleSearchMenuItem, together with the list
 * position captured when the menu was built, and returns its result as the consumed flag.
 */
package com.jaltero.goodplayer.gui;

import android.view.MenuItem;
import android.widget.PopupMenu;

class PopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final SearchActivity activity;
    final int position;

    PopupMenuItemClickListener(SearchActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return activity.handleSearchMenuItem(item, position);
    }
}
