/*
 * Singleton front for the audio service. bind() starts AudioService and binds to it, and
 * AudioServiceConnection then fills in the service reference; the other methods forward to that
 * service, or do nothing or return a default while it is null. Registered players are refreshed
 * through update() on connect and whenever the service calls back through
 * ControllerUpdateCallback. Some calls go straight to the interface, while others go through
 * invokeService, which finds the method by name on IAudioService and turns any failure into a
 * default value. The static bound flag is shared with the connection object.
 */
package com.jaltero.goodplayerpro;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jaltero.goodplayer.MediaItem;
import com.jaltero.goodplayer.RepeatMode;
import com.jaltero.goodplayer.interfaces.IAudioPlayer;
import com.jaltero.goodplayer.interfaces.IAudioService;
import com.jaltero.goodplayer.interfaces.IAudioServiceCallback;
import com.jaltero.goodplayer.interfaces.IServiceConnectedCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AudioServiceController {

    /**
     * Created lazily by getInstance, without locking.
     */
    private static AudioServiceController instance;

    /**
     * Null until the connection reports the service, and null again after unbind or a disconnect;
     * every forwarding method checks it.
     */
    IAudioService service;
    /**
     * Registered with the service on connect, so service updates reach updatePlayers.
     */
    final IAudioServiceCallback callback = new ControllerUpdateCallback(this);
    /**
     * Kept free of duplicates by addPlayer.
     */
    private final ArrayList<IAudioPlayer> players = new ArrayList<IAudioPlayer>();
    private final ArrayList<IServiceConnectedCallback> connectedCallbacks = new ArrayList<IServiceConnectedCallback>();

    private AudioServiceController() {
    }

    public static AudioServiceController getInstance() {
        if (instance == null)
            instance = new AudioServiceController();
        return instance;
    }

    /**
     * Static so that AudioServiceConnection can read and clear it. It is true from a successful
     * bindService until unbind or a disconnect.
     */
    static boolean bound = false;
    private ServiceConnection connection;//绑定service的接口实例
    
    public void bind(Context context) {
        if (context == null) {
            Log.w("AudioServiceContoller", "bindAudioService() with null Context. Ooops");
            return;
        }
        // The application context is used for both bind and unbind, so the binding does not follow
        // the caller's lifetime and both calls use the same context.
        context = context.getApplicationContext();
        if (!bound) {
            // 在没有绑定服务的情况下：开启服务，绑定服务
            Intent audioServiceIntent = new Intent(context, AudioService.class);
            // 由于bindService()并不会启动后台服务，因此需要重新启动服务
            context.startService(audioServiceIntent);
            
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            // Headset detection defaults to on when the preference is absent.
            boolean detectHeadset = settings.getBoolean("enable_headset_detection", true);
            
            connection = new AudioServiceConnection(this, detectHeadset);
            // 绑定服务
            bound = context.bindService(audioServiceIntent, connection, Context.BIND_AUTO_CREATE);
        } else {
            // When already bound, onServiceConnected will not fire again. So the callback is
            // registered again here and listeners are refreshed at once.
            if (service != null)
                service.addAudioCallback(callback);
            updatePlayers();
            notifyServicesConnected();
        }
    }

    /**
     * Returns def when the service is null or the call fails. Remote exceptions are logged with
     * the method name, and reflection errors are printed. For example, isPlaying with no service
     * gives false. Passing null for params means a method with no arguments.
     */
    private <T> T invokeService(IAudioService service, Class<T> type, T def, String name, Class<?>[] params, Object[] paramVals) {
        try {
            if (service != null) {
                Method method = IAudioService.class.getMethod(name, params);
                // Unchecked cast. For primitive results, invoke returns the boxed value, such as a
                // Boolean for hasMedia.
                return (T)method.invoke(service, paramVals);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof RemoteException) {
                Log.e("AudioServiceContoller", "remote procedure call failed: " + name + "()");
            }
        }
        return def;
    }

    /**
     * Callbacks run in registration order.
     */
    final void notifyServicesConnected() {
        for (IServiceConnectedCallback callback : connectedCallbacks)
            callback.onServicesConnected();
    }

    public void setCurrentMedia(int index) {
        if (service != null)
            service.setCurrentMedia(index);
    }

    public void setRepeatType(RepeatMode mode) {
        // The mode is sent as its ordinal, so the service's repeat numbering follows the
        // declaration order of RepeatMode.
        invokeService(service, Void.class, null, "setRepeatType", new Class<?>[] { Integer.TYPE }, new Object[] { mode.ordinal() });
    }

    public void addPlayer(IAudioPlayer player) {
        if (!players.contains(player))
            players.add(player);
    }

    public void addServiceConnectedCallback(IServiceConnectedCallback callback) {
        if (!connectedCallbacks.contains(callback))
            connectedCallbacks.add(callback);
    }

    public void loadSavedPlaylist(String list, String target) {
        invokeService(service, Void.class, null, "loadPlaylist",
                new Class<?>[] { String.class, String.class }, new Object[] { list, target });
    }

    public void setMediaList(List<MediaItem> medialist) {
        if (service != null)
            service.setupMedialist(medialist);
    }

    public void playMediaList(List<MediaItem> medialist, int index, boolean playBackground) {
        if (service != null)
            service.loadMedia(medialist, index, playBackground);
    }

    public void setHeadsetDetection(boolean detect) {
        invokeService(service, Void.class, null, "detectHeadset", new Class<?>[] { Boolean.TYPE }, new Object[] { detect });
    }

    public void updatePlayers() {
        for (IAudioPlayer player : players)
            player.update();
    }

    public void unbind(Context context) {
        if (context == null) {
            Log.w("AudioServiceContoller", "unbindAudioService() with null Context. Ooops");
            return;
        }
        context = context.getApplicationContext();
        // bound is cleared first, so a connection callback that arrives later is ignored by
        // AudioServiceConnection.
        if (bound) {
            bound = false;
            // The callback is removed while the service reference is still set, before it is set
            // to null below.
            if (service != null)
            	service.removeAudioCallback(callback);
            context.unbindService(connection);
            service = null;
            connection = null;
        }
    }

    public void removePlayer(IAudioPlayer player) {
        if (players.contains(player))
            players.remove(player);
    }

    public void removeServiceConnectedCallback(IServiceConnectedCallback callback) {
        connectedCallbacks.remove(callback);
    }

    public void stop() {
        invokeService(service, Void.class, null, "stop", null, null);
    }

    public boolean isPlaying() {
        // Short-circuits, so with no media the service's isPlaying is never queried.
        return hasMedia() && invokeService(service, boolean.class, false, "isPlaying", null, null);
    }

    public void pause() {
        invokeService(service, Void.class, null, "pause", null, null);
    }

    public void play() {
        invokeService(service, Void.class, null, "play", null, null);
    }

    public boolean hasMedia() {
        return invokeService(service, boolean.class, false, "hasMedia", null, null).booleanValue();
    }

    public void shuffle() {
        invokeService(service, Void.class, null, "shuffle", null, null);
    }

    public boolean isShuffling() {
        return invokeService(service, boolean.class, false, "isShuffling", null, null);
    }

    public void showNotification() {
        invokeService(service, Void.class, null, "showNotification", null, null);
    }

    public void hideNotification() {
        invokeService(service, Void.class, null, "hidenNotification", null, null);
    }

    public MediaItem getCurrentMedia() {
        // Returns null when not bound.
        return service != null ? service.getCurrentMedia() : null;
    }

    public ArrayList<MediaItem> getMediaList() {
        return service != null ? service.getMediaList() : null;
    }
    
    public void next() {
    	if (service != null)
    		service.goNext();
    }
    
    public void previous() {
    	if (service != null)
    		service.goPrevious();
    }
    
    public void stopService() {
        if (service != null)
            service.stopService();
    }
}
