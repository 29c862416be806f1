package com.jaltero.goodplayer.interfaces;

/**
 * A screen whose list can be sorted from the main menu; the key is 0 for name and 1 for size.
 */
public interface ISortable {
    void sortBy(int key);
}
