/*
 * Plays video and audio through LibVLC in one of two ways: a single URI opened by another app with
 * ACTION_VIEW, driven straight through libVlc, or the current item of the playlist held by
 * AudioServiceController. Around the video it shows a control overlay, touch gestures, track
 * dialogs and a playlist popup. onCreate wires the views and listeners, obtains the shared LibVLC
 * instance and resolves mediaPath from the intent. onResume binds the service and loads the media,
 * and onPause saves an external file's position and the subtitle list, then detaches. UiHandler
 * runs overlay hiding, progress refreshes, surface resizing and fades, while VlcEventHandler turns
 * engine events into track, buffering and error updates. Most methods share overlayVisible,
 * locked, currentItem, playlist and mediaPath, so the order in which they update these fields
 * matters.
 */
package com.jaltero.goodplayerpro;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jaltero.goodplayer.BaseHandler;
import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.goodplayer.MediaItem;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.RepeatMode;
import com.jaltero.goodplayer.UiUtils;
import com.jaltero.goodplayer.gui.CommonDialogs;
import com.jaltero.goodplayer.gui.cover.CoverArtLoader;
import com.jaltero.goodplayer.interfaces.IAudioPlayer;
import com.jaltero.goodplayer.interfaces.IPlayerControl;
import com.jaltero.goodplayer.interfaces.IServiceConnectedCallback;
import com.jaltero.goodplayer.interfaces.OnPlayerControlListener;
import com.jaltero.goodplayer.widget.PlayerControlClassic;
import com.jaltero.network.NetworkFileInfo;
import com.jaltero.util.Logger;
import com.jaltero.util.MediaUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

/**
 * Video player activity.
 * Give the user the possibility to read a video/audio URI, and to select several options using
 * the menu buttons.
 */
public class HustPlayerActivity extends SherlockActivity implements AdapterView.OnItemClickListener,PopupWindow.OnDismissListener,ActionBar.OnMenuVisibilityListener,IAudioPlayer,IServiceConnectedCallback,IVideoPlayer {
	public final static String TAG = "HustPlayerActivity";
    /**
     * Broadcast action registered by registerPlaylistReceiver; playerReceiver, which also gets the
     * battery broadcasts, is the listener that receives it.
     */
    public static String REACH_PLAYLIST_END = "com.jaltero.goodplayer.REACH_PLAYLIST_END";


    /**
     * Requested-orientation value read from the "screen_orientation_value" preference. The value
     * 100 makes onCreate pin the orientation that matches the current rotation. lockScreen and
     * unlockScreen change the orientation only when it is SCREEN_ORIENTATION_SENSOR.
     */
    private int orientationMode;
    private View lockOverlay;
    private View sizeOverlay;

    /**
     * Set false in onCreate; handleEventData returns early on a zero payload while it is false.
     */
    private boolean started;

    /**
     * Decoded buffer size (videoWidth, videoHeight), its visible part (frameWidth, frameHeight)
     * and the sample aspect ratio sarNum/sarDen. setSurfaceSize stores them and updateVideoLayout
     * reads them; they stay 0 until the first non-empty size arrives.
     */
    int videoHeight;
    int videoWidth;
    int frameHeight;
    int frameWidth;
    int sarNum;
    int sarDen;
    private AudioManager audioManager;
    /**
     * Top of the STREAM_MUSIC range; a vertical swipe across the whole screenSize maps to this
     * many volume steps.
     */
    private int maxVolume;
    /**
     * Which gesture owns the current touch: 0 none yet, 1 volume, 2 brightness, 3 seek.
     * ACTION_DOWN resets it to 0, and each gesture method acts only when the mode is 0 or its own.
     * A press that started as a volume swipe therefore cannot turn into a seek.
     */
    private int gestureMode;
    /**
     * Shorter side of the display in pixels, measured on the first touch and then reused as the
     * distance a full volume or brightness swipe covers.
     */
    private int screenSize;
    /**
     * Raw screen position and stream volume at ACTION_DOWN; every move is measured from these, not
     * from the previous event.
     */
    private float gestureStartY;
    private float gestureStartX;
    private float gestureStartVolume;
    /**
     * True until the first brightness gesture copies the system brightness into the window through
     * saveScreenBrightness.
     */
    private boolean brightnessUnsaved = true;

    /**
     * Track and DVD description maps keyed by the LibVLC id, with display names as values; null
     * means there are none, and the matching dialog then shows nothing.
     */
    Map<Integer, String> audioTracks;
    Map<Integer, String> spuTracks;
    Map<Integer, String> titles;
    Map<Integer, String> chapters;
    MenuItem systemInfoItem;

    private View dvdTitleOverlay;
    private View dvdChapterOverlay;

    private ActionBar actionBar;

    //播放器核心    
    private AudioServiceController playerService;
    
    //加载图标
    private ProgressBar loadingSpinner;
    /**
     * Menu items captured in onCreateOptionsMenu; they stay null until the menu is built, and
     * onPrepareOptionsMenu syncs their checked state from preferences.
     */
    MenuItem hardwareDecodeItem;

    MenuItem backgroundItem;
    MenuItem repeatOnceItem;
    MenuItem repeatAllItem;
    MenuItem shuffleItem;
    MenuItem batteryItem;
    
    /** Overlay view: SurfaceView setup */
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private FrameLayout surfaceFrame;
    
    /**
     * Shared engine instance from UiUtils.getLibVlcInstance; onCreate finishes the activity when
     * that call throws.
     */
    LibVLC libVlc;
    /**
     * Location of the media being shown. It is set from the intent in onCreate and from
     * currentItem on each refreshMediaInfo, and it is the key used for MediaDatabase lookups and
     * saves.
     */
    String mediaPath;
    private View progressOverlay;

    private View interfaceOverlay;

    private View optionOverlay;
    /**
     * When true, SHOW_PROGRESS stops rescheduling itself (see isAutoHideActive).
     */
    boolean overlayDisabled;
    /**
     * Whether the control overlay counts as shown. While locked it can be true with the views
     * still hidden, which is why unlockScreen clears it before showing them.
     */
    boolean overlayVisible;

    private SeekBar seekBar;
    TextView timeView;
    private TextView lengthView;
    private TextView infoView;
    private IPlayerControl playerControl;
    private boolean brightnessGestureEnabled;
    /**
     * Case selector for updateVideoLayout: 0 best fit, 1 fit width, 2 fit height, 3 fill the whole
     * area, 4 16:9, 5 4:3, 6 the frame's own pixel size.
     */
    int aspectMode = 0;
    int lastSystemUiVisibility = -1;
    /**
     * When true, the length view shows the remaining time prefixed by "- " instead of the total
     * length.
     */
    boolean showRemainingTime = false;
    boolean locked = false;
    /**
     * Tracks read from the database in loadPlaybackState and applied once playback starts. The
     * audio marker is -1 when nothing is pending. The subtitle marker uses -2, because -1 is
     * itself a value that gets passed on to setSpuTrack.
     */
    private int pendingAudioTrack = -1;
    private int pendingSpuTrack = -2;
    /**
     * Playlist index inside LibVLC. -1 means none; any other value makes the loaders replay it
     * with playIndex instead of reading the path again.
     */
    private int mediaIndex = -1;

    /**
     * True when launched with ACTION_VIEW. Playback then goes straight to libVlc rather than
     * through the service, and playlist navigation and the popup are skipped.
     */
    private boolean externalIntent = false;

    /**
     * Entries parsed from an M3U file by loadIntentMedia and turned into playlist items.
     */
    private ArrayList<NetworkFileInfo> mediaItems = new ArrayList<NetworkFileInfo>();

    /**
     * Set in onCreate when mediaPath is an M3U file; onResume then loads it with loadIntentMedia.
     */
    private boolean isStream = false;


    /**
     * Items shown by the popup and searched by getCurrentMediaIndex. The loaders fill it, and
     * onServicesConnected replaces it with the service's list when not in external mode.
     */
    private ArrayList<MediaItem> playlist = new ArrayList<MediaItem>();
    private MediaItem currentItem = null;
    
    private ListView playlistView = null;
    private PopupWindow playlistPopup = null;
    private View rootView = null;


    /**播放封面*/
    private ImageView coverImage = null;

    
    /** Background playback */
    private boolean backgroundPlayback = false;

    /**
     * Set by onPause, so the next onResume and onServicesConnected skip loading the media again.
     */
    private boolean wasPaused = false;
    /**
     * Playing state and position captured by onPreferenceChanged. playMedia consumes them once by
     * re-reading the media and seeking, then resets them to false and -1.
     */
    private boolean wasPlaying = false;
    private long resumeTime = -1;

    /** Advertisement*/
    private AdView adView = null;

    private View lockGlow = null;
    /** Battery level */
    String batteryText = "100%";

    /**打开字幕文件*/
    private ArrayList<String> subtitleFiles = new ArrayList<String>();
    
    /**状态栏高度*/
    private int statusBarHeight = 0;

    /**
     * One receiver instance serves both the battery filter registered in onCreate and the
     * playlist-end filter registered in onResume; onDestroy unregisters it.
     */
    private final BroadcastReceiver playerReceiver = new PlaybackBroadcastReceiver(this); 

    /**
     * Added to the EventHandler singleton in onCreate and removed in onDestroy; it receives the
     * engine's events.
     */
    private final Handler vlcEventHandler = new VlcEventHandler(this);
    /**
     * Runs the overlay, progress, resize and fade messages whose codes are defined in UiHandler.
     */
    private final Handler uiHandler = new UiHandler(this);

