package com.jaltero.goodplayerpro;

import android.view.View;

class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
	
	// 外围类实例
	final HustPlayerActivity activity;

	SystemUiVisibilityListener(HustPlayerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		// Only a real change of visibility resizes the surface.
		// A visibility of 0 also brings back the overlay and, if locked, the lock glow.
		if (visibility != activity.lastSystemUiVisibility) {
			activity.setSurfaceSize(activity.videoWidth, activity.videoHeight,
					activity.frameWidth, activity.frameHeight, activity.sarNum,
					activity.sarDen);
			if (visibility == 0 && !activity.overlayVisible && !activity.isFinishing())
				activity.showOverlayDefault();
					
			if (visibility == 0 && activity.locked)
				activity.showLockGlow();
			activity.lastSystemUiVisibility = visibility;
		}
	}
	
}
