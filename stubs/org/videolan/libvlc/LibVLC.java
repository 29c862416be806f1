/*
 * Stand-in for org.videolan.libvlc.LibVLC, the media engine of libVLC's Java binding, which no
 * registry serves. Written from its callers. The engine is a renderer, so this stand-in decodes
 * and draws nothing: it keeps the state the calls give it and plays an input by reading it through
 * (file path, file:// URI, or http, https, ftp and smb URLs on this machine), posting the engine's
 * events through EventHandler on the main looper:
 *   Buffering (259, "data" float percent) when the input is opened, Buffering 100, Playing (260)
 *   and, unless novideo, Vout (274, "data" int count of video outputs) once its first bytes are
 *   read, EndReached (265) at the end of the media; EncounteredError (266) when it cannot be
 *   opened or read or is empty; Paused (261) on pause, Stopped (262) on stop.
 * Nothing is decoded, so a readable input plays for a nominal length: its byte size at a nominal
 * rate of BYTES_PER_SECOND (16000 bytes per second of media, i.e. 128 kbit/s). The time is the
 * playing time measured by the clock from the Playing event, scaled by the rate; pause and play
 * hold and resume it, setTime seeks, and EndReached comes when the time reaches the length.
 * An opened input has two nominal audio tracks (1, chosen when it opens, and 2).
 * An input of unknown size is a stream: length 0, and EndReached when its end is read.
 */
