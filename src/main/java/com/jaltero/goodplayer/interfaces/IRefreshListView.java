package com.jaltero.goodplayer.interfaces;

/**
 * A screen whose list can be reloaded from the main menu's refresh item.
 */
public interface IRefreshListView {
    void refreshListView();
}
