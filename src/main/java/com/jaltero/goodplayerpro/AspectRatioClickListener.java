/*
 * Cycles the player's aspect mode through seven values on each click, has the activity redo the
 * video layout, then shows a one-second label naming the new mode and brings up the overlay.
 */
package com.jaltero.goodplayerpro;

import android.view.View;

import com.jaltero.goodplayer.R;

class AspectRatioClickListener implements View.OnClickListener {

	final HustPlayerActivity activity;

	AspectRatioClickListener(HustPlayerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		// Wraps from 6 back to 0, so the mode always stays within 0..6; for example, a click at 6
		// gives 0 and a click at 3 gives 4.
		if (activity.aspectMode < 6)
			activity.aspectMode++;
		else
			activity.aspectMode = 0;
		
		// The layout is redone before the label is shown, and both read the same new aspectMode.
		activity.updateVideoLayout();
					
		switch (activity.aspectMode) {
		case 0:
			activity.showInfoRes(R.string.surface_best_fit, 1000);
			break;
		case 1:
			activity.showInfoRes(R.string.surface_fit_horizontal, 1000);
			break;
		case 2:
			activity.showInfoRes(R.string.surface_fit_vertical, 1000);
			break;
		case 3:
			activity.showInfoRes(R.string.surface_fill, 1000);
			break;
		case 4:
			activity.showInfoTextDelayed("16:9", 1000);
			break;
		case 5:
			activity.showInfoTextDelayed("4:3", 1000);
			break;
		case 6:
			activity.showInfoRes(R.string.surface_original, 1000);
			break;
		default:
			break;
		}
		activity.showOverlayDefault();
	}

}