package org.videolan.libvlc;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.jaltero.samba.LibSamba;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class LibVLC {
    private static final String TAG = "LibVLC";

    // libvlc_event_e codes of the media player events
    private static final int EVENT_BUFFERING = 0x103;
    private static final int EVENT_PLAYING = 0x104;
    private static final int EVENT_PAUSED = 0x105;
    private static final int EVENT_STOPPED = 0x106;
    private static final int EVENT_END_REACHED = 0x109;
    private static final int EVENT_ENCOUNTERED_ERROR = 0x10a;
    private static final int EVENT_VOUT = 0x112;

    /** Nominal rate of the media: bytes of input per second of playing time. */
    private static final long BYTES_PER_SECOND = 16000;

    private static LibVLC instance;

    private final ArrayList<String> mediaList = new ArrayList<String>();
    private int currentIndex = -1;
    private boolean novideo;
    /** Bumped by every new playback, stop and restart: results of an older playback are dropped. */
    private int generation;
    /** The current input was opened and its first bytes read. */
    private boolean opened;
    private boolean playing;
    private boolean paused;
    private long time;
    private long length;
    private long clockStart;
    private float rate = 1.0f;
    private int volume = 100;
    private long audioDelay;
    private long subtitleDelay;
    private int audioTrack = -1;
    private int spuTrack = -1;
    private final TreeMap<Integer, String> subtitleTracks = new TreeMap<Integer, String>();
    private int currentTitleIndex;
    private int currentChapterIndex;
    private boolean iomx;

    /**
     * The shared engine, created on first use.
     */
    public static synchronized LibVLC getInstance() throws LibVlcException {
        if (instance == null) {
            instance = new LibVLC();
        }
        return instance;
    }

    /**
     * The shared engine, or null when none was created yet.
     */
    public static synchronized LibVLC getExistingInstance() {
        return instance;
    }

    /**
     * Restarts the engine so that changed settings take effect: playback stops, without events,
     * as the engine is torn down; the media list and settings are kept.
     */
    public static synchronized void restart(Context context) {
        if (instance != null) {
            synchronized (instance) {
                instance.generation++;
                instance.playing = false;
                instance.paused = false;
                instance.notifyAll();
            }
        }
    }

    /**
     * A local path as a file:// URI; a string that already is a URI is returned as it is.
     */
    public static String PathToURI(String path) {
        if (path.contains("://")) {
            return path;
        }
        return Uri.fromFile(new File(path)).toString();
    }

    /**
     * Adds the media to the media list (once) and plays it.
     * @return its index in the media list
     */
    public synchronized int readMedia(String mrl, boolean novideo) {
        int index = mediaList.indexOf(mrl);
        if (index < 0) {
            mediaList.add(mrl);
            index = mediaList.size() - 1;
        }
        this.novideo = novideo;
        playIndex(index);
        return index;
    }

    /**
     * Plays the media at that index of the media list, from the start.
     */
    public synchronized void playIndex(int position) {
        if (position < 0 || position >= mediaList.size()) {
            Log.w(TAG, "No media at index " + position);
            return;
        }
        currentIndex = position;
        final int gen = ++generation;
        final String mrl = mediaList.get(position);
        final boolean noVideo = novideo;
        opened = false;
        playing = false;
        paused = false;
        time = 0;
        length = 0;
        audioTrack = -1;
        spuTrack = -1;
        subtitleTracks.clear();
        notifyAll();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                render(gen, mrl, noVideo);
            }
        }, "LibVLC");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void play() {
        if (currentIndex < 0 || playing) {
            return;
        }
        if (paused) {
            paused = false;
            playing = true;
            clockStart = System.currentTimeMillis();
            notifyAll();
            post(generation, EVENT_PLAYING, new Bundle());
        } else {
            // stopped, ended or failed: the media is played again
            playIndex(currentIndex);
        }
    }

    public synchronized void pause() {
        if (!playing) {
            return;
        }
        time = getTime();
        playing = false;
        paused = true;
        post(generation, EVENT_PAUSED, new Bundle());
    }

    public synchronized void stop() {
        if (currentIndex < 0) {
            return;
        }
        generation++;
        playing = false;
        paused = false;
        time = 0;
        notifyAll();
        post(generation, EVENT_STOPPED, new Bundle());
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    /**
     * Equalizer settings go to the audio output, which this renderer has not.
     */
    public void applyEqualizer() {
    }

    public synchronized long getTime() {
        if (playing) {
            long t = time + (long) ((System.currentTimeMillis() - clockStart) * rate);
            return length > 0 ? Math.min(t, length) : t;
        }
        return time;
    }

    public synchronized void setTime(long time) {
        this.time = time;
        clockStart = System.currentTimeMillis();
        notifyAll();
    }

    /**
     * The nominal length in ms (see the header), 0 for a stream or before the input is opened.
     */
    public synchronized long getLength() {
        return length;
    }

    public synchronized float getRate() {
        return rate;
    }

    public synchronized void setRate(float rate) {
        time = getTime();
        clockStart = System.currentTimeMillis();
        this.rate = rate;
        notifyAll();
    }

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized void setVolume(int volume) {
        this.volume = volume;
    }

    public synchronized long getAudioDelay() {
        return audioDelay;
    }

    public synchronized void setAudioDelay(long delay) {
        audioDelay = delay;
    }

    public synchronized long getSubtitleDelay() {
        return subtitleDelay;
    }

    public synchronized void setSubtitleDelay(long delay) {
        subtitleDelay = delay;
    }

    public synchronized boolean useIOMX() {
        return iomx;
    }

    public synchronized void setIomx(boolean iomx) {
        this.iomx = iomx;
    }

    /**
     * An opened input reports two nominal audio tracks besides "Disable", so that one can be
     * chosen (nothing is demuxed, so they are not read from the input).
     */
    public synchronized int getAudioTracksCount() {
        return getAudioTrackDescription().size();
    }

    public synchronized Map<Integer, String> getAudioTrackDescription() {
        TreeMap<Integer, String> tracks = new TreeMap<Integer, String>();
        if (opened) {
            tracks.put(-1, "Disable");
            tracks.put(1, "Track 1");
            tracks.put(2, "Track 2");
        }
        return tracks;
    }

    public synchronized int getAudioTrack() {
        return audioTrack;
    }

    public synchronized void setAudioTrack(int index) {
        audioTrack = index;
    }

    /**
     * The subtitle files added to the current media, besides "Disable"; none gives 0.
     */
    public synchronized int getSpuTracksCount() {
        return getSpuTrackDescription().size();
    }

    public synchronized Map<Integer, String> getSpuTrackDescription() {
        TreeMap<Integer, String> tracks = new TreeMap<Integer, String>();
        if (!subtitleTracks.isEmpty()) {
            tracks.put(-1, "Disable");
            tracks.putAll(subtitleTracks);
        }
        return tracks;
    }

    public synchronized int getSpuTrack() {
        return spuTrack;
    }

    public synchronized void setSpuTrack(int index) {
        spuTrack = index;
    }

    /**
     * Adds a subtitle file to the current media and selects it.
     */
    public synchronized void addSubtitleTrack(String path) {
        int id = subtitleTracks.size() + 1;
        subtitleTracks.put(id, new File(path).getName());
        spuTrack = id;
    }

    /**
     * Titles and chapters come from disc menus, which are not demuxed: there are none.
     */
    public int getCountOfTitles() {
        return 0;
    }

    public Map<Integer, String> getTitleTrackDescription() {
        return new TreeMap<Integer, String>();
    }

    public Map<Integer, String> getChapterTrackDescriptionForTitleIndex(int title) {
        return new TreeMap<Integer, String>();
    }

    public synchronized int getCurrentTitleIndex() {
        return currentTitleIndex;
    }

    public synchronized void setCurrentTitleIndex(int index) {
        currentTitleIndex = index;
    }

    public synchronized int getCurrentChapterIndex() {
        return currentChapterIndex;
    }

    public synchronized void setCurrentChapterIndex(int index) {
        currentChapterIndex = index;
    }

    /**
     * Nothing is drawn and, with nothing decoded, the video size is never known: the surface and
     * the player are not kept and setSurfaceSize is not called.
     */
    public void attachSurface(Surface surface, IVideoPlayer player) {
    }

    public void detachSurface() {
    }

    /**
     * Nothing is decoded, so there is no frame to give: always null.
     */
    public byte[] getThumbnail(String mrl, int width, int height, float position) {
        return null;
    }

    /**
     * Runs on its own thread: opens the input and plays it for its length, or reads a stream
     * through while not paused.
     */
    private void render(int gen, String mrl, boolean noVideo) {
        Bundle buffering = new Bundle();
        buffering.putFloat("data", 0f);
        post(gen, EVENT_BUFFERING, buffering);
        InputStream in = null;
        try {
            long[] size = new long[1];
            in = open(mrl, size);
            byte[] buffer = new byte[8192];
            int n = in.read(buffer);
            if (n < 0) {
                throw new IOException("empty input");
            }
            synchronized (this) {
                if (gen != generation) {
                    return;
                }
                opened = true;
                playing = true;
                length = size[0] > 0 ? size[0] * 1000 / BYTES_PER_SECOND : 0;
                audioTrack = 1;
                clockStart = System.currentTimeMillis();
                Bundle full = new Bundle();
                full.putFloat("data", 100f);
                post(gen, EVENT_BUFFERING, full);
                post(gen, EVENT_PLAYING, new Bundle());
                if (!noVideo) {
                    Bundle vout = new Bundle();
                    vout.putInt("data", 1);
                    post(gen, EVENT_VOUT, vout);
                }
            }
            synchronized (this) {
                // a media of known length plays until the clock reaches it
                while (length > 0 && gen == generation && (paused || getTime() < length)) {
                    wait(paused ? 0 : (long) ((length - getTime()) / rate) + 1);
                }
                if (gen != generation) {
                    return;
                }
            }
            while (length == 0 && n >= 0) {
                synchronized (this) {
                    while (paused && gen == generation) {
                        wait();
                    }
                    if (gen != generation) {
                        return;
                    }
                }
                n = in.read(buffer);
            }
            synchronized (this) {
                if (gen != generation) {
                    return;
                }
                time = getTime();
                playing = false;
                post(gen, EVENT_END_REACHED, new Bundle());
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot play " + mrl + ": " + e);
            synchronized (this) {
                if (gen != generation) {
                    return;
                }
                playing = false;
                post(gen, EVENT_ENCOUNTERED_ERROR, new Bundle());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(TAG, "Cannot close " + mrl + ": " + e);
                }
            }
        }
    }

    /**
     * Sends the event to the EventHandler's handlers from the main looper, unless a newer
     * playback, a stop or a restart came in between.
     */
    private void post(final int gen, final int event, final Bundle data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (LibVLC.this) {
                    if (gen != generation) {
                        return;
                    }
                }
                EventHandler.getInstance().callback(event, data);
            }
        });
    }

    /**
     * Opens a file path, a file:// URI, or an http, https, ftp or smb URL whose host is this machine;
     * puts its byte size, or -1 when unknown, into size[0] when size is given.
     */
    private static InputStream open(String mrl, long[] size) throws IOException {
        Uri uri = Uri.parse(mrl);
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            File file = new File(scheme == null ? mrl : uri.getPath());
            InputStream in = new FileInputStream(file);
            if (size != null) {
                size[0] = file.length();
            }
            return in;
        }
        if (scheme.equals("http") || scheme.equals("https") || scheme.equals("ftp")) {
            if (!isLoopback(uri.getHost())) {
                throw new IOException("host is not this machine: " + uri.getHost());
            }
            URLConnection connection = new URL(mrl).openConnection();
            connection.setConnectTimeout(10000);
            // As the engine does, user:password in an http(s) URL logs in (Basic auth).
            if (uri.getUserInfo() != null && !scheme.equals("ftp")) {
                connection.setRequestProperty("Authorization", "Basic "
                        + android.util.Base64.encodeToString(uri.getUserInfo().getBytes("UTF-8"), android.util.Base64.NO_WRAP));
            }
            InputStream in = connection.getInputStream();
            if (size != null) {
                size[0] = connection.getContentLengthLong();
            }
            return in;
        }
        if (scheme.equals("smb")) {
            if (!isLoopback(uri.getHost())) {
                throw new IOException("host is not this machine: " + uri.getHost());
            }
            // As the engine's smb access does, reads go through libsmbclient (here the app's binding).
            final LibSamba samba = LibSamba.getInstance();
            final int handle = samba.openFile(mrl);
            if (handle < 0) {
                throw new IOException("cannot open " + mrl);
            }
            if (size != null) {
                size[0] = samba.getFileSize(mrl);
            }
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    byte[] chunk = new byte[len];
                    int n = samba.read(handle, chunk, len);
                    if (n < 0) {
                        throw new IOException("read failed: " + mrl);
                    }
                    System.arraycopy(chunk, 0, b, off, n);
                    return n == 0 ? -1 : n;
                }
            };
        }
        throw new IOException("no access module for " + scheme);
    }

    /**
     * Only "localhost" and literal addresses are checked, so no name is looked up.
     */
    private static boolean isLoopback(String host) throws IOException {
        if (host == null) {
            return false;
        }
        if (host.equalsIgnoreCase("localhost")) {
            return true;
        }
        String address = host.replace("[", "").replace("]", "");
        if (!address.matches("[0-9.]+|[0-9a-fA-F:]+")) {
            return false;
        }
        return InetAddress.getByName(address).isLoopbackAddress();
    }
}
