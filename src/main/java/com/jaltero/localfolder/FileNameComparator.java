package com.jaltero.localfolder;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

/**
 * Same rule as FolderNameComparator, used for files: upper-cased path in the default locale, or
 * length, times sortOrder.
 */
class FileNameComparator implements Comparator {
    final LocalFileListFragment fragment;

    FileNameComparator(LocalFileListFragment fragment) {
        this.fragment = fragment;
    }

    public int compareFiles(File file, File file1) {
        int i = 0;
        switch (fragment.sortKey) {
        case 0:
            i = file.getPath().toUpperCase(Locale.getDefault()).compareTo(file1.getPath().toUpperCase(Locale.getDefault()));
            break;
        case 1:
            i = Long.valueOf(file.length()).compareTo(Long.valueOf(file1.length()));
            break;
        default:
            break;
        }
        // With sortOrder -1 the comparison flips, so the list runs descending.
        return i * fragment.sortOrder;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareFiles((File) o1, (File) o2);
    }
}
