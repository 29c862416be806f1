/*
 * Feeds an expandable list with two fixed groups: group 0 holds tasks not yet completed and group
 * 1 completed ones, both taken from the DownloadManager singleton by reload. Child rows come from
 * two layouts. Each inflated row carries a DownloadViewHolder as its plain tag and a 0 or 1 under
 * R.id.download_listview recording which layout built it, so getChildView only reuses a recycled
 * row of the right kind. Group headers show the group's label followed by its task count.
 */
package com.jaltero.network.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltero.goodplayer.R;
import com.jaltero.goodplayerpro.GoodPlayerApplication;
import com.jaltero.util.MediaUtil;

import java.util.LinkedList;
import java.util.List;

/**
 * adapter listing downloading and downloaded tasks
 * 
 */
public class DownloadListAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflater;
	private List<DownloadTask> downloadingTasks;
	private List<DownloadTask> downloadedTasks;
	DownloadManager manager;

	/**
	 * Constructor
	 * @param ctx context
	 */
	public DownloadListAdapter(Context ctx) {
		inflater = LayoutInflater.from(ctx);
		this.downloadingTasks = new LinkedList<DownloadTask>();
		this.downloadedTasks = new LinkedList<DownloadTask>();
		this.manager = DownloadManager.getInstance();

		// Loading here means the counts and children are ready before the list first asks for
		// them.
		reload();
	}

	/**
	 * reload downloading and downloaded tasks
	 */
	public void reload() {
		// Replaces both lists with the ones the manager returns; the empty LinkedLists made in the
		// constructor are simply dropped.
		this.downloadingTasks = this.manager.getNotCompletedTasks();
		this.downloadedTasks = this.manager.getCompletedTasks();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Any group other than 0 reads the completed list.
		if(groupPosition==0)
			return downloadingTasks.get(childPosition);
		else
			return downloadedTasks.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The id is the position within its group, so ids repeat across groups and shift when the
		// lists change, consistent with hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		if(groupPosition == 0) {  //downloading
			// a view tagged 1 was built for a downloaded item and cannot be reused here
			if(null == convertView || (Integer)convertView.getTag(R.id.download_listview) == 1) {
				// Passing the parent with false gives the row the parent's layout params without
				// attaching it.
				convertView = inflater.inflate(R.layout.browser_downloading_item, parent, false);
				DownloadViewHolder holder = new DownloadViewHolder();
				convertView.setTag(holder);
				holder.statusIcon = (ImageView) convertView.findViewById(R.id.status_icon);
				holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
				holder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
				holder.extraInfo = (TextView) convertView.findViewById(R.id.extra_info);
				holder.extraTimeInfo = (TextView) convertView.findViewById(R.id.extra_time_info);
				holder.extraStatusInfo = (TextView) convertView.findViewById(R.id.extra_status_info);

				// The progress bar is forced visible, and the three info views are re-placed in
				// code below it: at the left, centred and at the right.
				holder.progressBar.setVisibility(View.VISIBLE);
				// Copying the existing params keeps the XML width and height while the new rules
				// are added.
				RelativeLayout.LayoutParams extraInfoParams = new RelativeLayout.LayoutParams(holder.extraInfo.getLayoutParams());
				extraInfoParams.addRule(RelativeLayout.BELOW, holder.progressBar.getId());
				extraInfoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				holder.extraInfo.setLayoutParams(extraInfoParams);

				RelativeLayout.LayoutParams extraTimeInfoParams = new RelativeLayout.LayoutParams(holder.extraTimeInfo.getLayoutParams());
				extraTimeInfoParams.addRule(RelativeLayout.BELOW, holder.progressBar.getId());
				extraTimeInfoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				holder.extraTimeInfo.setLayoutParams(extraTimeInfoParams);

				RelativeLayout.LayoutParams extraStatusInfoParams = new RelativeLayout.LayoutParams(holder.extraStatusInfo.getLayoutParams());
				extraStatusInfoParams.addRule(RelativeLayout.BELOW, holder.progressBar.getId());
				extraStatusInfoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				holder.extraStatusInfo.setLayoutParams(extraStatusInfoParams);

				// Marks the row as a downloading layout; the check on recycle relies on this tag.
				convertView.setTag(R.id.download_listview, 0);
			}

			DownloadTask task = downloadingTasks.get(childPosition);
			DownloadViewHolder holder = (DownloadViewHolder) convertView.getTag();
			holder.task = task;
			// viewType 1 marks a downloading row here and 3 marks a downloaded row below; it is
			// set on the holder, not on the task.
			holder.viewType = 1;
			holder.url = task.getUrl();
			// bind fills the icon, texts and progress from holder.task.
			holder.bind();

		} else {  //downloaded
			// a view tagged 0 was built for a downloading item and cannot be reused here
			if(null == convertView || (Integer)convertView.getTag(R.id.download_listview) == 0) {
				convertView = inflater.inflate(R.layout.browser_downloaded_item, parent, false);
				DownloadViewHolder holder = new DownloadViewHolder();
				// Downloaded rows fill only the two completion fields; the holder's other views
				// stay null, so bind must not be called on these holders.
				holder.completeFileName = (TextView) convertView.findViewById(R.id.downloadedcompletefile_name);
				holder.completeFileSize = (TextView) convertView.findViewById(R.id.downloadedcompletefile_size);
				convertView.setTag(holder);
				convertView.setTag(R.id.download_listview, 1);
			}

			DownloadTask task = downloadedTasks.get(childPosition);
			DownloadViewHolder holder = (DownloadViewHolder) convertView.getTag();
			holder.task = task;
			holder.url = task.getUrl();

			holder.completeFileName.setText(task.getFileName());
			long totalSize = task.getTotalSize();
			// The long size is passed as a float to MediaUtil.formatFileSize.
			holder.completeFileSize.setText(MediaUtil.formatFileSize((float)totalSize));
			holder.viewType = 3;
        }

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		if(groupPosition==0)
			return downloadingTasks.size();
		else
			return downloadedTasks.size();
	}

	@Override
	public Object getGroup(int groupPosition) {

		// With three tasks, the header reads the localized label followed by "(3)".
		if(groupPosition==0)
			return GoodPlayerApplication.getAppResources().getString(R.string.downloading)+"("+downloadingTasks.size()+")";
		else
			return GoodPlayerApplication.getAppResources().getString(R.string.downloaded)+"("+downloadedTasks.size()+")";
	}

	@Override
	public int getGroupCount() {

		// There are always two groups, even when one of them has no tasks.
		return 2;
	}

	@Override
	public long getGroupId(int groupPosition) {

		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		if (convertView == null) {  
			convertView = inflater.inflate(R.layout.browser_download_group, null);
		} 

		TextView title = (TextView)convertView.findViewById(R.id.expandName);
		// An expanded group shows the down arrow and a collapsed one the up arrow, as the title's
		// left drawable.
		if(isExpanded) {  
			title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.browser_history_expand_down, 0, 0, 0);  
		}  
		else {  
			title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.browser_history_expand_up, 0, 0, 0);  
		}  
		// getGroup always returns a String, so the cast holds.
		title.setText((String)getGroup(groupPosition)); 
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
