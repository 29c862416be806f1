package com.jaltero.goodplayerpro;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The manifest's application. It keeps the application context for code that has none at hand,
 * including static initialisers, which run only after onCreate has set it.
 */
public class GoodPlayerApplication extends Application {

	private static GoodPlayerApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// thumbnails of remote lists and UPnP device icons
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static Context getAppContext() {
		return instance;
	}

	public static Resources getAppResources() {
		return instance.getResources();
	}
}
