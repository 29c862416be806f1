/*
 * Plays a list of media items through the shared LibVLC; the binder reaches the package-private
 * methods and fields of this service. mediaList holds the items, order is a permutation of their
 * indexes, and position points into order, not into mediaList. Every change of item goes through
 * playItem, which requests audio focus, has LibVLC read the item and notifies the callbacks. When
 * LibVLC reports the end of an item, the event handler calls next(false), which then moves on as
 * the repeat mode says. The receiver and the event handler are registered in onCreate and removed
 * in onDestroy.
 */
package com.jaltero.goodplayerpro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;

import com.jaltero.goodplayer.BaseHandler;
import com.jaltero.goodplayer.MediaItem;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.RepeatMode;
import com.jaltero.goodplayer.UiUtils;
import com.jaltero.goodplayer.interfaces.IAudioServiceCallback;
import com.jaltero.network.NetworkFileInfo;
import com.jaltero.util.Logger;
import com.jaltero.util.MediaUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

/**
 * Plays the media list through the shared LibVLC, also while no player screen is shown. Its
 * binder (AudioServiceBinder) is the IAudioService that AudioServiceController uses.
 */
public class AudioService extends Service {
    public final static String TAG = "AudioService";

    /** Boolean extra on the screens the service (or its notification) starts. */
    public static final String START_EXTRA = "com.jaltero.goodplayer.START_FROM_SERVICE";

    public static final String ACTION_REMOTE_GENERIC = "com.jaltero.goodplayer.remote.";
    public static final String ACTION_REMOTE_PLAYPAUSE = ACTION_REMOTE_GENERIC + "PlayPause";
    public static final String ACTION_REMOTE_PLAY = ACTION_REMOTE_GENERIC + "Play";
    public static final String ACTION_REMOTE_PAUSE = ACTION_REMOTE_GENERIC + "Pause";
    public static final String ACTION_REMOTE_BACKWARD = ACTION_REMOTE_GENERIC + "Backward";
    public static final String ACTION_REMOTE_STOP = ACTION_REMOTE_GENERIC + "Stop";
    public static final String ACTION_REMOTE_FORWARD = ACTION_REMOTE_GENERIC + "Forward";

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_service";

    /**
     * Stays null when the LibVLC initialisation fails; that failure is only logged.
     */
    LibVLC libVLC;
    MediaItem currentMedia;
    /**
     * Set through the binder's detectHeadset.
     */
    boolean headsetDetectionEnabled = true;

    ArrayList<MediaItem> mediaList = new ArrayList<MediaItem>();
    /**
     * The binder keeps duplicates out; executeUpdate calls the callbacks in the order they were
     * added.
     */
    final ArrayList<IAudioServiceCallback> callbacks = new ArrayList<IAudioServiceCallback>();
    RepeatMode repeatType = RepeatMode.ONCE;
    boolean shuffling = false;
    // Play order of the list: its indexes in turn, or shuffled with the current item first.
    private final ArrayList<Integer> order = new ArrayList<Integer>();
    /**
     * −1 when the current item has no place in order, for example when no list is loaded yet.
     */
    private int position = -1;

