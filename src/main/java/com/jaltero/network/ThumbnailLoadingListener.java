package com.jaltero.network;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.jaltero.android.ui.RoundedBitmapDrawable;
import com.jaltero.goodplayer.R;
import com.jaltero.util.BitmapScaler;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * Drives one list row's thumbnail. It shows the loading image first, then a resized rounded
 * bitmap, or the adapter's default icon on failure. It always writes to the holder's thumbnail,
 * never to the view passed in, and only while the row still shows the item of imageUri.
 */
class ThumbnailLoadingListener extends SimpleImageLoadingListener {
	final SharedServerMediaListAdapter adapter;
	final SharedServerMediaListAdapter.ViewHolder holder;

	ThumbnailLoadingListener(SharedServerMediaListAdapter adapter,
			SharedServerMediaListAdapter.ViewHolder holder) {
		super();
		this.adapter = adapter;
		this.holder = holder;
	}
	
	@Override
	public void onLoadingStarted(String imageUri, View view) {
		holder.thumbnail.setBackgroundDrawable(adapter.context.getResources().getDrawable(R.drawable.loading));
	}
	
	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// A null bitmap leaves the loading image in place. Only onLoadingFailed swaps in the
		// default icon.
		if (loadedImage != null && imageUri.equals(holder.thumbnailUrl)) {

			// Every thumbnail is scaled to the adapter's fixed size before rounding, so rows line
			// up.
			loadedImage = BitmapScaler.resize(loadedImage,
					SharedServerMediaListAdapter.thumbnailWidth, SharedServerMediaListAdapter.thumbnailHeight);

			Drawable thumbnailDrawable = new RoundedBitmapDrawable(
					loadedImage,
					SharedServerMediaListAdapter.iconPadding,
					SharedServerMediaListAdapter.iconOffset);
			holder.thumbnail.setBackgroundDrawable(thumbnailDrawable);
		}
	}
	
	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		if (imageUri.equals(holder.thumbnailUrl))
			holder.thumbnail.setBackgroundDrawable(SharedServerMediaListAdapter.defaultThumbnailIcon);
	}

}
