/*
 * Reacts to three broadcast actions on MainActivity. The first two show or hide the indeterminate
 * progress indicator together with keep-screen-on. The third updates the info text and progress
 * bar, showing the info panel after a delay through handler message 2. A null info text cancels
 * that message and hides the panel at once.
 */
package com.jaltero.goodplayerpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

class ProgressBarReceiver extends BroadcastReceiver {

	final MainActivity activity;

	ProgressBarReceiver(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equalsIgnoreCase("org.videolan.vlc.gui.ShowProgressBar")) {
			activity.setSupportProgressBarIndeterminateVisibility(true);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else if (action.equalsIgnoreCase("org.videolan.vlc.gui.HideProgressBar")) {
			activity.setSupportProgressBarIndeterminateVisibility(false);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else if (action.equalsIgnoreCase("org.videolan.vlc.gui.ShowTextInfo")) {
			String info = intent.getStringExtra("info");
			// Missing extras give a max of 0 and a progress of 100.
			int max = intent.getIntExtra("max", 0);
			int progress = intent.getIntExtra("progress", 100);
			activity.infoText.setText(info);
			activity.infoProgress.setMax(max);
			activity.infoProgress.setProgress(progress);
			if (info == null) {
				activity.handler.removeMessages(2);
				activity.infoLayout.setVisibility(View.GONE);
			} else if (!activity.handler.hasMessages(2)) {
				Message msg = activity.handler.obtainMessage(2);
				msg.what = 2;
				activity.handler.sendMessageDelayed(msg, 300);
			}
		}
	}
	
}
