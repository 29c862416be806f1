/*
 * Derives a local file name for a download from a Content-Disposition header, a URL and a MIME
 * type. guessFileName first tries the header's filename, which decodeFileName extracts, assigns a
 * charset to using detectEncoding's byte scan, and URL-decodes. It then falls back to the URL's
 * last path segment and finally to a fixed name. Last, it settles the extension from the name's
 * suffix, Android's MimeTypeMap and extensionForMimeType.
 */
package com.jaltero.util;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DownloadUtils {
    private static Pattern urlPattern = Pattern.compile("((http://)?(\\w+[.])*|(www.))\\w+[.]([a-z]{2,4})?[[.]([a-z]{2,4})]+((/[\\S&&[^,;\u4e00-\u9fa5]]+)+)?([.][a-z]{2,4}+|/?)",
            Pattern.CASE_INSENSITIVE);
    private static Pattern localhostPattern = Pattern.compile("(.+)localhost(:)?(\\d)*/(.+)(\\.)(.+)", Pattern.CASE_INSENSITIVE);
    private static Pattern mttUrlPattern = Pattern.compile("mtt://(.+)", Pattern.CASE_INSENSITIVE);
    private static Pattern qubeUrlPattern = Pattern.compile("qube://(.+)", Pattern.CASE_INSENSITIVE);
    private static Pattern ipAddressPattern = Pattern.compile("(\\d){1,3}\\.(\\d){1,3}\\.(\\d){1,3}\\.(\\d){1,3}(:\\d{1,4})?(/(.*))?",
            Pattern.CASE_INSENSITIVE);
    private static Pattern urlCharsPattern = Pattern.compile("^[-a-zA-Z0-9.#%@:/?&~=_!]+$");
    /**
     * Needs a disposition type, a semicolon and filename=, with optional quotes; group 1 stops at
     * the first quote, so attachment; filename="a%20b.txt" captures a%20b.txt.
     */
    private static final Pattern filenamePattern = Pattern.compile("\\w+;\\s*filename\\s*=\\s*[\"\']?([^\"\']*)[\"\']?");

    // Returns 0 for plain ASCII, 1 for UTF-8 and 2 for anything that is not valid UTF-8.
    public static byte detectEncoding(byte[] bytes) {
        int index = 0;
        int asciiCount = 0;
        // Steps one UTF-8 sequence at a time: the lead byte's high bits give its length, index
        // jumps past it, and the scan returns 2 as soon as a follower fails the 10xxxxxx test.
        while (index < bytes.length) {
            byte b = bytes[index];
            if ((b & 128) == 0) {
                asciiCount++;
                index++;
            } else if ((b & 224) == 192) {
                if (!hasContinuationBytes(bytes, index + 1, 1)) {
                    return 2;
                }
                index += 2;
            } else if ((b & 240) == 224) {
                if (!hasContinuationBytes(bytes, index + 1, 2)) {
                    return 2;
                }
                index += 3;
            } else if ((b & 248) == 240) {
                if (!hasContinuationBytes(bytes, index + 1, 3)) {
                    return 2;
                }
                index += 4;
            } else if ((b & 252) == 248) {
                if (!hasContinuationBytes(bytes, index + 1, 4)) {
                    return 2;
                }
                index += 5;
            } else if ((b & 192) == 128) {
                index++;
            } else {
                return 2;
            }
        }
        // Any non-ASCII byte leaves the count short of the length: {0x41} gives 0, {0xC3, 0xA9}
        // gives 1, and an empty array gives 0.
        return asciiCount != bytes.length ? (byte) 1 : (byte) 0;
    }

    /**
     * Null or empty gives null; text/html gives .html and other text/ types .txt; image/png, jpeg,
     * jpg and gif get their own suffix while other image/ types give null; every other type gives
     * .bin.
     */
    public static String extensionForMimeType(String mimeType) {
        String extension = null;
        if (!TextUtils.isEmpty(mimeType)) {
            if (mimeType != null && mimeType.toLowerCase(Locale.getDefault()).startsWith("text/")) {
                extension = mimeType.equalsIgnoreCase("text/html") ? ".html" : ".txt";
            } else if (mimeType != null && mimeType.toLowerCase(Locale.getDefault()).startsWith("image/")) {
                if (mimeType.equalsIgnoreCase("image/png")) {
                    extension = ".png";
                } else {
                    if (mimeType.equalsIgnoreCase("image/jpeg")) {
                        extension = ".jpeg";
                    } else {
                        if (mimeType.equalsIgnoreCase("image/jpg")) {
                            extension = ".jpg";
                        } else {
                            if (mimeType.equalsIgnoreCase("image/gif")) {
                                extension = ".gif";
                            }
                        }
                    }
                }
            } else {
                extension = ".bin";
            }
        }
        return extension;
    }

    public static String guessFileName(String url, String contentDisposition, String mimeType) {
        String extension = null;
        String fileName;
        if (contentDisposition != null) {
            fileName = decodeFileName(contentDisposition);
            if (fileName != null) {
                // 47 is '/', so any directory part of the header's name is dropped; with no slash
                // start is 0 and the name is kept whole.
                int start = fileName.lastIndexOf(47) + 1;
                if (start > 0) {
                    fileName = fileName.substring(start);
                }
            }
        } else {
            fileName = null;
        }
        if (fileName == null) {
            String decodedUrl = Uri.decode(url);
            if (decodedUrl != null) {
                int queryIndex = decodedUrl.indexOf(63);
                // 63 is '?'; the query is cut only when it does not start the string.
                if (queryIndex > 0) {
                    decodedUrl = decodedUrl.substring(0, queryIndex);
                }
                // A URL ending in a slash, or with no slash at all, leaves fileName null, so the
                // fixed fallback is used.
                if (!decodedUrl.endsWith("/")) {
                    int start = decodedUrl.lastIndexOf(47) + 1;
                    if (start > 0) {
                        fileName = decodedUrl.substring(start);
                    }
                }
            }
        }
        if (fileName == null) {
            fileName = "downloadfile";
        }
        int dotIndex = fileName.lastIndexOf(46);
        // Without a dot the extension comes from the MIME type alone: MimeTypeMap first, then
        // extensionForMimeType, which may give .bin or null.
        if (dotIndex < 0) {
            if (mimeType != null) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                if (extension != null) {
                    extension = "." + extension;
                }
            }
            if (extension == null) {
                extension = extensionForMimeType(mimeType);
            }
        } else {
            if (mimeType != null) {
                String fileExtension = fileName.substring(fileName.lastIndexOf(46) + 1);
                // An apk suffix is kept whatever the MIME type says.
                if (fileExtension != null && fileExtension.equalsIgnoreCase("apk")) {
                    extension = ".apk";
                } else {
                    String mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                    // A suffix that maps to a different MIME type is replaced by that type's own
                    // extension; if the map has none, extension stays null and the original suffix
                    // is kept below.
                    if (mimeTypeFromExtension != null && !mimeTypeFromExtension.equalsIgnoreCase(mimeType)) {
                        extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                        if (extension != null) {
                            extension = "." + extension;
                        }
                    }
                    // An unknown suffix is replaced only when the MIME type's extension differs
                    // from it.
                    if (mimeTypeFromExtension == null) {
                        String extensionFromMimeType = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                        if (extensionFromMimeType != null && !extensionFromMimeType.equals(fileExtension)) {
                            extension = "." + extensionFromMimeType;
                        }
                    }
                }
            }
            if (extension == null) {
                extension = fileName.substring(dotIndex);
            }
            // The base name loses everything from the last dot, since extension now carries the
            // suffix with its dot.
            fileName = fileName.substring(0, dotIndex);
        }
        // When the MIME type starts with lower-case image/ and an extension is set, the result
        // always ends in a dot plus the subtype, e.g. image/webp gives .webp.
        if (!(extension == null || mimeType == null || !mimeType.startsWith("image/"))) {
            String imageExtension = "." + mimeType.substring(mimeType.indexOf("/") + 1);
            boolean knownImageExtension = "png".equalsIgnoreCase(imageExtension) || "jpeg".equalsIgnoreCase(imageExtension) || "jpg".equalsIgnoreCase(imageExtension) || "gif".equalsIgnoreCase(imageExtension);
            if (knownImageExtension || !extension.equals(imageExtension)) {
                extension = imageExtension;
            }
        }
        // Only the no-dot path can leave extension null, and then the base name is returned bare.
        return extension == null ? fileName : fileName + extension;
    }

    /**
     * Checks that up to count bytes from start match 10xxxxxx. Positions past the end are not
     * checked, so a truncated final sequence counts as valid.
     */
    private static boolean hasContinuationBytes(byte[] bytes, int start, int count) {
        for (int i = 0; i < count && start + i < bytes.length; i++) {
            if ((bytes[start + i] & 192) != 128) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each char is narrowed to its low byte, so the header's chars are read back as raw bytes and
     * decoded in the charset detectEncoding implies; a%20b.txt is ASCII and becomes a b.txt. A
     * charset or escape error returns the undecoded match, no match returns null.
     */
    private static String decodeFileName(String contentDisposition) {
        try {
            Matcher matcher = filenamePattern.matcher(contentDisposition);
            if (matcher.find()) {
                String fileName = matcher.group(1);
                char[] chars = fileName.toCharArray();
                int length = chars.length;
                byte[] bytes = new byte[length];
                for (int i = 0; i < length; i++) {
                    bytes[i] = (byte) chars[i];
                }
                String charset;
                switch (detectEncoding(bytes)) {
                    case 0:
                        charset = "us-ascii";
                        break;
                    case 1:
                        charset = "utf-8";
                        break;
                    // Bytes that are not valid UTF-8 are read as GB18030.
                    case 2:
                        charset = "gb18030";
                        break;
                    default:
                        charset = "utf-8";
                        break;
                }
                try {
                    return URLDecoder.decode(new String(bytes, charset), charset);
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                    return fileName;
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return null;
    }
}
