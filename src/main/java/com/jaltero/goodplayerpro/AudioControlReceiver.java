/*
 * Turns broadcast intents into playback commands on the owning AudioService. Remote-control
 * actions map to play, pause, next, previous or stop, headset removal pauses, and a sleep intent
 * stops. Nothing is done while the native player is absent or a phone call is not idle. Play and
 * pause check the player's playing state and the current media first.
 */
package com.jaltero.goodplayerpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

class AudioControlReceiver extends BroadcastReceiver {

	// 包含该内部类实例的外围类
	final AudioService service;

	AudioControlReceiver(AudioService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// Defaults to 0 when the extra is missing, which the headset branch below treats as
		// unplugged.
		int plugState = intent.getIntExtra("state", 0);

		// Every later branch calls into libVLC, so this returns before any of them run when it is
		// null.
		if (service.libVLC == null) {
			Log.w("AudioService", "Intent received, but VLC is not loaded, skipping.");
			return;
		}

		// If the telephony service is unavailable, the call check is skipped and handling
		// continues.
		TelephonyManager telManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null) {
			if (telManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
				return; // 在接听电话时，跳过所有操作
		}
	
		// This is a prefix match. A remote action arriving with nothing loaded and nothing playing
		// opens MainActivity with START_EXTRA set. The exact action is still matched below
		// afterwards.
		if (action.startsWith(AudioService.ACTION_REMOTE_GENERIC)
				&& !service.libVLC.isPlaying() && service.currentMedia == null) {
			Intent remoteControlClientIntent = new Intent(context, MainActivity.class);
			remoteControlClientIntent.putExtra(AudioService.START_EXTRA, true);
			remoteControlClientIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(remoteControlClientIntent);
		}
	
		// Toggles only when media is loaded; with no current media, play/pause does nothing.
		if (action.equalsIgnoreCase(AudioService.ACTION_REMOTE_PLAYPAUSE)) {
			if (service.libVLC.isPlaying() && service.currentMedia != null) // 正在播放
				service.pause();
			else if (!service.libVLC.isPlaying() && service.currentMedia != null) // 正在暂停
				service.play();
		} else if (action.equalsIgnoreCase(AudioService.ACTION_REMOTE_PLAY)) {
			if (!service.libVLC.isPlaying() && service.currentMedia != null)
				service.play();
		} else if (action.equalsIgnoreCase(AudioService.ACTION_REMOTE_PAUSE)) {
			if (service.libVLC.isPlaying() && service.currentMedia != null)
				service.pause();
		} else if (action.equalsIgnoreCase(AudioService.ACTION_REMOTE_BACKWARD))
			service.previous(true);
		else if (action.equalsIgnoreCase(AudioService.ACTION_REMOTE_STOP))
			service.stop();
		else if (action.equalsIgnoreCase(AudioService.ACTION_REMOTE_FORWARD))
			service.next(true);
	
		// Headset handling runs only when detection is enabled. Insertion with a nonzero state is
		// only logged, while removal pauses media that is playing.
		if (service.headsetDetectionEnabled) {
			if (action.equalsIgnoreCase("android.media.AUDIO_BECOMING_NOISY")) {
				Log.i("AudioService", "Headset Removed.");
				
				if (service.libVLC.isPlaying() && service.currentMedia != null)
					service.pause();
			} else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG) && plugState != 0) {
				Log.i("AudioService", "Headset Inserted.");
			}
		}
	
		// The sleep intent is checked whatever the headset setting is, and it stops the service.
		if (action.equalsIgnoreCase("org.videolan.vlc.SleepIntent"))
			service.stop();
	}

}
