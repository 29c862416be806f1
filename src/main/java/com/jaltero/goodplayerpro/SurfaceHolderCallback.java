/*
 * Connects the video surface to libVlc. Each surface change logs the pixel format and attaches the
 * surface along with the activity, and destruction detaches it. Creation does nothing, so
 * attachment waits for the first surfaceChanged.
 */
package com.jaltero.goodplayerpro;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import com.jaltero.util.Logger;

class SurfaceHolderCallback implements SurfaceHolder.Callback {

	final HustPlayerActivity activity;

	SurfaceHolderCallback(HustPlayerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The format is only logged and does not affect what is attached.
		if (format == PixelFormat.RGBX_8888)
			Logger.debug("HustPlayerActivity", "Pixel format is RGBX_8888");
		else if (format == PixelFormat.RGB_565)
			Logger.debug("HustPlayerActivity", "Pixel format is RGB_565");
		else if (format == ImageFormat.YV12)
			Logger.debug("HustPlayerActivity", "Pixel format is YV12");
		else
			Logger.debug("HustPlayerActivity", "Pixel format is other/unknown");
		// Runs on every change, not only the first, so libVlc receives the surface again after
		// each resize or format change.
		activity.libVlc.attachSurface(holder.getSurface(), activity);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		activity.libVlc.detachSurface();
	}
	
}