    /**
     * Listener objects built once with a reference to this activity. onCreate attaches most of
     * them to views; updateDvdMenus attaches the DVD ones.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBarListener(this);
    private final OnPlayerControlListener playerControlListener = new PlayerControlListener(this);
    private final View.OnClickListener lockClickListener = new ViewClickListener(this);
    private final View.OnClickListener lockGlowClickListener = new PlayerControlsClickListener(this);
    private final View.OnClickListener sizeClickListener = new AspectRatioClickListener(this);

    private final View.OnClickListener timeClickListener = new ToggleClickListener(this);
    
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolderCallback(this);
    private final View.OnClickListener dvdTitleClickListener = new MenuClickListener(this);
    private final View.OnClickListener dvdChapterClickListener = new ChapterListClickListener(this);
    /**
     * Display a dialog to select libVLC decoding mode.
     */
    private void showDecoderDialog() {
        // Preselected row: 0 when libVlc reports IOMX use, 1 otherwise; the same value is also
        // handed to DecodeModeClickListener.
        final int selectedDecoder;
        if (libVlc.useIOMX()) {
            selectedDecoder = 0;
        } else {
            selectedDecoder = 1;
        }
        AlertDialog dialog;
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.video_player_choose_decoder)
                .setSingleChoiceItems(R.array.video_player_decoder, selectedDecoder,
                        new DecodeModeClickListener(this,selectedDecoder)).create();
        // Touching outside the dialog dismisses it without a choice.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOwnerActivity(HustPlayerActivity.this);
        dialog.show();
    }

    /**
     * Display the playlist popup UI.
     */
    private void showPlaylistPopup() {
        // A single externally opened file has no service playlist, so the popup is offered only in
        // playlist mode.
        if (!externalIntent) {
            // The popup and its list are built on first use and then reused; the adapter wraps the
            // playlist list object that exists at that moment.
            if(playlistPopup == null){
                playlistView = new ListView(this);
                playlistView.setAdapter(getPlaylistAdapter());
                playlistView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                playlistView.setOnItemClickListener(this);

                // Fixed popup of 500 by 600 pixels; the last argument makes it focusable, so
                // outside touches and Back can dismiss it.
                playlistPopup = new PopupWindow(playlistView, 500, 600, true);
                /** Also needed by the dimiss feature */
                playlistPopup.setFocusable(true);

                /** Stops the "background darkening" when popup is shown */
                playlistPopup.setBackgroundDrawable(getResources().
                        getDrawable(android.R.color.transparent));

                /** Setup dimiss() event listener which shows again the overlay screen */
                playlistPopup.setOnDismissListener(this);

                /**Click event outside the list dimiss */
                playlistPopup.setOutsideTouchable(true);
            }

            /** Display the popup always on the top right, just below the action bar */
            final int [] location = new int[2];
            // Screen position of the content view, used as the base offset for placing the popup
            // at the top right.
            rootView.getLocationOnScreen(location);

            // Pushes the popup down by the action bar height so it does not cover the bar; the
            // offset stays 0 when there is no bar.
            int chromeOffset = 0;
            if (actionBar != null) {
                chromeOffset = actionBar.getHeight();
            }

            playlistPopup.showAtLocation(rootView, Gravity.TOP | Gravity.RIGHT, location[0], location[1]+chromeOffset);

            //prevent the overlay screen going to hide while the popup is visible
            showOverlay(3600000);

            // Scrolls to and checks the row of the current item. This is skipped when
            // getCurrentMediaIndex gives -1, meaning there is no current item or it is not in the
            // list. The one-hour overlay timeout set just above is put back to 8 seconds by
            // onDismiss.
            final int currentIndex = getCurrentMediaIndex();
            if (currentIndex != -1) {
                playlistView.setSelection(currentIndex);
                playlistView.setItemChecked(currentIndex, true);
            }
        }
    }

    /**
     * Navigate to the next item of the playlist
     */
    final void playNext() {
        // The service moves to its next entry first; the activity then reads back whatever the
        // service now reports as current.
        if (!externalIntent) {
            playerService.next();
            currentItem = playerService.getCurrentMedia();

            // Load the (possibly new) cover art
            if (playlist == null || playlist.size() == 0 || currentItem == null || currentItem.getLocation() == null) {
                // When nothing playable is left, the player closes and returns to the main screen.
                returnToMainActivity();
            } else {
                // mediaPath must follow the service's item, because track restore and preference
                // restarts look media up by it.
                mediaPath = currentItem.getLocation();
                // SHOW_PROGRESS refreshes the seek bar and time for the new item.
                uiHandler.sendEmptyMessage(UiHandler.SHOW_PROGRESS);
                refreshMediaInfo();
            }
        }
    }

    /**
     * Navigate to the previous item of the playlist
     */
    final void playPrevious() {
        // Mirror of playNext using the service's previous entry; the same empty-playlist exit
        // applies.
        if (!externalIntent) {
            playerService.previous();
            currentItem = playerService.getCurrentMedia();

            // Load the (possibly new) cover art
            if (playlist == null || playlist.size() == 0 || currentItem == null || currentItem.getLocation() == null) {
                returnToMainActivity();
            } else {
                mediaPath = currentItem.getLocation();
                uiHandler.sendEmptyMessage(UiHandler.SHOW_PROGRESS);
                refreshMediaInfo();
            }
        }

    }

    /**
     * Re-syncs the screen with the current item: cover art or video surface, title, clock, battery
     * text and progress.
     */
    private void refreshMediaInfo(){
        // In playlist mode the service is the source of the current item; an external file keeps
        // the item set by the loaders.
        if (!externalIntent) {
            currentItem = playerService.getCurrentMedia();
        }
        if (currentItem != null) {
            mediaPath = currentItem.getLocation();
            // Audio files hide the video frame and show a 512-pixel cover. The thumbnail drawable
            // is used when no cover can be loaded, and the loading spinner is hidden.
            if (MediaUtil.isAudioFile(currentItem.getLocation())) {
                surfaceFrame.setVisibility(View.GONE);
                coverImage.setVisibility(View.VISIBLE);
                //load icon and set it to coverImage
                Bitmap icon = CoverArtLoader.loadCover(this, currentItem, 512);
                if (icon != null) {
                    coverImage.setImageBitmap(icon);
                }else{
                    coverImage.setImageResource(R.drawable.thumbnail);
                }
                loadingSpinner.setVisibility(View.GONE);
            }else{
                coverImage.setVisibility(View.GONE);
                surfaceFrame.setVisibility(View.VISIBLE);
            }
            // The overlay is shown half a second later through ShowOverlayRunnable rather than at
            // once.
            uiHandler.postDelayed(new ShowOverlayRunnable(this), 500);

            if (actionBar != null) {
                actionBar.setTitle(currentItem.getTitle());
            }
            if (systemInfoItem != null) {
                // 24-hour clock such as 21:05, refreshed here and on every progress tick.
                systemInfoItem.setTitle(DateFormat.format("kk:mm", System.currentTimeMillis()));
            }
            if (batteryItem != null){
                batteryItem.setTitle(batteryText);
            }
            Message msg = uiHandler.obtainMessage(UiHandler.SHOW_PROGRESS);
            uiHandler.sendMessage(msg);

        }
    }

    private void returnToMainActivity() {
        // CLEAR_TOP together with REORDER_TO_FRONT brings an existing main activity forward
        // instead of stacking a new one; this player then finishes.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    /**
     * Finds the status bar height for non-fullscreen mode. It first takes the top of the visible
     * display frame. If that is 0, it reads the internal status_bar_height dimension by
     * reflection, and if reflection fails it uses a fixed pixel fallback. updateVideoLayout
     * subtracts the result from the height and uses half of it as a top margin.
     */
    private void measureStatusBarHeight(){
        
        Rect rectgle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        statusBarHeight = rectgle.top;
        if(statusBarHeight == 0){
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int resourceId = Integer.parseInt(field.get(o).toString());
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            } catch (Exception e) {
                e.printStackTrace();
                statusBarHeight = 38;
            }
        }
    }

    
    /**
     * Maps vertical travel to music-stream volume, relative to the volume at press time. Example:
     * screenSize 1080, maxVolume 15, finger moved 360 px up (diff -360): -360/1080 × 15 = -5,
     * negated to a delta of 5, so a start volume of 7 becomes 12. Results are clamped to
     * 0..maxVolume. The gesture is claimed as volume only once delta is non-zero, so travel under
     * one step leaves the press unclaimed.
     */
    private void adjustVolumeByGesture(final float diff) {
        if (gestureMode == 0 || gestureMode == 1){
            final int delta = - (int) ((diff / screenSize) * maxVolume);
            int newVolume =  (int) Math.min(Math.max(gestureStartVolume + delta, 0), maxVolume);
            if (delta != 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
                gestureMode = 1;
                showInfoTextDelayed(getString(R.string.volume) + "\u00A0" + Integer.toString(newVolume), 1000);
            }
        }
    }

    /**
     * Horizontal seek. factor is |dy/dx| and cumul_x is horizontal travel in centimetres. A path
     * steeper than 0.5 or shorter than 1 cm is ignored, which also filters plain taps on
     * ACTION_UP.
     */
    private void seekByGesture(final float factor, final float cumul_x, final boolean isFinish) {
        if (factor > 0.5 || Math.abs(cumul_x) < 1)
            return;
        if (gestureMode == 0 || gestureMode == 3){
            gestureMode = 3;
            if (!overlayVisible)
                showOverlayDefault();
            final long length = libVlc.getLength();
            long time = libVlc.getTime();
            // Jump in ms = sign × (600000 × (cm/8)^4 + 3000). For example, 4 cm gives 600000 ×
            // 0.0625 + 3000 = 40500 ms, 8 cm gives 603000 ms, and -2 cm gives -(2343 + 3000) =
            // -5343 ms.
            int jump = (int) (Math.signum(cumul_x) * (600000 * Math.pow(cumul_x / 8, 4) + 3000));
            // Clamps the target to 0..length; for example, time 50000 of length 60000 with a jump
            // of 40500 becomes a jump of 10000.
            if (jump > 0 && (jump + time > length))
                jump = (int) (length - time);
            if (jump < 0 && (jump + time < 0))
                jump = (int) -time;
            // Only the final ACTION_UP call seeks; move events just preview the offset and target.
            // Nothing is seeked or shown when length is 0 or less.
            if (isFinish && length > 0)
                libVlc.setTime(jump + time);
            if (length > 0)
                showInfoTextDelayed(String.format("%s%s (%s)", jump >= 0 ? "+" : "", UiUtils.formatMillis(jump),UiUtils.formatMillis(time+jump)), 1000);
        }
    }

    /**
     * Hide the info view after the given delay.
     */
    private void hideInfoDelayed(int delay) {
        uiHandler.sendEmptyMessageDelayed(UiHandler.FADE_OUT_INFO, delay);
    }

    private void handleEventData(Message msg) {
        int vlcOut = msg.getData().getInt("data");
        // Do not attempt to parse LibVLC state if it is not available yet.
        if (vlcOut == 0 && !started)
            return;
    }

    /**
     * Shows a string resource for duration ms. Any fade already queued is cancelled so the new
     * text gets its full time.
     */
    void showInfoRes(int id, int duration) {
        infoView.setVisibility(View.VISIBLE);
        infoView.setText(id);
        uiHandler.removeMessages(UiHandler.FADE_OUT_INFO);
        uiHandler.sendEmptyMessageDelayed(UiHandler.FADE_OUT_INFO, duration);
    }

    /**
     * Unlike the other two, this queues no fade: the text stays until a later call schedules
     * FADE_OUT_INFO.
     */
    void showInfoText(String text) {
        infoView.setVisibility(View.VISIBLE);
        infoView.setText(text);
        uiHandler.removeMessages(UiHandler.FADE_OUT_INFO);
    }

    void showInfoTextDelayed(String text,int delay){
        infoView.setVisibility(View.VISIBLE);
        infoView.setText(text);
        uiHandler.removeMessages(UiHandler.FADE_OUT_INFO);
        uiHandler.sendEmptyMessageDelayed(UiHandler.FADE_OUT_INFO, delay);
    }

    /**
     * Hides the three overlay groups and the action bar and dims the system UI. Only auto-hides
     * (fromUser false) animate, and not while locked. SHOW_PROGRESS is removed so the progress
     * loop stops while the overlay is hidden.
     */
    private void hideOverlay(boolean fromUser) {
        if (overlayVisible) {
            uiHandler.removeMessages(UiHandler.SHOW_PROGRESS);
            Logger.info(TAG, "remove View!");
            if (!fromUser && !locked) {
                Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
                optionOverlay.startAnimation(anim);
                progressOverlay.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
                interfaceOverlay.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            }
            optionOverlay.setVisibility(View.INVISIBLE);
            progressOverlay.setVisibility(View.INVISIBLE);
            interfaceOverlay.setVisibility(View.INVISIBLE);
            if (actionBar != null)
                actionBar.hide();
            overlayVisible = false;
            setFullscreenUi(true);
        }
    }

    /**
     * Listens for ACTION_BATTERY_CHANGED on the shared receiver.
     */
    private void registerBatteryReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(playerReceiver, filter);
    }

    /**
     * A vertical swipe on the left half changes window brightness. Example: screenSize 1080 and a
     * swipe 540 px up (diff -540) give delta = 540/1080 × 0.07 = 0.035. The delta is added to the
     * current window value and clamped to 0.01..1, and the info text shows the value × 15 rounded,
     * so 0.5 reads as 8.
     */
    private void adjustBrightnessByGesture(float diff) {
        if (gestureMode == 0 || gestureMode == 2){
            // Window brightness starts at BRIGHTNESS_OVERRIDE_NONE (-1), so the first gesture
            // seeds it from the system setting; without that, the first step would clamp straight
            // to 0.01.
            if (brightnessUnsaved)
                saveScreenBrightness();
            gestureMode = 2;
            float delta = - diff / screenSize * 0.07f;
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            float value = Math.min(Math.max(lp.screenBrightness + delta, 0.01f), 1f);
            lp.screenBrightness = value;
            getWindow().setAttributes(lp);
            showInfoTextDelayed(getString(R.string.brightness) + "\u00A0" + Math.round(lp.screenBrightness * 15f), 1000);
        }
    }

    /**
     * Reapplies a changed setting while keeping the position. It captures the playing state and
     * time, then restarts LibVLC for three of the keys; "enable_iomx" and "aout" cause no restart.
     * A media that was playing is read again and seeked to the captured time less 500 ms, so 60000
     * resumes at 59500.
     */
    void onPreferenceChanged(String key) {
        wasPlaying = libVlc.isPlaying();
        resumeTime = libVlc.getTime();
        resumeTime -= 500l;

        if (key.equalsIgnoreCase("enable_iomx")) {
            // do nothing
        } else if (key.equalsIgnoreCase("aout")) {
            // do nothing
        } else if (key.equalsIgnoreCase("subtitles_text_encoding")) {
            LibVLC.restart(this);
        } else if (key.equalsIgnoreCase("enable_time_stretching_audio")) {
            LibVLC.restart(this);
        } else if (key.equalsIgnoreCase("chroma_format")) {
            LibVLC.restart(this);
        }

        if (currentItem != null && mediaPath != null && wasPlaying) {
            libVlc.readMedia(mediaPath, false);
            libVlc.setTime(resumeTime);
        }
    }

    /**
     * Used to set the SystemUiVisibility.
     * @param dim set to true will turn the HUD out.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setFullscreenUi(boolean dim) {
        // Only Honeycomb and later devices with a navigation bar touch the system UI flags.
        if(UiUtils.isHoneycombOrLater() && UiUtils.hasNavBar()) {
            int visibility = 0;
            // On Jelly Bean and later without a combined bar, the layout is kept stable and drawn
            // under the navigation area, so hiding or showing the bar does not resize the video.
            if(!UiUtils.hasCombinedBar() && UiUtils.isJellyBeanOrLater()) {
                visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            }
            if (dim) {
                // Combined-bar devices can only dim the bar (low profile); others hide the
                // navigation bar entirely. With dim false the hide flags are left out, which
                // brings the bar back.
                if (UiUtils.hasCombinedBar())
                    visibility |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
                else
                    visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            }
            rootView.setSystemUiVisibility(visibility);
        }
    }

    /**
     * Listens for REACH_PLAYLIST_END on the shared receiver; called from each onResume.
     */
    private void registerPlaylistReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(REACH_PLAYLIST_END);
        registerReceiver(playerReceiver, filter);
    }

    /**
     * Refresh the DVD title and chapter overlays
     */
    private void updateDvdMenus(boolean reset) {
        // Titles are loaded once per media unless reset is true. With no titles, the overlay is
        // hidden and its click listener removed, so it cannot open an empty dialog.
        if (titles == null || reset) {
            if (libVlc.getCountOfTitles() > 0) {
                titles = libVlc.getTitleTrackDescription();
                dvdTitleOverlay.setVisibility(View.VISIBLE);
                dvdTitleOverlay.setOnClickListener(dvdTitleClickListener);
            } else {
                titles = null;
                dvdTitleOverlay.setVisibility(View.INVISIBLE);
                dvdTitleOverlay.setOnClickListener(null);
            }
        }

        // Chapters are fetched for the title playing now, so a reset after a title change
        // refreshes them.
        int currentTitle = libVlc.getCurrentTitleIndex();
        if (chapters == null || reset) {
            chapters = libVlc.getChapterTrackDescriptionForTitleIndex(currentTitle);
            if (chapters != null && !chapters.isEmpty()) {
                dvdChapterOverlay.setVisibility(View.VISIBLE);
                dvdChapterOverlay.setOnClickListener(dvdChapterClickListener);
            } else {
                dvdChapterOverlay.setVisibility(View.INVISIBLE);
                dvdChapterOverlay.setOnClickListener(null);
            }
        }
    }

    /**
     * Locking pins the orientation only in sensor mode, then shows a one-second "locked" text. It
     * also hides the overlay without animation and shows the lock glow, which FADE_OUT_LOCK fades
     * after 5 s.
     */
    final void lockScreen() {
        if (orientationMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            // The screen is pinned only in the sensor mode. Older releases get the
            // orientation matching the current rotation instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            else
                setRequestedOrientation(getScreenOrientationValue());
        }
        showInfoRes(R.string.locked, 1000);
        hideOverlay(true);
        lockGlow.setVisibility(View.VISIBLE);
        uiHandler.sendEmptyMessageDelayed(UiHandler.FADE_OUT_LOCK, 5000);
    }

    /**
     * Reloads the audio, subtitle and DVD menus from the engine; each is cached unless force is
     * true. Afterwards it re-applies any tracks saved in MediaDatabase for mediaPath.
     */
    final void updateTrackMenus(boolean force) {
        // Load audio tracks
        if (audioTracks == null || force) {
            int audioTracksCount = libVlc.getAudioTracksCount();
            // The audio list is kept only when the engine reports more than two tracks; with two
            // or fewer it is null and showAudioTrackDialog shows nothing.
            if (audioTracksCount > 2) {
                audioTracks = libVlc.getAudioTrackDescription();
                // For disk images the highest track id is selected; ids {1, 2, 5} pick 5. With an
                // empty map maxIndex stays -1, and the method returns before the subtitle,
                // database and DVD steps.
                if (mediaPath != null && MediaUtil.isDiskImage(mediaPath)) {
                    int maxIndex = -1;
                    for (Map.Entry<Integer, String> entry : audioTracks.entrySet()) {
                        maxIndex = entry.getKey() > maxIndex ? entry.getKey() : maxIndex;
                    }
                    if (maxIndex < 0) return;
                    libVlc.setAudioTrack(maxIndex);
                }
            } else {
                audioTracks = null;
            }
        }

        // Load spu tracks
        if (spuTracks == null || force) {
            if (libVlc.getSpuTracksCount() > 0) {
                spuTracks = libVlc.getSpuTrackDescription();
            } else {
                spuTracks = null;
            }
        }

        // Restore the saved audio/spu tracks
        if (mediaPath != null) {
            MediaDatabase db = MediaDatabase.getInstance(this);
            MediaItem dbItem = db.getMedia(mediaPath);
            // Saved audio ids from 0 up and subtitle ids from -1 up are applied; lower values mean
            // nothing was stored.
            if (dbItem != null) {
                if (dbItem.getAudioTrack() >= 0) {
                    libVlc.setAudioTrack(dbItem.getAudioTrack());
                }
                if (dbItem.getSpuTrack() >= -1) {
                    libVlc.setSpuTrack(dbItem.getSpuTrack());
                }
            }
        }

        // DVD menus exist only for disk images that have titles; in every other case the maps are
        // cleared and both overlays hidden.
        if (mediaPath != null && MediaUtil.isDiskImage(mediaPath)) {
            if (libVlc.getCountOfTitles() > 0) {
                updateDvdMenus(force);
            } else {
                chapters = null;
                titles = null;
                dvdTitleOverlay.setVisibility(View.INVISIBLE);
                dvdChapterOverlay.setVisibility(View.INVISIBLE);
            }
        } else {
            chapters = null;
            titles = null;
            dvdTitleOverlay.setVisibility(View.INVISIBLE);
            dvdChapterOverlay.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * In sensor mode rotation is freed again. overlayVisible is cleared because showOverlay, while
     * locked, marks it true without showing the views; clearing it makes showOverlayDefault reveal
     * them.
     */
    final void unlockScreen() {
        // Allow rotation
        if (orientationMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        showInfoRes(R.string.unlocked, 1000);
        timeView.setEnabled(true);
        seekBar.setEnabled(true);
        lengthView.setEnabled(true);
        overlayVisible = false;
        showOverlayDefault();
        lockGlow.setVisibility(View.INVISIBLE);
    }


    /**
     * Hide info message immediately.
     */
    final void hideInfoNow() {
        // Goes through the handler with no delay, so the fade runs after the current message
        // rather than inside it.
        hideInfoDelayed(0);
    }

    /**
     * The fade animation plays only when the view was visible; the view is made invisible either
     * way.
     */
    private void hideInfoView() {
        if(infoView.getVisibility() == View.VISIBLE)
            infoView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        infoView.setVisibility(View.INVISIBLE);
    }


    /**
     * Gate for the once-a-second SHOW_PROGRESS loop: it keeps running only while the overlay is
     * shown, not disabled, and the engine is playing.
     */
    private boolean isAutoHideActive() {
        return !overlayDisabled && overlayVisible && libVlc.isPlaying();
    }

    /**
     * Taps while locked call this; the visibility check stops repeated taps from queueing extra
     * FADE_OUT_LOCK messages.
     */
    final void showLockGlow() {
        if(lockGlow.getVisibility() != View.VISIBLE) {
            lockGlow.setVisibility(View.VISIBLE);
            uiHandler.sendEmptyMessageDelayed(UiHandler.FADE_OUT_LOCK, 5000);
        }
    }



    /**
     * Error dialog for engine errors and failed attachment downloads; its OK button is handled by
     * ConfirmClickListener.
     */
    private void showErrorDialog() {
        new AlertDialog.Builder(this)
                .setPositiveButton(android.R.string.ok, new ConfirmClickListener(this))
                .setTitle(R.string.encountered_error_title)
                .setMessage(R.string.encountered_error_message).create().show();
    }


    /**
     * Sizes the surface and its frame from the decor view size, the stored video geometry and
     * aspectMode.
     */
    final void updateVideoLayout() {
        double dw = getWindow().getDecorView().getWidth();
        double dh = getWindow().getDecorView().getHeight();

        // Right after a rotation the decor view can still report the old size, so width and height
        // are swapped when they disagree with the configured orientation.
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (dw > dh && isPortrait || dw < dh && !isPortrait) {
            double d = dw;
            dw = dh;
            dh = d;
        }
        // In non-fullscreen mode the status bar height is taken off the usable height.
        dh -= statusBarHeight;
        // sanity check
        if (dw * dh == 0 || videoWidth * videoHeight == 0) {
            // Nothing is laid out before the first setSurfaceSize, or while the window has no
            // size.
            Logger.error(TAG, "Invalid surface size");
            return;
        }

        // compute the aspect ratio
        double ar, vw;
        // Applies the sample aspect ratio to the visible width. A 720×576 frame with SAR 16:15
        // gives density 1.0667, vw 768 and ar 768/576 = 1.333; with SAR 1:1, ar is 720/576 = 1.25.
        double density = (double)sarNum / sarDen;
        if (density == 1.0) {
            /* No indication about the density, assuming 1:1 */
            vw = frameWidth;
            ar = (double)frameWidth / (double)frameHeight;
        } else {
            /* Use the specified aspect ratio */
            vw = frameWidth * density;
            ar = vw / frameHeight;
        }
        // compute the display aspect ratio
        double dar = dw / dh;
        // Example for mode 0 on a 1920×1080 area: dar 1.778 is above ar 1.333, so the width
        // shrinks to 1080 × 1.333 = 1440 and the height stays 1080. Mode 3 keeps the whole area;
        // mode 6 uses the frame's pixel size.
        switch (aspectMode) {
            case  0:
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case  1:
                dh = dw / ar;
                break;
            case 2:
                dw = dh * ar;
                break;
            case 3:
                break;
            case 4:
                if (dar < 16.0 / 9.0)
                    dh = dw / (16.0 / 9.0);
                else
                    dw = dh * (16.0 / 9.0);
                break;
            case 5:
                if (dar < 4.0 / 3.0)
                    dh = dw / (4.0 / 3.0);
                else
                    dw = dh * (4.0 / 3.0);
                break;
            case 6:
                dh = frameHeight;
                dw = vw;
                break;
        }

        // The surface buffer keeps the decoded size; scaling happens through the view size set
        // below.
        surfaceHolder.setFixedSize(videoWidth, videoHeight);

        // set display size
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        // The surface view is enlarged by the buffer-to-visible ratio so that only the visible
        // part fills the frame. A 736-wide buffer with 720 visible at display width 1440 gives
        // ceil(1440 × 736 / 720) = 1472.
        lp.width  = (int) Math.ceil(dw * videoWidth / frameWidth);
        lp.height = (int) Math.ceil(dh * videoHeight / frameHeight);
        surfaceView.setLayoutParams(lp);

        // set frame size (crop if necessary)
        FrameLayout.LayoutParams frameLp = (FrameLayout.LayoutParams) surfaceFrame.getLayoutParams();
        // The frame gets the computed display size and clips the extra padding of the larger
        // surface view.
        frameLp.width  = (int) Math.floor(dw);
        frameLp.height = (int) Math.floor(dh);
        //if statusBarHeight is wrong measured,status bar will occupy area belowing it.
        frameLp.setMargins(0, statusBarHeight/2, 0, 0);
        surfaceFrame.setLayoutParams(frameLp);

        surfaceView.invalidate();
    }

    /**
     * Copies the system brightness (0..255, so 128 becomes 0.502) into the window and marks it
     * saved. If the setting cannot be read, the window gets 0.01.
     */
    private void saveScreenBrightness() {
        float brightness = 0.01f;
        try {
            final int value = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            brightness = value / 255f;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
        brightnessUnsaved = false;
    }

    /**
     * Builds the audio choice list in ascending id order so the rows are stable. The checked row
     * is the one whose id matches the engine's current track, else row 0. Ids {3, 1, 2} with track
     * 2 playing list as 1, 2, 3 with row 1 checked. The listener receives only the names array.
     */
    private void showAudioTrackDialog() {
        if (audioTracks != null) {
            // Show audio tracks selection
            Set<Integer> trackSet = audioTracks.keySet();
            ArrayList<Integer> tracks = new ArrayList<Integer>(trackSet);
            Collections.sort(tracks);

            String[] arrayAudio = new String[audioTracks.size()];
            int currentIndex = 0;
            int i = 0;
            for (Integer index : tracks) {
                arrayAudio[i] = audioTracks.get(index);
                if (index == libVlc.getAudioTrack())
                    currentIndex = i;
                i++;
            }
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_audio)
                    .setSingleChoiceItems(arrayAudio,currentIndex,
                            new AudioTrackClickListener(this,arrayAudio)).create();

            dialog.setCanceledOnTouchOutside(true);
            dialog.setOwnerActivity(HustPlayerActivity.this);
            dialog.show();
        }
    }

    /**
     * Same construction as the audio dialog, over the subtitle map and the engine's current
     * subtitle track.
     */
    private void showSubtitleTrackDialog() {
        if (spuTracks != null) {
            // Show subtitle tracks selection
            Set<Integer> trackSet = spuTracks.keySet();
            ArrayList<Integer> tracks = new ArrayList<Integer>(trackSet);
            Collections.sort(tracks);

            String[] arraySpu = new String[spuTracks.size()];
            int currentIndex = 0;
            int i = 0;
            for (Integer index : tracks) {
                arraySpu[i] = spuTracks.get(index);
                if (index == libVlc.getSpuTrack())
                    currentIndex = i;
                i++;
            }

            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_text)
                    .setSingleChoiceItems(arraySpu, currentIndex,new SpuTrackClickListener(this,arraySpu)).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOwnerActivity(HustPlayerActivity.this);
            dialog.show();
        }
    }

    /**
     * Shows the overlay with an 8-second auto-hide.
     */
    final void showOverlayDefault() {
        showOverlay(8000);
    }

    /**
     * The play/pause control follows the engine, and the ad banner is shown only while playback is
     * not running.
     */
    private void updatePlayPauseState() {
        if (libVlc != null) {
            playerControl.setState(libVlc.isPlaying());
            adView.setVisibility(libVlc.isPlaying()?View.GONE:View.VISIBLE);
        }
    }
    /**
     * Update the seekbar and the time views
     */
    final int updateProgress() {
        // Pushes the engine time and length (ms, cast to int) into the seek bar and time texts,
        // and returns the time. A length of 0 marks the media unseekable. In remaining mode,
        // length 90000 and time 30000 show "- " followed by the formatted 60000.
        int time = 0;
        if(libVlc != null) {
            time = (int) libVlc.getTime();
            int length = (int) libVlc.getLength();
            boolean canSeek = length > 0;
            playerControl.setSeekable(canSeek);

            seekBar.setMax(length);
            seekBar.setProgress(time);
            if (systemInfoItem != null) {
                systemInfoItem.setTitle(DateFormat.format("kk:mm", System.currentTimeMillis()));
            }

            if (time >= 0) {
                timeView.setText(UiUtils.formatMillis(time));
            }
            if (length >= 0) {
                lengthView.setText(showRemainingTime && length > 0 ? "- "
                        + UiUtils.formatMillis(length - time) : UiUtils.formatMillis(length));
            }
        }
        return time;
    }
    /**
     * Apply the tracks restored from the media database
     */
    private void applyPendingTracks() {
        // Runs when playback starts and applies the tracks read by loadPlaybackState. It then
        // resets the markers so later events do not apply them again.
        if (pendingAudioTrack >= 0) {
            libVlc.setAudioTrack(pendingAudioTrack);
            pendingAudioTrack = -1;
        }
        if (pendingSpuTrack >= -1) {
            libVlc.setSpuTrack(pendingSpuTrack);
            pendingSpuTrack = -2;
        }
    }

    /**
     * Show DVD title selector
     */
    final void showTitleDialog() {
        // Same sorted-id dialog as the track dialogs, over DVD titles; the checked row is the
        // current title index.
        if (titles != null) {
            // Show title selector
            Set<Integer> trackSet = titles.keySet();
            ArrayList<Integer> tracks = new ArrayList<Integer>(trackSet);
            Collections.sort(tracks);

            String[] arrayTitle = new String[titles.size()];
            int currentIndex = 0;
            int i = 0;
            for (Integer index : tracks) {
                arrayTitle[i] = titles.get(index);
                if (index == libVlc.getCurrentTitleIndex())
                    currentIndex = i;
                i++;
            }
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.title)
                    .setSingleChoiceItems(arrayTitle, currentIndex,
                            new TitleSelectListener(this,arrayTitle)).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOwnerActivity(HustPlayerActivity.this);
            dialog.show();
        }
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as a service, start the
     * player.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, HustPlayerActivity.class);
        starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(starter);
    }


    /**
     * Show chapter selector
     */
    final void showChapterDialog() {
        // Chapter selector; the current chapter index is read once before the loop instead of once
        // per row.
        if (chapters != null) {
            // Show chapter selector
            Set<Integer> trackSet = chapters.keySet();
            ArrayList<Integer> tracks = new ArrayList<Integer>(trackSet);
            Collections.sort(tracks);

            String[] arrayChapter = new String[chapters.size()];
            int currentIndex = 0;
            int i = 0;
            int currentChapter = libVlc.getCurrentChapterIndex();
            for (Integer index : tracks) {
                arrayChapter[i] = chapters.get(index);
                if (index == currentChapter)
                    currentIndex = i;
                i++;
            }
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.chapter)
                    .setSingleChoiceItems(arrayChapter, currentIndex,
                            new ChapterSelectListener(this,arrayChapter)).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOwnerActivity(HustPlayerActivity.this);
            dialog.show();
        }
    }
    /**
     * Start playback. 
     */
    final void playMedia() {
        // Three paths. After onPreferenceChanged, the media is read again and seeked to the stored
        // time, which is consumed. An external file resumes in libVlc. Otherwise the service plays
        // its current item. The screen is kept on in each case.
        if (wasPlaying && resumeTime >= 0) {
            libVlc.readMedia(mediaPath, false);
            libVlc.setTime(resumeTime);
            wasPlaying = false;
            resumeTime = -1;
        } else if (externalIntent) {
            libVlc.play();
        } else {
            playerService.play();
        }
        surfaceView.setKeepScreenOn(true);
    }



    /** Pause playback.
     */
    final void pauseMedia() {
        //Single video should call libvlc directely.
        if (externalIntent) {
            libVlc.pause();
        }else { //Media files in playlist should pause playerService
            playerService.pause();
        }
        surfaceView.setKeepScreenOn(false);
    }
    /**
     * First-resume loader for a single path: the local playlist becomes that one item. The item is
     * taken from MediaDatabase when present, with its saved time and tracks, or built new
     * otherwise. Nothing happens when mediaPath is null.
     */
    private void loadPlaybackState(){
        if (mediaPath != null) {
            playlist.clear();
            // A mediaIndex from an earlier load is replayed by index; otherwise readMedia loads
            // the path and its returned index is kept.
            if (mediaIndex > -1)
                libVlc.playIndex(mediaIndex);
            else if (mediaPath != null && mediaPath.length() > 0)
                mediaIndex = libVlc.readMedia(mediaPath, false);

            libVlc.applyEqualizer();
            if (mediaPath != null && mediaPath.length() > 0) {
                // Load media item from database (if it exists)
                MediaDatabase db = MediaDatabase.getInstance(this);
                MediaItem dbMedia = db.getMedia(mediaPath);
                // Restore video playback time.
                if (dbMedia != null) {
                    // A stored time of 0 means start from the beginning, so only positive times
                    // seek.
                    if (dbMedia.getTime() > 0)
                        libVlc.setTime(dbMedia.getTime());
                    // These are applied later by applyPendingTracks, once the engine reports
                    // playback.
                    pendingAudioTrack = dbMedia.getAudioTrack();
                    pendingSpuTrack = dbMedia.getSpuTrack();
                    currentItem = dbMedia;
                    playlist.add(currentItem);
                }
                else {
                    // Otherwise, fall back to resume time from last exit.
                    SharedPreferences preferences = getSharedPreferences(
                            "VlcSharedPreferences", MODE_PRIVATE);
                    // Fallback position that onPause writes when the database could not save it.
                    // It is reset to -1 at once, so it is used a single time.
                    long lastTime = preferences.getLong(
                            "VideoResumeTime", -1);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putLong("VideoResumeTime", -1).commit();
                    if (lastTime > 0)
                        libVlc.setTime(lastTime);
                    currentItem = new MediaItem(mediaPath, false);
                    playlist.add(currentItem);
                }
            }
        }
    }

    /**
     * Get the current rotation of the default display.
     */
    private int getDisplayRotation() {
        // Reads the rotation through reflection on Froyo and later, leaving 0 (ROTATION_0) if the
        // call fails; earlier releases use getOrientation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            result = 0;
            try {
                Method getRotation = display.getClass().getDeclaredMethod("getRotation");
                result = ((Integer) getRotation.invoke(display)).intValue();
            } catch (Exception ex) {
            }
        } else {
            result = display.getOrientation();
        }
        return result;
    }
    /**
     * Map the current display rotation to a screen orientation value
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private int getScreenOrientationValue() {
        // Turns the current rotation into a fixed orientation constant, so the screen can be
        // pinned as it is now.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        final int rotation = getDisplayRotation();

        // Works out the natural orientation: current width against height, flipped when the device
        // is turned 90 or 270 degrees. A portrait-natural phone held sideways at ROTATION_90
        // measures wider than tall; the flip marks it portrait-natural, and the second switch
        // returns LANDSCAPE.
        boolean isLandscapeNatural = display.getWidth() > display.getHeight();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
            isLandscapeNatural = !isLandscapeNatural;

        if (isLandscapeNatural)
            switch (rotation) {
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_180:
                    // Reverse orientations are returned only on Froyo and later; earlier releases
                    // get the plain orientation.
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_270:
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        else
            switch (rotation) {
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_180:
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_270:
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
    }


    /**
     * Loads an M3U playlist from the intent data path, which must be present, into playlist. It
     * then makes the first entry current and starts it in the engine.
     */
    private void loadIntentMedia() {
        /* Load media items of network stream */
        MediaUtil.parseM3u(this.getIntent().getData().getPath(), mediaItems);
        for (Iterator<NetworkFileInfo> iter = mediaItems.iterator(); iter.hasNext(); /* */) {
            NetworkFileInfo file = iter.next();
            // Each entry becomes a MediaItem on its URL, with the entry name as its title.
            final MediaItem item = new MediaItem(file.getUrl(), false);
            item.setTitle(file.getName());
            playlist.add(item);
        }

        if (playlist.size() > 0) {
            currentItem = playlist.get(0);
            String mName = MediaUtil.getFileNameFromPath(currentItem.getLocation());
            try {
                mName = URLDecoder.decode(mName, "utf-8");
            } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
            catch (IllegalArgumentException e) {e.printStackTrace();}
        }

        // A known mediaIndex is replayed directly; otherwise the first entry's location is read,
        // unless it is empty.
        if (mediaIndex > -1)
            // If the client passed an index, we can start playing it directly
            libVlc.playIndex(mediaIndex);
        else if (currentItem != null && currentItem.getLocation().length() > 0) {
            // Otherwise, unless already playing, start playing the requested path
            mediaIndex = libVlc.readMedia(currentItem.getLocation(), false);
        }

        libVlc.applyEqualizer();
    }

    /**
     * Fades the lock glow if it is visible, then hides it. Sent as FADE_OUT_LOCK 5 s after
     * lockScreen or showLockGlow.
     */
    public void fadeOutLock() {
        if (lockGlow.getVisibility() == View.VISIBLE)
            lockGlow.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        lockGlow.setVisibility(View.INVISIBLE);
    }

    /**
     * Position of currentItem in the playlist, matched by equals; -1 when there is no item or it
     * is not in the list.
     */
    public int getCurrentMediaIndex(){
        return currentItem==null?-1:playlist.indexOf(currentItem);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ListAdapter getPlaylistAdapter(){
        // Honeycomb and later use the activated row layout so the checked item stays highlighted;
        // each row shows the MediaItem's toString.
        return UiUtils.isHoneycombOrLater() ?
                new ArrayAdapter<MediaItem>(this, android.R.layout.simple_list_item_activated_1, playlist) :
                new ArrayAdapter<MediaItem>(this, android.R.layout.simple_list_item_1, playlist) ;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Any returned URI path is appended to subtitleFiles, whatever the request code. The codes
        // 10 and 20 only pick the log text, and the result code is not checked. onResume adds the
        // collected files to the engine.
        if (result != null) {
            if (result.getDataString() == null) {
                Logger.debug(TAG, "Subtitle selection dialog was cancelled");
            }
            if (result.getData() != null) {
                String filePath = result.getData().getPath();
                if (requestCode == 10) {
                    Logger.debug(TAG, "Specific subtitle file: " + filePath);
                }else if(requestCode == 20){
                    Logger.debug(TAG, "Generic subtitle file: " + filePath);
                }
                subtitleFiles.add(result.getData().getPath());
            }
        }
    }

    @Override
    public void onBackPressed() {
        final Bundle args = getIntent().getExtras();
        // When opened from the service notification, Back returns to the main screen. Otherwise
        // the service is stopped unless background playback is enabled; a single external file is
        // stopped by onPause, after its time is stored.
        if (args != null && args.containsKey(AudioService.START_EXTRA)) {
            returnToMainActivity();
        }else {
            if (!externalIntent && !PreferenceManager.getDefaultSharedPreferences(this).
                    getBoolean("enable_background", false)) {
                AudioServiceController.getInstance().stop();
            }
            super.onBackPressed();
        }
    }

    /**
     * Handle resize of the surface
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the layout from the stored geometry; setSurfaceSize does nothing while no
        // video size has arrived.
        setSurfaceSize(videoWidth, videoHeight, frameWidth, frameHeight, sarNum, sarDen);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Initialization Activity.
     * Called when the Activity is created.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean fullscreenEnabled = preferences.getBoolean("enable_fullscreen",true);
        // The fullscreen flag and the overlay feature are set before setContentView, because
        // requestFeature must come before content is added.
        if (fullscreenEnabled) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (UiUtils.isHoneycombOrLater()) {
            // Let the action bar overlay the video
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }

        setContentView(R.layout.hust_player);

        // Only a visible status bar needs measuring; in fullscreen, statusBarHeight stays 0.
        if(!fullscreenEnabled) {
            measureStatusBarHeight();
        }

        getWindow().setBackgroundDrawable(null);

        rootView = findViewById(android.R.id.content);

        //Create ad-mob
        adView = new AdView(HustPlayerActivity.this);
        // The banner starts hidden; updatePlayPauseState shows it only while playback is not
        // running.
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setVisibility(View.GONE);

        FrameLayout adViewParent = (FrameLayout) findViewById(R.id.adview_layout);
        adViewParent.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        //Create Load Icon
        loadingSpinner = (ProgressBar) findViewById(R.id.loading_spinner);

        // On Honeycomb and later, system UI visibility changes go to SystemUiVisibilityListener.
        if (UiUtils.isHoneycombOrLater()) {
            getWindow().getDecorView().findViewById(android.R.id.content).setOnSystemUiVisibilityChangeListener(
                new SystemUiVisibilityListener(this));
        }
        // Player Overlay: Get all the important UI elements
        optionOverlay = findViewById(R.id.option_overlay);
        progressOverlay = findViewById(R.id.progress_overlay);
        interfaceOverlay = findViewById(R.id.interface_overlay);
        dvdTitleOverlay = findViewById(R.id.player_overlay_dvd_title);
        dvdChapterOverlay = findViewById(R.id.player_overlay_dvd_chapter);

        // Onscreen texts
        timeView = (TextView) findViewById(R.id.player_overlay_time);
        timeView.setOnClickListener(timeClickListener);
        lengthView = (TextView) findViewById(R.id.player_overlay_length);
        lengthView.setOnClickListener(timeClickListener);
        infoView = (TextView) findViewById(R.id.player_overlay_info);

        brightnessGestureEnabled = preferences.getBoolean("enable_brightness_gesture", true);

        // Get the orientation mode
        orientationMode = Integer.valueOf(preferences.getString("screen_orientation_value", "0"));


        // The player buttons are built in code and added to the player_control frame; their
        // callbacks arrive through playerControlListener.
        playerControl = new PlayerControlClassic(this);
        playerControl.setOnPlayerControlListener(playerControlListener);
        FrameLayout view = (FrameLayout)findViewById(R.id.player_control);
        view.addView((View)playerControl);

        lockOverlay = findViewById(R.id.lock_overlay);
        lockOverlay.setOnClickListener(lockClickListener);
        lockGlow = findViewById(R.id.lock_overlay_glow);
        lockGlow.setOnClickListener(lockGlowClickListener);
        sizeOverlay = findViewById(R.id.player_overlay_size);
        sizeOverlay.setOnClickListener(sizeClickListener);
        // SurfaceView
        surfaceView = (SurfaceView) findViewById(R.id.player_surface);
        surfaceHolder = surfaceView.getHolder();
        surfaceFrame = (FrameLayout) findViewById(R.id.player_surface_frame);
        // The surface pixel format follows the "chroma_format" preference. YV12 is used on
        // Gingerbread and later, RGB 565 for RV16, and RGBX 8888 for anything else, including YV12
        // on older devices.
        String chroma = preferences.getString("chroma_format", "RV32");
        if (UiUtils.hasGingerbread() && chroma.equals("YV12")) {
            surfaceHolder.setFormat(ImageFormat.YV12);
        } else if (chroma.equals("RV16")) {
            surfaceHolder.setFormat(PixelFormat.RGB_565);
        } else {
            surfaceHolder.setFormat(PixelFormat.RGBX_8888);
        }
        // surfaceCallback learns when the surface is created or destroyed.
        surfaceHolder.addCallback(surfaceCallback);

        seekBar = (SeekBar)findViewById(R.id.player_overlay_seekbar);
        seekBar.setOnSeekBarChangeListener(seekListener);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        started = false;

        try {
            libVlc = UiUtils.getLibVlcInstance();
        } catch (LibVlcException e) {
            Logger.debug(TAG, "LibVLC initialisation failed");
            // Nothing can play without the engine: the player closes before it starts.
            finish();
            return;
        }

        // Engine events reach vlcEventHandler from here until onDestroy removes it.
        EventHandler eventHandler = EventHandler.getInstance();
        eventHandler.addHandler(vlcEventHandler);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The value 100 means keep the current orientation, which getScreenOrientationValue
        // converts into a fixed constant.
        setRequestedOrientation(orientationMode != 100 ? orientationMode: getScreenOrientationValue());

        actionBar = getSupportActionBar();

        // The action bar is drawn translucent gray over the video, and opening or closing its menu
        // changes the overlay timeout.
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.transparent_gray));
            actionBar.addOnMenuVisibilityListener(this);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        // An ACTION_VIEW launch sets mediaPath from the intent; other launches leave it null and
        // rely on the service playlist.
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            externalIntent = true;
            // Started from external application
            if (getIntent().getData().getScheme().equals("content")) {
                 if(getIntent().getData().getHost().equals("media")){
                     // Media or MMS URI
                     Cursor cursor = managedQuery(getIntent().getData(), new String[]{
                             MediaStore.Video.Media.DATA}, null, null, null);
                     int column_index = cursor
                             .getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                     cursor.moveToFirst();
                     mediaPath = LibVLC.PathToURI(cursor.getString(column_index));
                 }else if(getIntent().getData().getHost().equals("com.fsck.k9.attachmentprovider") ||
                         getIntent().getData().getHost().equals("gmail-ls")){
                     // Mail-based apps - download the stream to a temporary file and play it
                     try {
                         // For two mail attachment providers, the attachment is copied into the
                         // Download folder on external storage and that copy is played. Any
                         // failure shows the error dialog and leaves mediaPath unset.
                         ContentResolver cr = getContentResolver();
                         Cursor cursor = cr.query(getIntent().getData(),new String[]{
                                 MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
                         cursor.moveToFirst();
                         String displayName = cursor.getString(cursor.getColumnIndex(
                                 MediaStore.MediaColumns.DISPLAY_NAME));
                         cursor.close();
                         // Keep only the last path segment so the file stays inside the download folder
                         String fileName = displayName != null ? new File(displayName).getName() : null;
                         Logger.info(TAG, "Getting file " + fileName + " from content:// URI");
                         InputStream is = getContentResolver().openInputStream(getIntent().getData());
                         OutputStream os = null;
                         try {
                             os = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/Download/" + fileName);
                             byte[] buffer = new byte[1024];
                             int bytesRead;
                             // Copies in 1 KB chunks until read returns -1.
                             while ((bytesRead = is.read(buffer)) >= 0) {
                                 os.write(buffer, 0, bytesRead);
                             }
                         } finally {
                             // Closed also when the copy fails.
                             if (os != null)
                                 os.close();
                             is.close();
                         }

                         mediaPath = LibVLC.PathToURI(Environment.getExternalStorageDirectory().getPath() + "/Download/" + fileName);
                     } catch (Exception e) {
                         Log.e(TAG, "Couldn't download file from mail URI");
                         showErrorDialog();
                     }
                 }else{
                     // Other content URIs use their path part as given.
                     mediaPath = getIntent().getData().getPath();
                 }
            } else {
                // Schemes other than content pass the full data string to the engine.
                mediaPath = getIntent().getDataString();
            }
        }

        // An M3U path is treated as a list and loaded by loadIntentMedia on resume.
        if(mediaPath != null && MediaUtil.isM3uFile(mediaPath)){
            isStream = true;
        }

        coverImage = (ImageView)findViewById(R.id.audio_cover);
        playerService = AudioServiceController.getInstance();
        // The receiver registered here, together with the playlist-end filter, is removed in
        // onDestroy.
        registerBatteryReceiver();


    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.video_player_menu, menu);
        systemInfoItem = menu.findItem(R.id.video_player_menu_system_info);
        batteryItem = menu.findItem(R.id.video_player_menu_battery_info);
        // refreshMediaInfo runs once the clock and battery items exist, so their titles are filled
        // immediately.
        refreshMediaInfo();
        hardwareDecodeItem = menu.findItem(R.id.video_player_menu_hardware_decode);
        backgroundItem = menu.findItem(R.id.video_player_menu_playback_background);
        repeatOnceItem = menu.findItem(R.id.video_player_menu_playback_repeat_once);
        repeatAllItem = menu.findItem(R.id.video_player_menu_playback_repeat_all);
        shuffleItem = menu.findItem(R.id.video_player_menu_playback_shuffle);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Unregister player and  all receivers, if any.
     */
    @Override
    protected void onDestroy() {
        if(adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        // The same receiver handles both battery and playlist-end broadcasts, and it is
        // unregistered here; a player closed in onCreate for want of the engine registered none.
        if (libVlc != null)
            unregisterReceiver(playerReceiver);
        EventHandler.getInstance().removeHandler(vlcEventHandler);

        audioManager = null;

    }


    /**
     * Once the popup playlist has been dismissed
     * the action bar and navigation bar appear
     */
    @Override
    public void onDismiss() {
        // Puts back the 8-second auto-hide that showPlaylistPopup stretched to an hour.
        showOverlay(8000);
        Logger.error(TAG, "dimiss popup playlist");
    }

    /**
     * When a playlist item is clicked, the popup playlist is dismissed and
     * we start to play the selected item
     */

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dismissing first triggers onDismiss, which restores the overlay timeout, before the new
        // item is played.
        playlistPopup.dismiss();
        onPlaylistItemClick(position);
    }


    @Override
    public void onMenuVisibilityChanged(boolean isVisible) {
        Logger.debug(TAG, "ActionBar menu isVisible:"+isVisible);
        if (isVisible) {
            // Prevent the main top bar to go hide while the action bar menu is open
            showOverlay(60 * 60 * 1000);
        }else{
            showOverlay(8000);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean boolValue;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        switch (item.getItemId()) {
            case R.id.video_player_menu_playlist: {
                //playlist only can be showed in playlist mode
                showPlaylistPopup();
                break;
            }
            case R.id.video_player_menu_hardware_decode:
                showDecoderDialog();
                break;
            case R.id.video_player_menu_subtitle_track: {
                showSubtitleTrackDialog();
                break;
            }
            case R.id.video_player_menu_audio_track: {
                showAudioTrackDialog();
                break;
            }
            // Flips the background-playback flag and stores it under "enable_background", which
            // onPause and onBackPressed consult.
            case R.id.video_player_menu_playback_background: {
                backgroundPlayback = !backgroundPlayback;
                editor.putBoolean("enable_background",backgroundPlayback);
                editor.commit();
                break;
            }
            // Repeat modes are stored as the strings "0", "1" and "2". onPrepareOptionsMenu uses
            // them as indexes into RepeatMode.values(), so they must stay aligned with the modes
            // set here (ONCE, SINGLE, All). Each item toggles only itself here;
            // onPrepareOptionsMenu re-derives both checkmarks from the stored value.
            case R.id.video_player_menu_playback_repeat_once:{
                boolValue = !repeatOnceItem.isChecked();
                repeatOnceItem.setChecked(boolValue);
                if (repeatOnceItem.isChecked()) {
                    playerService.setRepeatType(RepeatMode.SINGLE);
                    editor.putString("repeat_type", "1");
                    editor.commit();
                } else {
                    playerService.setRepeatType(RepeatMode.ONCE);
                    editor.putString("repeat_type", "0");
                    editor.commit();
                }
                break;
            }
            case R.id.video_player_menu_playback_repeat_all:{
                boolValue = !repeatAllItem.isChecked();
                repeatAllItem.setChecked(boolValue);
                if (repeatAllItem.isChecked()) {
                    playerService.setRepeatType(RepeatMode.All);
                    editor.putString("repeat_type", "2");
                    editor.commit();
                } else {
                    playerService.setRepeatType(RepeatMode.ONCE);
                    editor.putString("repeat_type", "0");
                    editor.commit();
                }
                break;
            }
            case R.id.video_player_menu_playback_shuffle:{
                /**
                 * Shuffle playback list
                 */
                playerService.shuffle();
                // The stored flag is read back from the service after toggling, so it records the
                // resulting state.
                editor.putBoolean("enable_shuffle", playerService.isShuffling());
                editor.commit();
                break;
            }
            case R.id.video_player_menu_more_control: {
                CommonDialogs.showMoreControlsDialog(this);
                break;
            }
        }
        // Every item counts as handled, including ids not listed above.
        return true;
    }


    /**
     * Save the selected subtitle files and detach from the player service.
     */
    @Override
    protected void onPause() {
        if(adView != null) {
            adView.pause();
        }
        super.onPause();
        // Tells onResume and onServicesConnected not to load the media again.
        wasPaused = true;

        if (externalIntent) {
            // Where playback was left, read back by loadPlaybackState; a media at its end starts over.
            long time = libVlc.getTime() < libVlc.getLength() ? libVlc.getTime() : 0;
            // The position goes to MediaDatabase first; only when that save fails is it written to
            // the preferences fallback that loadPlaybackState reads.
            if (mediaPath != null && !MediaDatabase.getInstance(this).saveTime(mediaPath, time))
                getSharedPreferences("VlcSharedPreferences", MODE_PRIVATE).edit()
                        .putLong("VideoResumeTime", time).commit();
            libVlc.stop();
        }else{
            // In playlist mode, playback continues with a notification when background playback is
            // on, and is paused otherwise.
            if (backgroundPlayback && playerService.isPlaying()){
                playerService.showNotification();
            }else if(!backgroundPlayback && playerService.isPlaying()){
                playerService.pause();
            }
        }
        surfaceView.setKeepScreenOn(false);

        SharedPreferences sharedpreferences = getSharedPreferences("VlcSharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        // Subtitle paths are stored as a serialized ArrayList under "VideoSubtitleFiles", or null
        // when there are none or serialization fails.
        if (subtitleFiles.size() > 0) {
            Log.d(TAG, "Saving selected subtitle files");

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream;
            try {
                objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                objectOutputStream.writeObject(subtitleFiles);
                // Base64 keeps the serialized bytes, which no text charset does.
                editor.putString("VideoSubtitleFiles", Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP));
            } catch (IOException e) {
                editor.putString("VideoSubtitleFiles", null);
            }
        } else {
            editor.putString("VideoSubtitleFiles", null);
        }
        editor.commit();

        // Detaching is the reverse of onResume's bind, addPlayer and addServiceConnectedCallback.
        AudioServiceController.getInstance().unbind(this);
        // remove audio player
        playerService.removePlayer(this);
        playerService.removeServiceConnectedCallback(this);
    }

    /**
     * Play a new item selected from the playlist or other
     */

    public void onPlaylistItemClick(int position) {
        // Plays the tapped row through the service. A position beyond the service's list closes
        // the player, and choosing the item already playing does nothing. currentItem must be
        // non-null here.
        if(playerService.getMediaList() == null ||
                playerService.getMediaList().size() <= position){
            returnToMainActivity();
            return;
        }
        if (!currentItem.equals(playerService.getMediaList().get(position))) {
            playerService.setCurrentMedia(position);
            currentItem = playerService.getCurrentMedia();

            /** update the view */
            refreshMediaInfo();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Menu state is reloaded from preferences each time the menu opens, and the service is
        // brought in line with it.
        backgroundPlayback = preferences.getBoolean("enable_background", false);
        backgroundItem.setChecked(backgroundPlayback);

        /**
         * Repeat once or all  items from the playlist
         */
        int value = Integer.valueOf(preferences.getString("repeat_type","0"));
        // Both repeat items are unchecked first, then the one matching the stored index is
        // checked; "0" or any other value leaves both unchecked.
        repeatOnceItem.setChecked(false);
        repeatAllItem.setChecked(false);
        // The stored value indexes RepeatMode.values(), so it must lie within that enum.
        playerService.setRepeatType(RepeatMode.values()[value]);

        switch (value){
            case 1:
                repeatOnceItem.setChecked(true);
                break;
            case 2:
                repeatAllItem.setChecked(true);
                break;
            case 0:
                repeatOnceItem.setChecked(false);
                repeatAllItem.setChecked(false);
                break;
            default:
                repeatOnceItem.setChecked(false);
                repeatAllItem.setChecked(false);
                break;
        }

        boolean needShuffle = preferences.getBoolean("enable_shuffle",false);
        // The XOR is true only when the service's shuffle state differs from the preference, so
        // one toggle makes them agree. For example, a service that is shuffling with the
        // preference false gets toggled off.
        if(playerService.isShuffling()^needShuffle){
            playerService.shuffle();
        }
        shuffleItem.setChecked(needShuffle);

        // The decoder item's title names the decoding mode in use.
        hardwareDecodeItem.setTitle(libVlc.useIOMX() ? R.string.video_player_menu_hardware_decode : R.string.video_player_menu_software_decode);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // At this stage the playlist has not been filled yet; that happens from onResume or the
        // service callback. A recreated player therefore goes back to the main screen.
        if (playlist == null ||
                playlist.size() == 0 ||
                currentItem == null ||
                currentItem.getLocation() == null) {
            returnToMainActivity();
        }
    }
    /**
     *  Restore the previous activity playback state, after an onPause()
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(adView != null){
            adView.resume();
        }
        // Bind play service
        AudioServiceController.getInstance().bind(this);
        // Add audio player
        playerService.addPlayer(this);
        // The callback registered here makes the service call onServicesConnected once connected.
        playerService.addServiceConnectedCallback(this);

        /**
         * Set screen always on during the Player is working
         */
        surfaceView.setKeepScreenOn(true);

        // After a pause the media is not loaded again; a first resume loads either an M3U list or
        // the single path.
        if (wasPaused) {
            wasPaused = false;
        } else if (isStream){
            loadIntentMedia();
        } else {
            loadPlaybackState();
        }
        uiHandler.postDelayed(new PauseOnKeyguardRunnable(this), 500);

        refreshMediaInfo();
        showOverlayDefault();

        // Receiver for REACH_PLAYLIST_END.
        registerPlaylistReceiver();

        // User-picked subtitles are handed to the engine on every resume.
        if (subtitleFiles.size() > 0) {
            for (String file : subtitleFiles) {
                Logger.info(TAG, "Adding user-selected subtitle " + file);
                libVlc.addSubtitleTrack(file);
            }
        }
    }

    @Override
    public void onServicesConnected() {
        // Does nothing once the activity has been paused. An external file hands its local list to
        // the service. Otherwise the service's list and current item replace the local ones; if
        // either is missing, the notification is hidden, the service unbound and the player
        // closed.
        if (!wasPaused){
            if(externalIntent) {
                playerService.setMediaList(playlist);
            }else{
                playlist = playerService.getMediaList();
                currentItem = playerService.getCurrentMedia();
                if (playlist == null || currentItem == null) {
                	AudioServiceController.getInstance().hideNotification();
                	AudioServiceController.getInstance().unbind(this);
                    returnToMainActivity();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean touchEventHandled = false;
        /*No gesture when component hidden or locked*/
        if (locked) {
            // While locked, gestures are off, and lifting the finger shows the lock glow.
            if(event.getAction() == MotionEvent.ACTION_UP)
                showLockGlow();
        } else {
            /** Controllers Mode */
                final DisplayMetrics screen = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(screen);

                // Measured once, on the first touch that is not locked.
                if (screenSize == 0)
                    screenSize = Math.min(screen.widthPixels, screen.heightPixels);

                // Travel since ACTION_DOWN. ratio is |dy/dx|, so dx 50 and dy 200 give 4
                // (vertical). diffCoef converts dx to centimetres, so 320 px at 320 dpi is 2.54
                // cm.
                final float diffY = event.getRawY() - gestureStartY;
                final float diffX = event.getRawX() - gestureStartX;
                float ratio = Math.abs(diffY / diffX);
                float diffCoef = diffX / screen.xdpi * 2.54f;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        gestureStartY = event.getRawY();
                        gestureStartVolume = audioManager.getStreamVolume(
                                AudioManager.STREAM_MUSIC);
                        gestureMode = 0;
                        gestureStartX = event.getRawX();
                        break;
                    case MotionEvent.ACTION_UP:
                        // A press that claimed no gesture is a tap, and it toggles the overlay.
                        if (gestureMode == 0) { /* if tap (vs. sliding on X or Y) */
                            if (!overlayVisible) {
                                showOverlayDefault();
                            } else
                                hideOverlay(true);
                        }
                        // Finishes a horizontal seek; seekByGesture ignores short or steep paths.
                        seekByGesture(ratio, diffCoef, true);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // A path steeper than 2:1 counts as vertical. The left half controls
                        // brightness when that gesture is enabled; the right half, or the whole
                        // width when it is off, controls volume.
                        if (ratio > 2) {
                            // Vertical gestures for volume and brightness
                            if (!brightnessGestureEnabled || gestureStartX > screen.widthPixels / 2) {
                                adjustVolumeByGesture(diffY);
                            }
                            if (brightnessGestureEnabled && gestureStartX < screen.widthPixels / 2) {
                                    adjustBrightnessByGesture(diffY);
                            }
                            if(UiUtils.hasNavBar())
                                showOverlayDefault();
                        }
                        // Horizontal gestures for seek
                        seekByGesture(ratio, diffCoef,false);

                        break;
                }
                // The event is reported handled once any gesture has claimed the press.
                touchEventHandled = gestureMode != 0;
        }
        return touchEventHandled;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Any trackball movement only shows the overlay and is consumed.
        showOverlayDefault();
        return true;
    }


    @Override
    public void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den) {
        // LibVLC reports the video geometry here, and a zero area is ignored so the last valid
        // size stays. The layout itself runs on uiHandler's thread through SURFACE_SIZE rather
        // than inside this call.
        if (width * height == 0) {
            return;
        }
        videoHeight = height;
        videoWidth = width;
        frameHeight = visible_height;
        frameWidth = visible_width;
        sarNum = sar_num;
        sarDen = sar_den;
        Message msg = uiHandler.obtainMessage(UiHandler.SURFACE_SIZE);
        uiHandler.sendMessage(msg);
    }

    public void showBufferingProgress(boolean show){
        loadingSpinner.setVisibility(show?View.VISIBLE:View.GONE);
    }

    /**
     * Always refreshes the progress. If the overlay is hidden, it is marked visible and, unless
     * locked, its views, the action bar and the system UI are shown; while locked only the flag
     * changes. A non-zero timeout replaces any queued OVERLAY_OFF, while 0 keeps the existing one.
     */
    public void showOverlay(int timeout) {
        uiHandler.sendEmptyMessage(UiHandler.SHOW_PROGRESS);
        if (!overlayVisible) {
            overlayVisible = true;
            if (!locked) {
                optionOverlay.setVisibility(View.VISIBLE);
                interfaceOverlay.setVisibility(View.VISIBLE);
                progressOverlay.setVisibility(View.VISIBLE);
                if (actionBar != null)
                    actionBar.show();
                setFullscreenUi(false);
            }
        }
        Message msg = uiHandler.obtainMessage(UiHandler.OVERLAY_OFF);
        if (timeout != 0) {
            uiHandler.removeMessages(UiHandler.OVERLAY_OFF);
            uiHandler.sendMessageDelayed(msg, timeout);
        }
        updatePlayPauseState();
    }

    @Override
    public void update() {
        // Callback from the service side of IAudioPlayer; redraws the screen from the current
        // item.
        refreshMediaInfo();
    }

    /**
     * Handles this activity's UI messages; messages are dropped when getOwner returns null.
     */
    private static class UiHandler extends BaseHandler<HustPlayerActivity> {
        public static final int OVERLAY_OFF = 1;
        public static final int SHOW_PROGRESS = 2;
        public static final int SURFACE_SIZE = 3;
        public static final int FADE_OUT_INFO = 4;
        public static final int FADE_OUT_LOCK = 5;


        public UiHandler(HustPlayerActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            final HustPlayerActivity activity = getOwner();
            if(activity != null) {
                switch (msg.what) {
                    // Progress loop: after refreshing, it reschedules itself for the next whole
                    // second of media time, so at 12340 ms it waits 660 ms. It stops once
                    // isAutoHideActive is false.
                    case SHOW_PROGRESS: {
                        int pos = activity.updateProgress();
                        if (activity.isAutoHideActive()) {
                            msg = obtainMessage(SHOW_PROGRESS);
                            sendMessageDelayed(msg, 1000 - (pos % 1000));
                        }
                        break;
                    }
                    // OVERLAY_OFF is the timeout path, so hideOverlay animates the fade.
                    case OVERLAY_OFF:
                        activity.hideOverlay(false);
                        break;
                    case SURFACE_SIZE:
                        activity.updateVideoLayout();
                        break;
                    case FADE_OUT_INFO:
                        activity.hideInfoView();
                        break;
                    case FADE_OUT_LOCK:
                        activity.fadeOutLock();
                        break;
                }
            }
        }
    };

    /**
     * Turns LibVLC events into UI updates; after any event, the play/pause control and ad
     * visibility are refreshed.
     */
    private static class VlcEventHandler extends BaseHandler<HustPlayerActivity> {
        public VlcEventHandler(HustPlayerActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            HustPlayerActivity activity = getOwner();
            if(activity != null) {
                /**
                 * Handle MediaPlayer event.
                 */
                switch (msg.getData().getInt("event")) {
                    // The float "data" is read as a buffer percentage: 90 or more hides the
                    // spinner, anything lower shows it.
                    case 259:
                        int bufferPercent = (int)msg.getData().getFloat("data");
                        Logger.debug(TAG, "videoplayer buffering:" + bufferPercent);
                        if (bufferPercent >= 90) {
                            activity.showBufferingProgress(false);
                        } else {
                            activity.showBufferingProgress(true);
                        }
                        break;
                    // The order matters: updateTrackMenus reloads the menus and reapplies the
                    // database tracks, then applyPendingTracks applies those read by
                    // loadPlaybackState.
                    case 260:
                        Logger.info(TAG, "MediaPlayerPlaying");
                        activity.updateTrackMenus(true);
                        activity.applyPendingTracks();
                        activity.showBufferingProgress(false);
                        break;
                    case 266:
                        Logger.info(TAG, "MediaPlayerEncounteredError");
                        activity.showErrorDialog();
                        break;
                    case 268:
                        break;
                    // Hides the spinner and passes the payload to handleEventData.
                    case 274:
                        activity.showBufferingProgress(false);
                        activity.handleEventData(msg);
                        break;
                    case 261:
                        Logger.info(TAG, "MediaPlayerPaused");
                        break;
                    case 262:
                        Logger.info(TAG, "MediaPlayerStopped");
                        break;
                    case 265:
                        Logger.info(TAG, "MediaPlayerEndReached");
                        // Re-reads the current item and redraws the screen for it.
                        activity.refreshMediaInfo();
                        break;
                    default:
                        // Events without a branch are logged with their code in hex.
                        Logger.error(TAG,
                                String.format("Event not handled (0x%x)", msg.getData().getInt("event")));
                        break;
                }
                activity.updatePlayPauseState();
            }
        }
    }

}
