/*
 * Defines the content URIs the download provider answers. downloadsUri is contentUri with
 * "downloads" appended, the path the provider matches for the whole table.
 */
package com.jaltero.network.download;

import android.net.Uri;

public final class DownloadContract {
	public static final Uri contentUri = Uri
		.parse("content://com.jaltero.network.download.GoodPlayerDownloadProviderFree");
	
	public static final class DownloadsTable {
		public static final Uri downloadsUri = Uri.withAppendedPath(
				contentUri, "downloads");
	}
}
