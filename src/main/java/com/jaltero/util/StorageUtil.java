/*
 * Collects static helpers for files and storage paths, network checks, and starting thumbnail work
 * on its own thread. getUniqueFileName uses numberedNamePattern and repeated existence checks to
 * pick a free name. getLogDir and getDownloadDir create their directories on demand before
 * returning them. Beyond a fixed extension-to-code map and the log tag used by getDownloadDir, the
 * class keeps no state.
 */
package com.jaltero.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import com.jaltero.goodplayer.UiUtils;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorageUtil {

    /**
     * Matches a name that ends in a number in parentheses, so "clip(2)" gives base "clip" and
     * index "2". The number must come last, right before the extension.
     */
    private static final Pattern numberedNamePattern = Pattern.compile("^(.*)\\((\\d+)\\)$", Pattern.CASE_INSENSITIVE);

    /**
     * Keys are lower-case extensions without the dot, plus the words "file" and "folder"; values
     * are one-letter codes, with related formats sharing a code.
     */
    private static HashMap<String, String> extensionCategoryMap = new HashMap<String, String>();
    static {
        extensionCategoryMap.put("mid", "C");
        extensionCategoryMap.put("wav", "C");
        extensionCategoryMap.put("voc", "C");
        extensionCategoryMap.put("mp3", "C");
        extensionCategoryMap.put("ape", "C");
        extensionCategoryMap.put("wma", "C");
        extensionCategoryMap.put("ogg", "C");
        extensionCategoryMap.put("amr", "C");

        extensionCategoryMap.put("mp4", "B");
        extensionCategoryMap.put("flv", "B");
        extensionCategoryMap.put("avi", "B");
        extensionCategoryMap.put("3gp", "B");
        extensionCategoryMap.put("mov", "B");
        extensionCategoryMap.put("asf", "B");
        extensionCategoryMap.put("wmv", "B");
        extensionCategoryMap.put("mkv", "B");
        extensionCategoryMap.put("mpeg", "B");

        extensionCategoryMap.put("jpg", "F");
        extensionCategoryMap.put("jpeg", "F");
        extensionCategoryMap.put("gif", "F");
        extensionCategoryMap.put("png", "F");
        extensionCategoryMap.put("bmp", "F");

        extensionCategoryMap.put("apk", "E");

        extensionCategoryMap.put("xls", "I");

        extensionCategoryMap.put("doc", "K");
        extensionCategoryMap.put("docx", "K");
        extensionCategoryMap.put("wps", "K");

        extensionCategoryMap.put("txt", "D");

        extensionCategoryMap.put("ppt", "J");
        extensionCategoryMap.put("pptx", "J");

        extensionCategoryMap.put("rar", "H");
        extensionCategoryMap.put("zip", "H");

        extensionCategoryMap.put("file", "G");
        extensionCategoryMap.put("folder", "A");
    }

    static String logTag = "HustUtil";

    /**
     * Each call starts a new, unpooled thread running ThumbnailTask with the given size and
     * callback, then returns at once. The Runnable r is handed to the task, not run here.
     */
    public static void runInBackground(String filePath, int width, int height, Runnable r) {
        new Thread(new ThumbnailTask(filePath, width, height, r)).start();
    }

    /**
     * 判断外部存储空间是否可用
     * 
     * @return true or false
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 检测网络是否可用
     * 
     * @param context
     * @return true 可用；false 不可用
     */
    public static boolean isNetworkAvailable(final Context context) {
        // A null context reports no network instead of throwing. Otherwise only the connected
        // state of the active network counts.
        if (context == null) {
            return false;
        }
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Returns true both when the file was deleted and when it did not exist. It returns false when
     * delete fails or an exception is thrown.
     */
    public static boolean deleteFileIfExists(String path, String name) {
        try {
            final File file = new File(path, name);
            if (file.exists()) {
                return file.delete();
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static File getLogDir() {
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/log";
        File file = new File(filePath);
        if (!file.exists()) {
            // mkdirs can fail without notice; the File is returned either way.
            file.mkdirs();
        }
        return file;
    }

    /**
     * 获取一个唯一文件名
     * 
     * @param directory
     *            目录
     * @param fileName
     *            文件名，可含扩展名
     * @return 返回一个唯一文件名
     */
    public static String getUniqueFileName(String directory, String fileName) {
        String nameWithoutExt;
        String fileExt;
        int pos;

        // A new name is built only when this one is taken. The extension is split at the last dot,
        // so "a.tar.gz" keeps ".gz", and a trailing "(n)" seeds the counter.
        if (new File(directory, fileName).exists()) {
            pos = fileName.lastIndexOf('.');
            if (pos > -1) {
                nameWithoutExt = fileName.substring(0, pos);
                fileExt = fileName.substring(pos);
            } else {
                nameWithoutExt = fileName;
                fileExt = "";
            }

            int count = 0;
            Matcher matcher = numberedNamePattern.matcher(nameWithoutExt);

            String baseName = null;

            if (matcher.find()) {
                baseName = matcher.group(1);

                final String indexText = matcher.group(2);
                // 0 is passed as the fallback for the captured digits.
                count = NumberParser.parseIntOrDefault(indexText, 0);
            } else {
                baseName = nameWithoutExt;
            }

            String newName = null;
            // The counter is raised before each try, and new names use an underscore, not
            // parentheses. For an existing "clip(2).mp4" the first try is "clip_3.mp4". For
            // "clip.mp4" it is "clip_1.mp4", then "clip_2.mp4" while that is taken.
            do {
                ++count;
                newName = baseName + "_" + count + fileExt;
            } while (new File(directory, newName).exists());

            return newName;
        }

        return fileName;
    }

    /**
     * 判断WIFI网络是否连接上
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo netInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public static File getExternalStorageDir() {
        return Environment.getExternalStorageDirectory();
    }

    public static boolean fileExists(String dir, String filename) {
        // The directory and name are joined with File.separator, so dir should be given without a
        // trailing separator.
        String filePath = dir + File.separator + filename;
        return new File(filePath).exists();
    }

    public static long getAvailableStorageSize() {
        File path = getExternalStorageDir();
        StatFs stat = new StatFs(path.getAbsolutePath());
        // Both counts are held as long before multiplying, so 1,000,000 free blocks of 4096 bytes
        // give 4,096,000,000 without int overflow.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    public static File getDownloadDir() {
        String externalDir[] = UiUtils.getStorageDirectories();
        int len = externalDir.length;
        // The last entry of UiUtils.getStorageDirectories is used, and an empty array throws
        // ArrayIndexOutOfBoundsException.
        String downloadDir = externalDir[len - 1] + "/Download";
        Logger.debug(logTag, "downloadDir:" + downloadDir);
        File file = new File(downloadDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }
}
