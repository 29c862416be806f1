/*
 * Orders the local list's folders for refreshListView. Key 0 compares upper-cased paths, key 1
 * compares File.length(), and any other key gives 0. The result is then multiplied by the
 * fragment's sortOrder.
 */
package com.jaltero.localfolder;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

class FolderNameComparator implements Comparator {
    final LocalFileListFragment fragment;

    FolderNameComparator(LocalFileListFragment fragment) {
        this.fragment = fragment;
    }

    public int compareFiles(File file1, File file2) {
        int result = 0;
        switch (fragment.sortKey) {
        case 0:
            // Upper-casing uses the device's default locale, so the folder order can differ
            // between locales.
            result = file1.getPath().toUpperCase(Locale.getDefault()).compareTo(file2.getPath().toUpperCase(Locale.getDefault()));
            break;
        case 1:
            result = Long.valueOf(file1.length()).compareTo(Long.valueOf(file2.length()));
            break;
        default:
            break;
        }
        return result * fragment.sortOrder;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareFiles((File) o1, (File) o2);
    }
}
