/*
 * Orders MediaObject instances: key 0 compares titles ignoring case, key 1 compares lengths, other
 * keys return 0. sortOrder scales the result; with -1 a shorter item sorts after a longer one.
 */
package com.jaltero.util;

import com.jaltero.network.MediaObject;

import java.util.Comparator;

public class MediaObjectComparator implements Comparator {
    private int sortKey;
    private int sortOrder;

    public MediaObjectComparator() {
        this.sortKey = 0;
        this.sortOrder = 1;
    }

    /**
     * The defaults are assigned and then overwritten by the arguments.
     */
    public MediaObjectComparator(int sortKey, int sortOrder) {
        this.sortKey = 0;
        this.sortOrder = 1;
        this.sortKey = sortKey;
        this.sortOrder = sortOrder;
    }

    public int compareMediaObjects(MediaObject obj1, MediaObject obj2) {
        int result = 0;
        switch (this.sortKey) {
            case 0:
                result = obj1.getTitle().compareToIgnoreCase(obj2.getTitle());
                break;
            case 1:
                result = Long.valueOf(obj1.getLength()).compareTo(Long.valueOf(obj2.getLength()));
                break;
        }
        return result * this.sortOrder;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareMediaObjects((MediaObject)obj1, (MediaObject)obj2);
    }
}
