/*
 * On click, reads the chapter names for the current title from libVlc into the activity's chapters
 * map. It then asks the activity to show the chapter dialog.
 */
package com.jaltero.goodplayerpro;

import android.view.View;

class ChapterListClickListener implements View.OnClickListener {
	
	// 外部类实例
	final HustPlayerActivity activity;

	ChapterListClickListener(HustPlayerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		// 点击Chapter Button时弹出的对话框
		int currentTitleIndex = activity.libVlc.getCurrentTitleIndex();
		// The map is stored on the activity, where ChapterSelectListener later searches it by
		// label.
		activity.chapters = activity.libVlc.getChapterTrackDescriptionForTitleIndex(currentTitleIndex);
		activity.showChapterDialog();
	}
	
}
