package com.jaltero.goodplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;

import com.jaltero.util.Logger;
import com.jaltero.util.MediaUtil;

import java.util.HashSet;
import java.util.Locale;

/**
 * One media file or stream, keyed by its location (a file:// URI or a URL). Saved time and tracks
 * come from MediaDatabase; thumbnail and artwork are set by the thumbnail jobs and stored there.
 */
public class MediaItem {
    public final static String TAG = "MediaItem";

    static final int TYPE_VIDEO = 0;
    static final int TYPE_AUDIO = 1;
    static final int TYPE_OTHER = 2;

    /** Lower-case extensions with their dot; MediaUtil builds its patterns from them. */
    public static final String[] VIDEO_EXTENSIONS = {
            ".3g2", ".3gp", ".3gp2", ".3gpp", ".amv", ".asf", ".avi", ".divx", ".dv", ".f4v",
            ".flv", ".gvi", ".gxf", ".iso", ".m1v", ".m2t", ".m2ts", ".m2v", ".m4v", ".mkv",
            ".mov", ".mp2v", ".mp4", ".mp4v", ".mpe", ".mpeg", ".mpeg1", ".mpeg2", ".mpeg4",
            ".mpg", ".mpv2", ".mts", ".mtv", ".mxf", ".nsv", ".nuv", ".ogm", ".ogv", ".ps",
            ".rec", ".rm", ".rmvb", ".tod", ".ts", ".tts", ".vob", ".vro", ".webm", ".wm",
            ".wmv", ".wtv", ".xesc" };

    public static final String[] AUDIO_EXTENSIONS = {
            ".3ga", ".a52", ".aac", ".ac3", ".adt", ".adts", ".aif", ".aifc", ".aiff", ".amr",
            ".aob", ".ape", ".awb", ".caf", ".dts", ".flac", ".it", ".m4a", ".m4b", ".m4p",
            ".mid", ".mka", ".mlp", ".mod", ".mpa", ".mp1", ".mp2", ".mp3", ".mpc", ".mpga",
            ".oga", ".ogg", ".oma", ".opus", ".ra", ".ram", ".rmi", ".s3m", ".spx", ".tta",
            ".voc", ".vqf", ".w64", ".wav", ".wma", ".wv", ".xa", ".xm" };

    public static final String[] SUBTITLE_EXTENSIONS = {
            ".idx", ".sub", ".srt", ".ssa", ".ass", ".smi", ".utf", ".utf8", ".utf-8", ".rt",
            ".aqt", ".txt", ".usf", ".jss", ".cdg", ".psb", ".mpsub", ".mpl2", ".pjs", ".dks",
            ".stl", ".vtt" };

    /** Lower-case full paths of folders that hold system sounds, not media; scans skip them. */
    public static final HashSet<String> FOLDER_BLACKLIST = new HashSet<String>();

    static {
        String root = Environment.getExternalStorageDirectory().getPath();
        String[] folders = { "/Alarms", "/Notifications", "/Ringtones", "/media/alarms",
                "/media/notifications", "/media/ringtones", "/media/audio/alarms",
                "/media/audio/notifications", "/media/audio/ringtones", "/Android/data" };
        for (String folder : folders)
            FOLDER_BLACKLIST.add((root + folder).toLowerCase(Locale.ENGLISH));
    }

    private final String location;
    private String title;
    private int type;
    private long length;
    private long time;
    private int audioTrack = -1;
    private int spuTrack = -2;
    private Bitmap thumbnail;
    private Bitmap artwork;

    /**
     * @param parse read the length and title from the file itself (local files only); otherwise
     *              the title is the file name and the length unknown (0).
     */
    public MediaItem(String location, boolean parse) {
        this.location = location;
        this.title = getFileName();
        this.type = MediaUtil.isVideoFile(location) ? TYPE_VIDEO
                : MediaUtil.isAudioFile(location) ? TYPE_AUDIO : TYPE_OTHER;
        if (parse && location.startsWith("file://")) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(Uri.parse(location).getPath());
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (duration != null)
                    length = Long.parseLong(duration);
                String metaTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                if (metaTitle != null && metaTitle.trim().length() > 0)
                    title = metaTitle.trim();
            } catch (RuntimeException e) {
                Logger.warn(TAG, "Can't read the metadata of " + location);
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    // nothing to release
                }
            }
        }
    }

    /** Used by MediaDatabase to rebuild a stored item. */
    MediaItem(String location, String title, int type, long length, long time,
            int audioTrack, int spuTrack, Bitmap thumbnail, Bitmap artwork) {
        this.location = location;
        this.title = title;
        this.type = type;
        this.length = length;
        this.time = time;
        this.audioTrack = audioTrack;
        this.spuTrack = spuTrack;
        this.thumbnail = thumbnail;
        this.artwork = artwork;
    }

    public String getLocation() {
        return location;
    }

    /** The last path segment of the location, URL-decoded. */
    public String getFileName() {
        return MediaUtil.getFileNameFromPath(location);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** 0 video, 1 audio, 2 anything else. */
    public int getType() {
        return type;
    }

    /** Duration in ms, 0 when unknown. */
    public long getLength() {
        return length;
    }

    /** Saved playback position in ms. */
    public long getTime() {
        return time;
    }

    /** Saved audio track; -1 means none saved. */
    public int getAudioTrack() {
        return audioTrack;
    }

    /** Saved subtitle track; -1 means subtitles off, -2 none saved. */
    public int getSpuTrack() {
        return spuTrack;
    }

    /** The frame thumbnail, or else the artwork; a 1x1 bitmap means none could be made. */
    public Bitmap getThumbnail() {
        return thumbnail != null ? thumbnail : artwork;
    }

    public boolean hasThumbnail() {
        return getThumbnail() != null;
    }

    public void setThumbnail(Context context, Bitmap thumbnail) {
        this.thumbnail = thumbnail;
        MediaDatabase.getInstance(context).updateMediaPicture(location, false, thumbnail);
    }

    public void setArtwork(Context context, Bitmap artwork) {
        this.artwork = artwork;
        MediaDatabase.getInstance(context).updateMediaPicture(location, true, artwork);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaItem && location.equals(((MediaItem) o).location);
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }

    @Override
    public String toString() {
        return title;
    }
}
