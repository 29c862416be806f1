/*
 * Bean for one entry of a shared network listing, with an id, a size and a container flag in
 * addition to its title and URLs. The defaults are id "0", title "title", length 0 and not a
 * container. toString returns the title, which is the text ArrayAdapter shows.
 */
package com.jaltero.network;

import com.jaltero.goodplayer.R;
import com.jaltero.goodplayerpro.GoodPlayerApplication;

/**
 * 网络共享的媒体文件对象，封装了标题、播放用的url 及缩略图等几个对象
 */

public class MediaObject {
	/**
	 * Read from the application resources once, when the class loads, so those resources must be
	 * available before this class is first used.
	 */
	public static final String DOWNLOADING = GoodPlayerApplication.getAppResources().getString(R.string.downloading);
	public static String INVALIDATE_ID = "-1";
	private String id = "0";
	private String title = "title";
	private String url = null;
	private boolean isContainer = false;
	/**
	 * A length of 0 makes SharedServerMediaListAdapter leave the size text blank; any other value
	 * is formatted with MediaUtil.formatFileSize.
	 */
	private long length = 0;
	private String mThumbnailUrl = null;

	public MediaObject() {

	}

	public MediaObject(String id, String title, boolean container) {
		this.id = id;
		this.title = title;
		this.isContainer = container;
	}

	public String getId() {
		return id;
	}

	public long getLength() {
		return length;
	}

	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public boolean isContainer() {
		return isContainer;
	}

	public void setContainer(boolean container) {
		this.isContainer = container;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.mThumbnailUrl = thumbnailUrl;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return this.title;
	}

}
