/*
 * Fills a list of files and folders, one row each, showing name, size, thumbnail, library length
 * and a progress bar for the stored time. Rows are recycled through a ViewHolder kept in each
 * view's tag, so getView rewrites the row's fields for every position. Each file is looked up in
 * the media library by URI to get its thumbnail, length and stored time. Selection mode adds
 * checkboxes whose state lives in a position-keyed SparseBooleanArray shared by all instances,
 * which callers read with getCheckedItems.
 */
package com.jaltero.localfolder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltero.android.ui.RoundedBitmapDrawable;
import com.jaltero.goodplayer.MediaItem;
import com.jaltero.goodplayer.MediaLibrary;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.ResourceDrawables;
import com.jaltero.goodplayer.UiUtils;
import com.jaltero.util.BitmapScaler;
import com.jaltero.util.MediaUtil;

import java.io.File;
import java.util.List;

import org.videolan.libvlc.LibVLC;

public class LocalFileListAdaper extends ArrayAdapter<File> {

    /**
     * These sizes are static, so each construction overwrites them from resources for all
     * instances; 100 applies only before the first one.
     */
    private static int thumbnailWidth = 100;
    private static int thumbnailHeight = 100;
    private int cornerRadius, strokeWidth;
    Context context = null;
    private boolean showThumbnails = true;
    private boolean selectionMode = false;
    /**
     * Because this is static, the checked state is shared by every adapter. It is keyed by row
     * position, so it no longer matches if the list order changes.
     */
    private static SparseBooleanArray checkedItems = new SparseBooleanArray();

    public LocalFileListAdaper(Context context) {
        super(context, 0);
        this.context = context;
        initDimensions();
    }


    public LocalFileListAdaper(Context context, List<File> objects) {
        super(context, 0, objects);
        this.context = context;
        initDimensions();
    }

    private void initDimensions() {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Converts density-independent values to pixels with rounding: at density 2.0 the radius
        // is 5 × 2 + 0.5 = 10.5, cast to 10.
        cornerRadius = (int) (5.0f * scale + 0.5f);
        strokeWidth = (int) (3.0f * scale + 0.5f);

        // The stroke is reset to 0 after the scaled value, so rounded thumbnails are drawn with a
        // zero-width stroke.
        strokeWidth = 0;
        thumbnailWidth = context.getResources().getDimensionPixelOffset(
                R.dimen.video_list_view_thumbnail_width);
        thumbnailHeight = context.getResources().getDimensionPixelOffset(
                R.dimen.video_list_view_thumbnail_height);

        // Read once per adapter, so a later preference change shows only in a newly built adapter.
        showThumbnails = PreferenceManager.getDefaultSharedPreferences(
                context).getBoolean("show_thumbnail", true);
    }

    public SparseBooleanArray getCheckedItems() {
        return checkedItems;
    }

    /**
     * Entering or leaving selection mode drops every check and redraws, so checkboxes appear or
     * vanish at once.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        clearChecked();
        notifyDataSetChanged();
    }

    public void clearChecked() {
        checkedItems.clear();
    }

    static class ViewHolder {
        View itemLayout;
        View thumbnail;
        TextView title;
        TextView size;
        ProgressBar progress;
        TextView subtitle;
        CheckBox checkBox;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Bitmap thumbnail;

        View rowView = convertView;

        // Views are inflated and looked up only for a fresh row; a recycled row reuses its cached
        // holder.
        if (rowView == null) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.local_file_list_item, parent, false);

            holder = new ViewHolder();
            holder.itemLayout       = rowView.findViewById(R.id.list_file_item_layout);
            holder.thumbnail        = rowView.findViewById(R.id.list_file_thumbnail);
            holder.title            = (TextView) rowView.findViewById(R.id.list_file_title);
            holder.size             = (TextView) rowView.findViewById(R.id.list_file_size);
            holder.progress         = (ProgressBar) rowView.findViewById(R.id.ml_item_progress);
            holder.subtitle         = (TextView) rowView.findViewById(R.id.ml_item_subtitle);
            holder.checkBox         = (CheckBox) rowView.findViewById(R.id.list_item_checkbox);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        holder.title.setText(getItem(position).getName());
        if (getItem(position).isFile()) {
            holder.size.setText(MediaUtil
                    .formatFileSize(getItem(position).length()));
            // A recycled row is cleared here; a library item sets its length and saved position below.
            holder.progress.setVisibility(View.GONE);
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText("");
        } else {
            // Folders show no size, progress bar or subtitle line.
            holder.size.setText("");
            holder.progress.setVisibility(View.GONE);
            holder.subtitle.setVisibility(View.GONE);
        }

        if (showThumbnails) {
            thumbnail = null;
            if (getItem(position).isDirectory()) {
                thumbnail = BitmapFactory.decodeResource(getContext()
                        .getResources(), R.drawable.local_folder);
            } else {
                // Library items are keyed by the path's URI. A file not in the library gets null,
                // which keeps an empty subtitle and no bar.
                MediaItem item = MediaLibrary.getInstance(getContext()).getMediaItem(
                        LibVLC.PathToURI(
                                getItem(position).getAbsolutePath()));
                if (item != null) {
                    thumbnail = item.getThumbnail();
                    long progressTime = item.getTime();
                    String infoText;
                    // With a stored time the bar is shown in whole thousandths: a length of 90500
                    // and a time of 45200 give max 90 and progress 45. Both branches show the same
                    // length text.
                    if (progressTime > 0L) {
                        infoText = String.format(
                                "%s",
                                UiUtils.formatMillis(item
                                        .getLength()));
                        holder.progress.setVisibility(View.VISIBLE);
                        holder.progress.setMax((int) (item.getLength() / 1000));
                        holder.progress
                                .setProgress((int) (progressTime / 1000));
                    } else {
                        infoText = String.format(
                                "%s",
                                UiUtils.formatMillis(item
                                        .getLength()));
                        holder.progress.setVisibility(View.GONE);
                    }
                    holder.subtitle.setText(infoText);
                }
            }

            // Since && binds tighter than ||, this swaps in the placeholder for a missing bitmap
            // or a 1×1 one.
            if (thumbnail == null || thumbnail.getWidth() == 1
                    && thumbnail.getHeight() == 1) {
                thumbnail = ResourceDrawables.loadDrawable(
                        rowView, R.drawable.thumbnail);
            }
            // The bitmap is scaled to the shared thumbnail size, then wrapped with rounded corners
            // as the row's background.
            thumbnail = BitmapScaler.resize(thumbnail, thumbnailWidth,
                    thumbnailHeight);
            RoundedBitmapDrawable roundedThumbnail = new RoundedBitmapDrawable(
                    thumbnail, cornerRadius, strokeWidth);
            holder.thumbnail.setBackgroundDrawable(roundedThumbnail);
        } else {
            // With thumbnails off, the library lookup above is skipped too, so file rows keep an
            // empty subtitle.
            holder.thumbnail.setVisibility(View.GONE);
        }

        // Only files get a checkbox in selection mode, with its state read by position; folders
        // and normal mode hide it.
        if (selectionMode && getItem(position).isFile()) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(checkedItems.get(position));
        }
        else
            holder.checkBox.setVisibility(View.GONE);

        return rowView;
    }
}
