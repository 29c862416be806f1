/*
 * Maps a chosen dialog row back to a chapter index. The row's label is looked up by value in the
 * activity's chapters map, and the first matching key becomes libVlc's current chapter.
 */
package com.jaltero.goodplayerpro;

import android.content.DialogInterface;

import java.util.Map;
import java.util.Set;

class ChapterSelectListener implements DialogInterface.OnClickListener {

	// 外部类实例
	final HustPlayerActivity activity;
	// 外部类的局部变量
	final String[] chapters;

	ChapterSelectListener(HustPlayerActivity activity, String[] chapters) {
		this.activity = activity;
		this.chapters = chapters;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// -1 marks no match; in that case the chapter is unchanged and the dialog stays open.
		int track = -1;
		Set<Map.Entry<Integer, String>> st = activity.chapters.entrySet();
		for (Map.Entry<Integer, String> me : st) {
			// Matching is by label text, so with duplicate labels the first entry in the map's
			// iteration order wins.
			if (chapters[which].equals(me.getValue())) {
				track = me.getKey();
				break;
			}
		}
		if (track >= 0) {
			activity.libVlc.setCurrentChapterIndex(track);
			dialog.dismiss();
		}
	}
	
}
