package com.jaltero.goodplayer.interfaces;

/**
 * A screen that enters multi-select (contextual action bar) from the main menu's edit item.
 */
public interface IActionModeListener {
    void startActionMode();
}
