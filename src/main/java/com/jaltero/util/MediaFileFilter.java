/*
 * Accepts folders that are not hidden and not on MediaItem.FOLDER_BLACKLIST, and files whose
 * lowercased extension is in MediaUtil's audio or video sets.
 */
package com.jaltero.util;

import com.jaltero.goodplayer.MediaItem;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public class MediaFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        if (file.isHidden()) {
            return false;
        }
        // The blacklist is checked against the lowercased full path; a blacklisted folder falls
        // through to the extension test below.
        if (file.isDirectory() && !MediaItem.FOLDER_BLACKLIST.contains(file.getPath().toLowerCase(Locale.getDefault()))) {
            return true;
        }
        String lowerCase = file.getName().toLowerCase(Locale.getDefault());
        int dotIndex = lowerCase.lastIndexOf(".");
        if (dotIndex == -1) {
            return false;
        }
        // The suffix keeps its dot, e.g. Song.MP3 gives .mp3.
        lowerCase = lowerCase.substring(dotIndex);
        return MediaUtil.audioExtensions.contains(lowerCase) || MediaUtil.videoExtensions.contains(lowerCase);
    }
}
