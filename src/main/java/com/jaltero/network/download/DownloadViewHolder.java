package com.jaltero.network.download;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltero.goodplayer.R;
import com.jaltero.util.MediaUtil;

/**
 * view holder for the items of the download list
 *
 */
public class DownloadViewHolder {
	public DownloadTask task;
	public String url;
	public byte viewType;
	
	public ImageView statusIcon;
	public TextView fileName;
	public ProgressBar progressBar;
	public TextView fileSize;
	public TextView extraInfo;
	public TextView extraTimeInfo;
	public TextView extraStatusInfo;

	public TextView completeFileName;
	public TextView completeFileSize;

	private int iconForStatus(int status) {
		// Every status except 1 and 2 shows the pause icon.
		int icon = R.drawable.browser_download_icon_pause;
		switch (status) {
			// statuses 1 and 2 are active downloads
			case 1:
			case 2:
			icon = R.drawable.browser_download_icon_ongoing;
			break;
		}
		return icon;
	}

	/**
	* Returns a progress value; 1000 means complete when the total size is known.
	*
	* @param currentBytes number of bytes read so far
	* @param totalBytes number of bytes total (0 or less if not known)
	* @return progress
	*/
	public static int calcProgress(long currentBytes, long totalBytes) {
		int progress;
		// With a known size the result is in per-mille, e.g. 512 of 2048 bytes gives 250. Zero
		// bytes downloaded gives 0.
		if (totalBytes > 0 && currentBytes > 0) {
			progress = (int) (1000 * currentBytes / totalBytes);
		} else if (totalBytes <= 0) {
			// With an unknown size there is one step per 3072 bytes, capped at 95000, e.g. 30720
			// bytes gives 10.
			progress = 95000;
			// currentBytes is divided before the cast to int.
			int div = (int) (currentBytes / 3072);
			if (div <= progress) {
				progress = div;
			}
		} else {
			progress = 0;
		}

		return progress;
	}
	
	private void setStatusText(TextView tv, int status) {
		// Statuses not listed, such as 3, leave the previous text, which may be stale on a
		// recycled row.
		switch (status) {
		case 0:
			tv.setText(R.string.waiting);
			break;
		case 1:
		case 2:
			tv.setText(R.string.downloading);
			break;
		case 4:
		case 5:
			tv.setText(R.string.error);
			break;
		case 6:
			tv.setText(R.string.paused);
			break;
		}			
	}

	public void bind() {
		// With no task, the row keeps whatever it showed before.
		if(task != null) {
			statusIcon.setImageResource(iconForStatus(task.status));
			setStatusText(extraStatusInfo, task.status);
			progressBar.setEnabled(false);
			fileName.setText(task.getFileName());
			long downloadedSize = task.getDownloadedSize();
			long totalSize = task.getTotalSize();
			fileSize.setText(MediaUtil.formatFileSize((float)totalSize));
			extraInfo.setText(MediaUtil.formatSpeed(task.getSpeed()));

			extraTimeInfo.setText(task.getRemainingTime());
			progressBar.setProgress(calcProgress(downloadedSize, totalSize));

			// Speed and remaining time show only while downloading. Every other status hides them
			// but keeps their space.
			if(task.status == 1 || task.status == 2) {
				extraInfo.setVisibility(View.VISIBLE);
				extraTimeInfo.setVisibility(View.VISIBLE);
			} else if(task.status == 0 || task.status == 6 || task.status == 5) {
				extraInfo.setVisibility(View.INVISIBLE);
				extraTimeInfo.setVisibility(View.INVISIBLE);
			} else {
				extraInfo.setVisibility(View.INVISIBLE);
				extraTimeInfo.setVisibility(View.INVISIBLE);
			}
		}
	}
 
	@Override
	public String toString() {
		// Throws if no task is set.
		return task.getFileName();
	}
}
