/*
 * Collects helpers for formatting sizes and speeds, checking file types and URL schemes, reading
 * text files, and turning playlist files into lists of NetworkFileInfo. The static block builds
 * the extension sets and the regex strings from the MediaItem arrays once, when the class loads,
 * and the type checks compile those strings again on every call. Each playlist parser (m3u, asx,
 * plain URL list and cue sheet) first empties the caller's list. It then reads the whole file
 * through readFileText, which picks a charset with DownloadUtils.detectEncoding, and fills the
 * list in file order. File names for entries come from getFileNameFromPath, and encodeUrlPath
 * percent-encodes only the path part of a URL.
 */
package com.jaltero.util;

import android.net.Uri;
import android.text.TextUtils;

import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.goodplayer.MediaItem;
import com.jaltero.goodplayerpro.GoodPlayerApplication;
import com.jaltero.network.NetworkFileInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Pattern;

import org.videolan.libvlc.LibVLC;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 一些通用的实用函数
 */
public class MediaUtil {
    public static String httpScheme = "http";
    public static String httpsScheme = "https";
    /**
     * Filled once in the static block with the MediaItem entries exactly as listed, leading
     * character included, so a lookup must use the same form.
     */
    public static final HashSet<String> audioExtensions, videoExtensions;
    /**
     * These are regex source strings, not compiled Patterns; each one is compiled again on every
     * isAudioFile, isVideoFile or isSubtitleFile call.
     */
    public static final String audioExtensionPattern, videoExtensionPattern;
    public static final String subtitleExtensionPattern;

    static {
        String[] audioExtensionList = MediaItem.AUDIO_EXTENSIONS;
        String[] videoExtensionList = MediaItem.VIDEO_EXTENSIONS;
        String[] subtitleExtensionList = MediaItem.SUBTITLE_EXTENSIONS;
        audioExtensions = new HashSet<String>();
        for (int i = 0, n = audioExtensionList.length; i < n; ++i) {
            audioExtensions.add(audioExtensionList[i]);
        }
        videoExtensions = new HashSet<String>();
        for (int i = 0, n = videoExtensionList.length; i < n; ++i) {
            videoExtensions.add(videoExtensionList[i]);
        }
        // Each pattern is an alternation anchored to the end of the name, so entries ".mp3" and
        // ".ogg" give \.(mp3|ogg)$. The same builder is emptied with delete between patterns, and
        // 115 is only its starting capacity.
        StringBuilder sb = new StringBuilder(115);
        // substring(1) drops the first character of every entry, and the rest goes into the regex
        // unescaped. Element 0 is read without a length check, so an empty extension array makes
        // class initialization fail.
        sb.append("\\.(").append(audioExtensionList[0].substring(1));
        for (int i = 1; i < audioExtensionList.length; ++i) {
            sb.append('|').append(audioExtensionList[i].substring(1));
        }
        sb.append(")$");
        audioExtensionPattern = sb.toString();
        sb.delete(0, sb.length());
        sb.append("\\.(").append(videoExtensionList[0].substring(1));
        for (int i = 1; i < videoExtensionList.length; ++i) {
            sb.append('|').append(videoExtensionList[i].substring(1));
        }
        sb.append(")$");
        videoExtensionPattern = sb.toString();

        sb.delete(0, sb.length());
        sb.append("\\.(").append(subtitleExtensionList[0].substring(1));
        for (int i = 1; i < subtitleExtensionList.length; ++i) {
            sb.append('|').append(subtitleExtensionList[i].substring(1));
        }
        sb.append(")$");
        subtitleExtensionPattern = sb.toString();
    }

