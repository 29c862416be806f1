/*
 * Paints a bitmap through a clamped shader onto a rounded rectangle that is recomputed on each
 * bounds change. Alpha and color filter go to the same paint that draw uses.
 */
package com.jaltero.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap with rounded corners, inset from the bounds on every side.
 */
public class RoundedBitmapDrawable extends Drawable {

	private final BitmapShader shader;
	private final Paint paint;
	/**
	 * Empty until onBoundsChange fills it, so a draw before bounds are set paints nothing.
	 */
	private final RectF rect = new RectF();
	private final float cornerRadius;
	private final int inset;

	public RoundedBitmapDrawable(Bitmap bitmap, float cornerRadius, int inset) {
		this.cornerRadius = cornerRadius;
		// The shader is not scaled. Its top-left pixel sits at the canvas origin, and CLAMP
		// repeats the edge pixels wherever the rectangle reaches past the bitmap.
		this.shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		this.paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);
		this.inset = inset;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// Coordinates are measured from 0,0, not from bounds.left and bounds.top. For example,
		// bounds of 100x60 with inset 4 give the rectangle (4, 4, 96, 56).
		rect.set(inset, inset, bounds.width() - inset, bounds.height() - inset);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}
}
