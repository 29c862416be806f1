/*
 * Orders files by the local file list fragment's sortKey and sortOrder. Key 0 compares paths after
 * upper-casing them, key 1 compares byte lengths, and any other key makes all files equal.
 * refreshListView uses it to sort files.
 */
package com.jaltero.localfolder;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

class FileNameComparator implements Comparator {
    final LocalFileListFragment fragment;

    FileNameComparator(LocalFileListFragment fragment) {
        this.fragment = fragment;
    }

    public int compareFiles(File file1, File file2) {
        int result = 0;
        switch (fragment.sortKey) {
        case 0:
            // Upper-casing with the device locale makes the order locale dependent. For example, a
            // Turkish locale maps "i" to a dotted capital letter.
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