    /**
     * These objects are built with this while the service is being constructed and keep it as
     * their owner.
     */
    private final IBinder binder = new AudioServiceBinder(this);
    private final AudioControlReceiver controlReceiver = new AudioControlReceiver(this);
    private final AudioFocusListener focusListener = new AudioFocusListener(this);
    private final VlcEventHandler vlcEventHandler = new VlcEventHandler(this);
    private AudioManager audioManager;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            libVLC = UiUtils.getLibVlcInstance();
        } catch (LibVlcException e) {
            Logger.error(TAG, "LibVLC initialisation failed");
        }
        EventHandler.getInstance().addHandler(vlcEventHandler);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REMOTE_PLAYPAUSE);
        filter.addAction(ACTION_REMOTE_PLAY);
        filter.addAction(ACTION_REMOTE_PAUSE);
        filter.addAction(ACTION_REMOTE_BACKWARD);
        filter.addAction(ACTION_REMOTE_STOP);
        filter.addAction(ACTION_REMOTE_FORWARD);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction("org.videolan.vlc.SleepIntent");
        registerReceiver(controlReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(controlReceiver);
        EventHandler.getInstance().removeHandler(vlcEventHandler);
    }

    /**
     * Takes a copy of the list, plays the item at index and opens the player screen.
     */
    void loadMedia(List<MediaItem> list, int index) {
        mediaList = new ArrayList<MediaItem>(list);
        // The index must lie within the list, or get throws before anything plays.
        currentMedia = mediaList.get(index);
        // The order has to be rebuilt before playItem so that position refers to the new list.
        makeOrder(index);
        playItem(index);
        HustPlayerActivity.start(this);
    }

    /**
     * Adopts the list a player already plays itself; nothing is started.
     */
    void setupMedialist(List<MediaItem> list) {
        mediaList = new ArrayList<MediaItem>(list);
        // For an empty list, currentMedia stays null, so the binder's hasMedia returns false.
        currentMedia = mediaList.isEmpty() ? null : mediaList.get(0);
        makeOrder(0);
        // The screens are told about the new list, but no playback is started.
        executeUpdate();
    }

    /**
     * Plays a saved m3u playlist file; target names it.
     */
    void loadPlaylist(String list, String target) {
        Logger.debug(TAG, "Loading playlist " + target);
        ArrayList<NetworkFileInfo> files = new ArrayList<NetworkFileInfo>();
        // Each parsed entry becomes one MediaItem, with its URL as the location and its name as
        // the title.
        MediaUtil.parseM3u(list, files);
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        for (NetworkFileInfo file : files) {
            MediaItem item = new MediaItem(file.getUrl(), false);
            item.setTitle(file.getName());
            items.add(item);
        }
        // An empty playlist leaves the current list and the playback as they were.
        if (items.size() > 0)
            loadMedia(items, 0);
    }

    void setCurrentMedia(int index) {
        // Rebuilding the order makes index the current item; while shuffling, it is moved to the
        // front of the new order.
        makeOrder(index);
        playItem(index);
    }

    /**
     * force is true when the user asks for the move; the end of an item (false) replays it when
     * the repeat mode is SINGLE.
     */
    void next(boolean force) {
        move(1, force);
    }

    void previous(boolean force) {
        move(-1, force);
    }

    /**
     * Example with three items and position 2: next under ONCE gives pos 3, which stops playback;
     * under All it wraps to 0. Under SINGLE without force, pos stays 2 and the same item plays
     * again. previous at 0 gives 0 again, or the last item under All.
     */
    private void move(int step, boolean force) {
        if (order.isEmpty())
            return;
        int pos = position;
        if (force || repeatType != RepeatMode.SINGLE)
            pos += step;
        if (pos >= order.size()) {
            if (repeatType != RepeatMode.All) {
                // Past the last item: playback stops and the player is told to close.
                stop();
                sendBroadcast(new Intent(HustPlayerActivity.REACH_PLAYLIST_END));
                return;
            }
            pos = 0;
        } else if (pos < 0) {
            pos = repeatType == RepeatMode.All ? order.size() - 1 : 0;
        }
        position = pos;
        // order maps the play slot to the index of the item in mediaList.
        playItem(order.get(pos));
    }

    void shuffle() {
        shuffling = !shuffling;
        // The current list index is passed so that the playing item stays current and leads the
        // new order; with nothing current, −1 fixes no first item.
        makeOrder(position >= 0 ? order.get(position) : -1);
    }

    /**
     * Example with 4 items and current 2: without shuffling, order is [0,1,2,3] and position is 2;
     * while shuffling, a shuffle such as [3,1,2,0] swaps slot 0 with slot 2, giving [2,1,3,0] and
     * position 0.
     */
    private void makeOrder(int current) {
        order.clear();
        for (int i = 0; i < mediaList.size(); i++)
            order.add(i);
        if (shuffling) {
            Collections.shuffle(order);
            if (current >= 0)
                Collections.swap(order, 0, order.indexOf(current));
        }
        position = order.indexOf(current);
    }

    private void playItem(int index) {
        currentMedia = mediaList.get(index);
        // Focus is requested before each read, so another app's audio is asked to give way before
        // the new item starts.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        libVLC.readMedia(currentMedia.getLocation(), false);
        executeUpdate();
    }

    void play() {
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        libVLC.play();
    }

    void pause() {
        // Pausing keeps the audio focus; only stop abandons it.
        libVLC.pause();
    }

    void stop() {
        libVLC.stop();
        audioManager.abandonAudioFocus(focusListener);
        // Stopping also takes down the background notification.
        hideNotification();
    }

    /**
     * Shows that playback goes on in the background; a tap opens the player and removes it.
     */
    void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        // Channels exist from API 26; the channel is created on each call, before the builder uses
        // its id.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId(CHANNEL_ID);
        }
        Intent intent = new Intent(this, HustPlayerActivity.class);
        intent.putExtra(START_EXTRA, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with the same
        // request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // currentMedia must not be null here, because its title is read.
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(currentMedia.getTitle())
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(true);
        // The fixed id makes each call replace the previous notification instead of adding one.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    void hideNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    void executeUpdate() {
        // The callbacks run on the thread that caused the change.
        for (IAudioServiceCallback callback : callbacks)
            callback.update();
    }

    private static class VlcEventHandler extends BaseHandler<AudioService> {
        public VlcEventHandler(AudioService owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // The owner is checked for null before any call on it.
            AudioService service = getOwner();
            // 265 is MediaPlayerEndReached: the list moves on as the repeat mode says.
            if (service != null && msg.getData().getInt("event") == 265) {
                Logger.info(TAG, "MediaPlayerEndReached");
                // force is false so that the SINGLE repeat mode replays the item that just ended.
                service.next(false);
            }
        }
    }

}
