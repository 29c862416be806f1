package com.jaltero.upnp;

import android.graphics.Bitmap;
import android.view.View;

import com.jaltero.android.ui.RoundedBitmapDrawable;
import com.jaltero.goodplayer.R;
import com.jaltero.util.BitmapScaler;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * Sets a row's thumbnail background: first the loading drawable, then the loaded bitmap scaled and
 * rounded.
 */
class ThumbnailLoadListener extends SimpleImageLoadingListener {
    final UPnPDeviceListAdapter adapter;
    final UPnPDeviceListAdapter.ViewHolder holder;

    ThumbnailLoadListener(UPnPDeviceListAdapter adapter, UPnPDeviceListAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        // Puts the loading drawable in place as the thumbnail background.
        if (imageUri.equals(holder.iconUrl))
            holder.thumbnail.setBackgroundDrawable(adapter.context.getResources().getDrawable(R.drawable.loading));
    }

    @Override
    public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // A null bitmap, or a row that shows another device by now, changes nothing. Otherwise the
        // bitmap is scaled to the adapter's shared thumbnail size and drawn with the adapter's
        // corner radius and margin.
        if (loadedImage != null && imageUri.equals(holder.iconUrl)) {
            loadedImage = BitmapScaler.resize(loadedImage, UPnPDeviceListAdapter.thumbnailWidth, UPnPDeviceListAdapter.thumbnailHeight);
            RoundedBitmapDrawable drawable = new RoundedBitmapDrawable(loadedImage, adapter.cornerRadius, adapter.margin);
            //图像弧度处理
            holder.thumbnail.setBackgroundDrawable(drawable);
        }
    }
}
