/*
 * Orders MediaItem objects by title ignoring case when sortKey is 0, or by length when it is 1;
 * any other key makes every pair equal. The result is multiplied by sortOrder, so 1 keeps
 * ascending order and -1 reverses it.
 */
package com.jaltero.util;

import com.jaltero.goodplayer.MediaItem;

import java.util.Comparator;

public class MediaItemComparator implements Comparator {
    private int sortKey;
    private int sortOrder;

    public MediaItemComparator() {
        this.sortKey = 0;
        this.sortOrder = 1;
    }

    public MediaItemComparator(int sortKey, int sortOrder) {
        this.sortKey = 0;
        this.sortOrder = 1;
        this.sortKey = sortKey;
        this.sortOrder = sortOrder;
    }

    public int compareMediaItems(MediaItem mediaItem, MediaItem mediaItem2) {
        int result = 0;
        switch (this.sortKey) {
            case 0:
                result = mediaItem.getTitle().compareToIgnoreCase(mediaItem2.getTitle());
                break;
            case 1:
                result = Long.valueOf(mediaItem.getLength()).compareTo(Long.valueOf(mediaItem2.getLength()));
                break;
            default:
                break;
        }
        return result * this.sortOrder;
    }

    @Override
    public int compare(Object obj, Object obj2) {
        // As a raw Comparator, any argument that is not a MediaItem throws ClassCastException.
        return compareMediaItems((MediaItem) obj, (MediaItem) obj2);
    }
}