    /**
     * 格式化文件大小
     * 
     * @param size
     *            bytes
     * @return 格式化后的字符串
     */
    public static String formatFileSize(float size) {
        // Thresholds step by 1024, and each unit keeps two decimals in the default locale. So 1536
        // gives "1.50K" ("1,50K" where a comma is the decimal mark) and 3221225472 gives "3.00G".
        // Below 1024 the fraction is cut off, so 1023.9 gives "1023B".
        if (size < 0) {
            return "unknown";
        } else if (size < 1024) {
            return String.format(Locale.getDefault(), "%dB", (int) size);
        } else if (size < 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.2fK", size / 1024);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.2fM", size / (1024 * 1024));
        } else {
            return String.format(Locale.getDefault(), "%.2fG", size / (1024 * 1024 * 1024));
        }
    }

    /**
     * 格式化毫秒
     * 
     * @param ms
     *            毫秒数
     * @return 字符串形式
     */
    public static String formatMillis(long ms) {
        // Locale.US keeps the digits ASCII whatever the device language; 1500 gives "1500ms" with
        // no conversion to seconds.
        return String.format(Locale.US, "%dms", ms);
    }

    /**
     * 从路径中获取文件名
     * 
     * @param path
     *            文件路径
     * @return 文件名，如123.mp4
     */
    public static String getFileNameFromPath(String path) {
        if (path == null) {
            return null;
        }
        // Only one trailing slash is removed, so "/a/b/" yields "b" while "/a/b//" yields an empty
        // name.
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String fileName;
        int start = path.lastIndexOf("/");
        // A path without any slash, such as "movie.mkv", is taken whole as the name.
        if (start != -1 && start + 1 <= path.length()) {
            fileName = path.substring(start + 1, path.length());
        } else {
            fileName = path;
        }
        try {
            // The file name is URL-decoded as UTF-8, so "%20" and "+" both become a space. A name
            // that is not valid percent-encoding, such as "100% live.mp3", is kept as it is.
            fileName = URLDecoder.decode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return fileName;
    }

    /**
     * 根据数据检测字符集：us-ascii，utf-8，gb18030，其余按utf-8处理
     * 
     * @param data
     *            文本数据
     * @return 字符集
     */
    public static String detectCharset(byte[] data) {
        int charset = DownloadUtils.detectEncoding(data);
        switch (charset) {
            case 0:
                return "us-ascii";
            case 1:
                return "utf-8";
            case 2:
                return "gb18030";
        }
        return "utf-8";
    }

    /**
     * 写文本文件
     * 
     * @param name
     *            路径
     * @param content
     *            要写的内容
     */
    public static void writeTextFile(String name, String content) {
        // The name is resolved under the app's internal files directory, and getFilesDirFilePath
        // itself creates an empty file there when none exists.
        File file = new File(getFilesDirFilePath(name));
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fos = null;
        BufferedWriter writer = null;
        try {
            // FileOutputStream opened without append truncates the file, so earlier content is
            // replaced. The writer uses the platform default charset.
            fos = new FileOutputStream(file);
            writer = new BufferedWriter(new OutputStreamWriter(fos));
            writer.write(content);
            writer.flush();
            // The path is recorded in MediaDatabase only after the write and flush succeed. On an
            // IOException the record is skipped and the error is only printed.
            MediaDatabase.getInstance(GoodPlayerApplication.getAppContext()).addFilePath(file.getAbsolutePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (writer != null)
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * 解析m3u
     * 
     * @param path
     *            m3u解析路径
     * @param results
     *            结构化后的数据
     */
    public static void parseM3u(String path, ArrayList<NetworkFileInfo> results) {
        // The caller's list is emptied first, so it ends up holding only this playlist's entries.
        // An unreadable file reads as empty text and leaves the list empty.
        results.clear();
        String name = "unknown";
        String pathName;
        String content = readFileText(path);
        // readFileText ends every line with "\n" whatever line endings the file used, so splitting
        // on "\n" also works for CRLF files.
        String[] strings = content.split("\n");
        for (String str : strings) {
            if (str.startsWith("#EXTM3U")) {
                continue;
            }
            if (str.startsWith("#EXTINF:")) {
                // The title is the trimmed text after the first comma, so "#EXTINF:215,Artist -
                // Song" gives "Artist - Song". Without a comma, "#EXTINF:215" gives "215". The
                // name is held until the next URL line.
                int start = str.indexOf(",");
                if (start != -1 && start + 1 <= str.length()) {
                    name = str.substring(start + 1).trim();
                } else {
                    name = str.substring("#EXTINF:".length()).trim();
                }
            } else {
                // Other tags and comment lines are skipped.
                if (str.startsWith("#")) {
                    continue;
                }
                if (str.trim().length() > 0) {
                    String url = str.trim();
                    if (url.contains("://")) {
                        pathName = url;
                    } else {
                        int i = path.lastIndexOf("/") + 1;
                        String directory = path.substring(0, i);
                        pathName = "file://" + directory + url;
                        name = getFileNameFromPath(pathName);
                    }
                    // The name is reset after an entry is added, so an absolute URL with no
                    // "#EXTINF" line of its own is named after its file.
                    if (name.equals("unknown")) {
                        name = getFileNameFromPath(pathName);
                    }
                    NetworkFileInfo info = new NetworkFileInfo(name, pathName);
                    results.add(info);
                    name = "unknown";
                }
            }
        }
    }

    /**
     * 格式化速度
     * 
     * @param speed
     *            速度
     * @return 格式化的速度用于显示
     */
    public static String formatSpeed(float speed) {
        // Same 1024 steps as formatFileSize, but a negative speed reads "0B/S" instead of
        // "unknown"; 2048 gives "2.00K/S".
        if (speed < 0) {
            return String.format(Locale.getDefault(), "%dB/S", 0);
        } else if (speed < 1024) {
            return String.format(Locale.getDefault(), "%dB/S", (int) speed);
        } else if (speed < 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.2fK/S", speed / 1024);
        } else if (speed < 1024 * 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.2fM/S", speed / (1024 * 1024));
        } else {
            return String.format(Locale.getDefault(), "%.2fG/S", speed / (1024 * 1024 * 1024));
        }
    }

    /**
     * 获取内置存储卡文件路径
     * 
     * @param filePath
     *            文件路径
     * @return 路径的相对于内置路径的绝对文件路径
     */
    public static String getFilesDirFilePath(String filePath) {
        // Merely asking for the path creates the file as a side effect. If a parent directory
        // named in filePath does not exist, createNewFile throws, the error is printed, and the
        // path is still returned.
        String path = GoodPlayerApplication.getAppContext().getFilesDir().getAbsolutePath() + "/" + filePath;
        File file = new File(path);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    /**
     * 解析asx文件
     * 
     * @param path
     *            解析文件路径
     * @param results
     *            结构化后的数据
     */
    public static void parseAsx(String path, ArrayList<NetworkFileInfo> results) {
        // The list is cleared first. Entries parsed before an XML or IO error stay in it, since
        // errors are printed and the method returns normally.
        results.clear();
        String content = readFileText(path);
        String title = "unknown";
        String ref = "unkonwn";
        XmlPullParserFactory factory;
        try {
            factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(new StringReader(content));
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    String tagName = xmlPullParser.getName();
                    // Each <entry> start resets title and ref, so values from a previous entry do
                    // not carry over; tag names match regardless of case.
                    if (tagName.equalsIgnoreCase("entry")) {
                        title = "unknown";
                        ref = "unkonwn";
                    }
                    if (tagName.equalsIgnoreCase("title")) {
                        // nextText reads the element's text and leaves the parser on </title>. The
                        // next() call at the loop end then steps past that end tag, so it never
                        // reaches the END_TAG branch.
                        title = xmlPullParser.nextText();
                    }
                    if (tagName.equalsIgnoreCase("ref")) {
                        // The first attribute is taken whatever its name, as in <ref href="..."/>.
                        // An entry with no ref keeps the placeholder string set at its start.
                        ref = xmlPullParser.getAttributeValue(0);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tagName = xmlPullParser.getName();
                    if (tagName.equalsIgnoreCase("entry")) {
                        NetworkFileInfo info;
                        info = new NetworkFileInfo(title, ref);
                        // With no <title>, the name falls back to the file name of ref,
                        // URL-decoded by getFileNameFromPath.
                        if (title.equals("unknown")) {
                            info.setName(getFileNameFromPath(ref));
                        }
                        results.add(info);
                    }
                    break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取文件文本
     * 
     * @param path
     *            路径
     * @return 文件文本
     */
    public static String readFileText(String path) {
        InputStream inputStream = null;
        InputStream charsetStream = null;
        File file = null;
        if (path.startsWith("file://")) {
            file = new File(path.substring("file://".length()));
        } else {
            file = new File(path);
        }
        StringBuilder sb = new StringBuilder();
        String content = null;
        BufferedReader bufReader = null;
        // The buffer is sized from file.length(), which is 0 for a missing file. Opening the
        // stream then throws FileNotFoundException, which is printed, and an empty string is
        // returned.
        byte[] data = new byte[(int) file.length()];
        try {
            inputStream = new FileInputStream(file);
            // The file is opened twice: one stream fills the buffer for charset detection, and the
            // other is decoded with the detected charset. This way detection never consumes bytes
            // the reader still needs.
            charsetStream = new FileInputStream(file);
            charsetStream.read(data);
            String charsetName = detectCharset(data);
            bufReader = new BufferedReader(new InputStreamReader(inputStream, charsetName));
            // readLine strips "\n", "\r\n" or "\r", and each line is rejoined with "\n", so any
            // non-empty result ends with a newline.
            while ((content = bufReader.readLine()) != null) {
                sb.append(content).append("\n");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (charsetStream != null)
                    charsetStream.close();
                if (bufReader != null)
                    bufReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * 解析url列表
     * 
     * @param path
     *            解析路径
     * @param results
     *            url结构化集合
     */
    public static void parseUrlList(String path, ArrayList<NetworkFileInfo> results) {
        results.clear();
        String content = readFileText(path);
        String[] strings = content.split("\n");
        String url;
        String name;
        for (String str : strings) {
            // Blank lines are skipped.
            url = (str.trim());
            if (url.length() == 0) {
                continue;
            }
            name = getFileNameFromPath(url);
            NetworkFileInfo info = new NetworkFileInfo(name, url);
            results.add(info);
        }
    }

    /**
     * 解析cue文件
     * 
     * @param path
     *            解析路径
     * @param results
     *            结构化集合
     */
    public static void parseCueSheet(String path, ArrayList<NetworkFileInfo> results) {
        // All tracks share the audio file named by the most recent FILE line. Each entry's size
        // holds that track's start offset in milliseconds, not a byte count.
        results.clear();
        String content = readFileText(path);
        String pathName ="unkonwn";
        String title = "unknown";
        boolean find = false;
        long size = 0;
        String[] strings = content.split("\n");
        for (String str : strings) {
            if (str.trim().toUpperCase(Locale.getDefault()).startsWith("FILE")) {
                // The cue file's own decoded name is searched for in path to find its directory.
                // If it is not found, or it starts the path with no directory part, pathName keeps
                // its previous value.
                String cuePathName = getFileNameFromPath(path);
                // An unquoted name is the word after FILE.
                String fileName = str.contains("\"") ? str.substring(str.indexOf("\"") + 1, str.lastIndexOf("\""))
                        : str.trim().split("\\s+")[1];
                int i = path.indexOf(cuePathName);
                if (i != -1 && i != 0) {
                    String pathParam = path.substring(0, i);
                    pathName = pathParam + fileName;
                    // The directory plus the file name, for example "/sdcard/Music/" +
                    // "album.flac", is converted by LibVLC.PathToURI before it is stored.
                    pathName = LibVLC.PathToURI(pathName);
                }
                continue;
            }
            if (str.trim().toUpperCase(Locale.getDefault()).startsWith("TRACK")) {
                // A TRACK line starts a new track: the title and the time accumulator are reset,
                // and TITLE lines count only from here on. So a disc-level TITLE before the first
                // TRACK is ignored.
                find = true;
                size = 0;
                title = "unknown";
                continue;
            }
            if (find && str.trim().toUpperCase(Locale.getDefault()).startsWith("TITLE")) {
                title = str.contains("\"") ? str.substring(str.indexOf("\"") + 1, str.lastIndexOf("\""))
                        : str.trim().substring("TITLE".length()).trim();
                continue;
            }
            // Only INDEX 01 produces an entry; other indexes such as INDEX 00 are skipped. The
            // time is the text after " 01 ".
            if (str.trim().toUpperCase(Locale.getDefault()).startsWith("INDEX") && str.trim().toUpperCase(Locale.getDefault()).contains(" 01 ")) {
                String timeStr = str.trim().split(" 01 ")[1].trim();
                String[] times = timeStr.split(":");
                for (int j = 0; j < times.length - 1; j++) {
                    size = size * 60 + Integer.valueOf(times[j]);
                }
                // Each field before the last is folded in base 60 and the last counts frames of
                // 1/75 s, so "03:20:15" gives (3*60+20)*1000+15*1000/75 = 200200 ms. A non-numeric
                // field throws NumberFormatException out of this method.
                size = size * 1000 + Integer.valueOf(times[times.length - 1]) * 1000 / 75;
                // An INDEX 01 that comes before any TRACK line is not added, because find is still
                // false.
                if (find && size >= 0) {
                    NetworkFileInfo info = new NetworkFileInfo(title, pathName);
                    info.setSize(size);
                    results.add(info);
                }
                continue;
            }
        }
    }

    /**
     * Each type check compiles its pattern on every call and uses find with an end anchor, so only
     * the ending counts, case-insensitively. For example, "Clip.MP4" matches if ".mp4" is listed.
     * A null path throws NullPointerException.
     */
    public static boolean isAudioFile(String path) {
        return Pattern.compile(audioExtensionPattern, Pattern.CASE_INSENSITIVE).matcher(path).find();
    }

    public static boolean isVideoFile(String path) {
        return Pattern.compile(videoExtensionPattern, Pattern.CASE_INSENSITIVE).matcher(path).find();
    }

    /**
     * TextUtils.isEmpty handles null and "" here, which the single-type checks do not.
     */
    public static boolean isSupportedMediaFile(String path) {
        return !TextUtils.isEmpty(path) && (isVideoFile(path) || isAudioFile(path));
    }

    public static boolean isSubtitleFile(String path) {
        return Pattern.compile(subtitleExtensionPattern, Pattern.CASE_INSENSITIVE).matcher(path).find();
    }

    public static boolean isM3uFile(String path) {
        return Pattern.compile("\\.(m3u)$", Pattern.CASE_INSENSITIVE).matcher(path).find();
    }

    public static boolean isAsxFile(String path) {
        return Pattern.compile("\\.(asx)$", Pattern.CASE_INSENSITIVE).matcher(path).find();
    }

    public static boolean isCueFile(String path) {
        return Pattern.compile("\\.(cue)$", Pattern.CASE_INSENSITIVE).matcher(path).find();
    }

    public static boolean isHttpUrl(String path) {
        return Pattern.compile("^https?://", Pattern.CASE_INSENSITIVE).matcher(path).find();
    }

    public static boolean isHttpSchemeOnly(String path) {
        return Pattern.compile("^http://", Pattern.CASE_INSENSITIVE).matcher(path).find();
    }

    public static boolean isHttpsUrl(String path) {
        return Pattern.compile("^https://", Pattern.CASE_INSENSITIVE).matcher(path).find();
    }

    /**
     * The * quantifier accepts zero digits, so an empty string counts as numeric; signs, spaces
     * and decimal points do not.
     */
    public static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("^[0-9]*$", Pattern.CASE_INSENSITIVE);
        return pattern.matcher(str).matches();
    }

    public static boolean isDiskImage(String path) {
        return Pattern.compile("\\.(iso|vob)$", Pattern.CASE_INSENSITIVE).matcher(path).find();
    }

    public static boolean isNullOrEmpty(String path) {
        return path == null || path.length() == 0;
    }

    public static String encodeUrlPath(String path) {
        String result = path;
        if (result != null) {
            boolean keepLastSlash = result.endsWith("/");
            String schemePart = null;
            String query = "";
            // Everything up to and including "://" is kept verbatim, and so are the host with its
            // port and a query. Only the path is split on "/" and encoded segment by segment.
            if (result.contains("://")) {
                int schemeIndex = result.indexOf("://") + 3;
                schemePart = result.substring(0, schemeIndex);
                result = result.substring(schemeIndex);
                if (result.contains("?")) {
                    query = result.substring(result.indexOf("?"));
                    result = result.substring(0, result.indexOf("?"));
                    // keepLastSlash is computed again because, once the query is cut off, the
                    // slash before it decides the result, as in "host/dir/?a=1".
                    keepLastSlash = result.endsWith("/");
                }
            }
            StringBuilder sb = new StringBuilder();
            String[] splits = result.equals("/") ? new String[] { "" } : result.split("/");
            int start = 0;
            // With a scheme, segment 0 is the host and port, so encoding starts at segment 1.
            // Without one, segment 0 is encoded too, and it is empty for an absolute path.
            for (int i = schemePart != null ? 1 : 0; i < splits.length; ++i) {
                splits[i] = Uri.encode(splits[i]);
            }
            if (schemePart != null) {
                sb.append(schemePart);
            }
            for (int i = start; i < splits.length; ++i) {
                sb.append(splits[i]);
                // A trailing slash is restored only if the input had one, since split drops
                // trailing empty segments. A leading "/" survives as an empty first segment, the root too.
                if (i != splits.length - 1 || (i == splits.length - 1 && keepLastSlash)) {
                    sb.append("/");
                }
            }
            String returnResult = sb.toString();
            // Uri.encode turns every "%" into "%25", and replacing that back keeps already encoded
            // input from being encoded twice. So "a%20b" stays "a%20b", and a bare "%" also stays
            // bare.
            if (returnResult.contains("%25")) {
                returnResult = returnResult.replaceAll("%25", "%");
            }
            result = returnResult + query;
        }
        return result;
    }
}
