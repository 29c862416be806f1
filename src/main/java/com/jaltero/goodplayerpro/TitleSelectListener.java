/*
 * Maps a chosen dialog row back to a title index. The row's label is matched by value against the
 * activity's titles map, and the first matching key becomes libVlc's current title.
 */
package com.jaltero.goodplayerpro;

import android.content.DialogInterface;

import java.util.Map;
import java.util.Set;

class TitleSelectListener implements DialogInterface.OnClickListener {
	
	// 外围类实例
	final HustPlayerActivity activity;
	// 外部类的局部变量
	final String[] titles;

	TitleSelectListener(HustPlayerActivity activity, String[] titles) {
		this.activity = activity;
		this.titles = titles;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// -1 means no label matched; the title is left unchanged and the dialog is not dismissed.
		int track = -1;
		Set<Map.Entry<Integer, String>> st = activity.titles.entrySet();
		for (Map.Entry<Integer, String> me : st) {
			// With duplicate labels, whichever entry the map iterates first wins.
			if (titles[which].equals(me.getValue())) {
				track = me.getKey();
				break;
			}
		}
		if (track >= 0) {
			activity.libVlc.setCurrentTitleIndex(track);
			dialog.dismiss();
		}
	}

}
