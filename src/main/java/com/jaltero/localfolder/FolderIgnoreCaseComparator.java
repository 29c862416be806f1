/*
 * Gives the order that sortBy uses for the local list's folders. Key 0 compares paths ignoring
 * case, key 1 compares lengths, and other keys give zero. The result is multiplied by the
 * fragment's sortOrder.
 */
package com.jaltero.localfolder;

import java.io.File;
import java.util.Comparator;

class FolderIgnoreCaseComparator implements Comparator {
    final LocalFileListFragment fragment;

    FolderIgnoreCaseComparator(LocalFileListFragment fragment) {
        this.fragment = fragment;
    }

    public int compareFiles(File file1, File file2) {
        int result = 0;
        switch (fragment.sortKey) {
        case 0:
            result = file1.getPath().compareToIgnoreCase(file2.getPath());
            break;
        case 1:
            // java.io.File leaves length() unspecified for directories, so size order among
            // folders depends on the platform.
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
