/*
 * ArrayAdapter of MediaObject rows for a shared-server listing. Setup at class load turns density
 * and dimension resources into pixel sizes and builds two rounded icons shared by every instance:
 * one for containers and one for items without a thumbnail. getView reuses rows through a
 * ViewHolder and fills the title and formatted size. It then picks the folder icon, an
 * asynchronously loaded thumbnail or the default icon, and shows a checkbox only in checkable mode
 * and only on non-container rows. Checked state is kept by adapter position and is cleared
 * whenever checkable mode is switched.
 */
package com.jaltero.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jaltero.android.ui.RoundedBitmapDrawable;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayerpro.GoodPlayerApplication;
import com.jaltero.util.BitmapScaler;
import com.jaltero.util.MediaUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SharedServerMediaListAdapter extends ArrayAdapter<MediaObject> {
	Context context = null;
	private boolean checkable;
	static int iconPadding;
	static int iconOffset;
	/**
	 * Maps row positions to checked state; this class only reads it, so callers change entries
	 * through getCheckedItems.
	 */
	private SparseBooleanArray checkedItems = new SparseBooleanArray();
	static int thumbnailHeight = 100, thumbnailWidth = 100;

	private static RoundedBitmapDrawable localFolderIcon = null;
	static RoundedBitmapDrawable defaultThumbnailIcon = null;

	static {
		float scale = GoodPlayerApplication.getAppResources().getDisplayMetrics().density;
		// Converts dp to pixels, with +0.5 rounding to the nearest pixel; at density 2.0 the
		// padding is 5*2+0.5 = 10.5, which truncates to 10.
		iconPadding = (int) (5.0f * scale + 0.5f);
		iconOffset = (int) (3.0f * scale + 0.5f);
		iconOffset = 0;

		thumbnailWidth = GoodPlayerApplication.getAppResources().getDimensionPixelOffset(
				R.dimen.list_view_item_thumbnail_width);
		thumbnailHeight = GoodPlayerApplication.getAppResources().getDimensionPixelOffset(
				R.dimen.list_view_item_thumbnail_height);
		if (localFolderIcon == null) {
			Bitmap folderIconBitmap = BitmapFactory.decodeResource(GoodPlayerApplication.getAppResources(),
					R.drawable.local_folder);
			// Each source bitmap is scaled to the thumbnail size and recycled once the scaled
			// version is wrapped.
			Bitmap scaledFolderIcon = BitmapScaler.resize(folderIconBitmap, thumbnailWidth, thumbnailHeight);
			localFolderIcon = new RoundedBitmapDrawable(scaledFolderIcon, iconPadding, iconOffset);
			folderIconBitmap.recycle();
		}

		if (defaultThumbnailIcon == null) {
			Bitmap fileIconBitmap = BitmapFactory.decodeResource(GoodPlayerApplication.getAppResources(),
					R.drawable.thumbnail);
			Bitmap scaledFileIcon = BitmapScaler.resize(fileIconBitmap, thumbnailWidth, thumbnailHeight);
			defaultThumbnailIcon = new RoundedBitmapDrawable(scaledFileIcon, iconPadding, iconOffset);
			fileIconBitmap.recycle();
		}
	}

	static class ViewHolder {
		View itemLayout;
		View thumbnail;
		TextView title;
		TextView size;
		CheckBox checkBox;
		// The thumbnail address of the item this row shows now; loads of another address leave the row alone.
		String thumbnailUrl;
	}

	public SparseBooleanArray getCheckedItems() {
		return checkedItems;
	}

	/**
	 * Switching mode drops every check and redraws the rows, so checkboxes appear or disappear at
	 * once.
	 */
	public void setCheckable(boolean checkable) {
		this.checkable = checkable;
		clearCheckedItems();
		notifyDataSetChanged();
	}

	public void clearCheckedItems() {
		checkedItems.clear();
	}

	public SharedServerMediaListAdapter(Context context) {
		// A resource id of 0 is enough because getView inflates its own row layout.
		super(context, 0);
		this.context = context;
		init();
	}

	public SharedServerMediaListAdapter(Context context, List<MediaObject> objects) {
		super(context, 0, objects);
		this.context = context;
		init();
	}

	private void init() {
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View frame = null;
		ViewHolder holder = null;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The row is inflated against the parent without being attached, and the holder is
			// stored as its tag so reused rows skip the view lookups.
			frame = inflater.inflate(R.layout.listview_shared_file_item, parent, false);
			holder = new ViewHolder();

			holder.itemLayout = frame.findViewById(R.id.list_file_item_layout);
			holder.thumbnail = frame.findViewById(R.id.list_file_thumbnail);
			holder.title = (TextView) frame.findViewById(R.id.list_file_title);
			holder.size = (TextView) frame.findViewById(R.id.list_file_size);
			holder.checkBox = (CheckBox) frame.findViewById(R.id.list_item_checkbox);

			frame.setTag(holder);
		} else {
			frame = convertView;
			holder = (ViewHolder) frame.getTag();
		}

		holder.title.setText(getItem(position).getTitle());

		// Containers and zero-length items show no size.
		if (getItem(position).isContainer() || getItem(position).getLength() == 0)
			holder.size.setText("");
		else
			holder.size.setText(MediaUtil.formatFileSize((float) getItem(position).getLength()));

		// The current item's address is recorded before the load is requested, so the holder
		// already names this item when any earlier load for a reused row completes.
		holder.thumbnailUrl = getItem(position).getThumbnailUrl();
		if (getItem(position).isContainer())
			holder.thumbnail.setBackgroundDrawable(localFolderIcon);
		else if (getItem(position).getThumbnailUrl() != null) {
			ImageLoader.getInstance()
					.loadImage(getItem(position).getThumbnailUrl(),
							new ThumbnailLoadingListener(this, holder));
		} else
			holder.thumbnail.setBackgroundDrawable(defaultThumbnailIcon);

		if (checkable && !getItem(position).isContainer()) {
			holder.checkBox.setVisibility(View.VISIBLE);
			// SparseBooleanArray returns false for positions never set, so unchecked rows need no
			// entry.
			holder.checkBox.setChecked(checkedItems.get(position));
		} else
			holder.checkBox.setVisibility(View.GONE);

		return frame;
	}
}
