/*
 * A list fragment that mirrors the media library: on resume it copies the library's items into its
 * own list and into the adapter, then registers a handler so later library updates run the same
 * reload, and on pause it unregisters. A tap hands a copy of the list to the audio service. The
 * adapter builds rows from a shared layout, hides the views this page doesn't use, and draws each
 * thumbnail scaled and rounded, falling back to a default drawable.
 */
package com.jaltero.goodplayer.gui.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.jaltero.android.ui.RoundedBitmapDrawable;
import com.jaltero.goodplayer.BaseHandler;
import com.jaltero.goodplayer.MediaItem;
import com.jaltero.goodplayer.MediaLibrary;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.ResourceDrawables;
import com.jaltero.goodplayer.UiUtils;
import com.jaltero.goodplayerpro.AudioServiceController;
import com.jaltero.util.BitmapScaler;

import java.util.ArrayList;

/**
 * The "all media" page: every item of the media library with its thumbnail, title and length. The
 * list is reloaded whenever the library reports new items (message 100).
 */
public class VideoFragment extends SherlockListFragment {

    /**
     * Created in onCreate and kept for the fragment's life; updateList refills it.
     */
    private VideoListAdapter adapter;
    /**
     * The fragment's own snapshot of the library items, in the same order as the adapter, so a
     * tapped position indexes both.
     */
    private final ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
    private final VideoListHandler handler = new VideoListHandler(this);

    /**
     * When getOwner returns null the fragment is gone and the message is dropped.
     */
    private static class VideoListHandler extends BaseHandler<VideoFragment> {
        public VideoListHandler(VideoFragment owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoFragment fragment = getOwner();
            if (fragment == null)
                return;

            switch (msg.what) {
            case MediaLibrary.MEDIA_ITEMS_UPDATED:
                fragment.updateList();
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new VideoListAdapter(getActivity());
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getSherlockActivity().getSupportActionBar().setTitle(R.string.all_medias);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tv = new TextView(getActivity());
        tv.setText(R.string.nomedia);
        tv.setGravity(android.view.Gravity.CENTER);
        tv.setVisibility(View.GONE);
        ((ViewGroup) getListView().getParent()).addView(tv);
        getListView().setEmptyView(tv);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads before registering so changes made while paused show up at once.
        updateList();
        MediaLibrary.getInstance(getActivity()).addHandler(handler);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering stops reloads while the fragment is paused.
        MediaLibrary.getInstance(getActivity()).removeHandler(handler);
    }

    /**
     * Plays the whole list, starting at the tapped item.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A copy is passed so later reloads of mediaItems leave the queued list unchanged.
        AudioServiceController.getInstance().playMediaList(new ArrayList<MediaItem>(mediaItems), position, false);
    }

    final void updateList() {
        // Clears, then refills both the snapshot and the adapter so positions stay in step; an
        // empty library leaves both empty and shows the empty view.
        mediaItems.clear();
        mediaItems.addAll(MediaLibrary.getInstance(getActivity()).getMediaItems());
        adapter.clear();
        for (MediaItem item : mediaItems)
            adapter.add(item);
        adapter.notifyDataSetChanged();
    }

    static class VideoListAdapter extends ArrayAdapter<MediaItem> {
        private final int thumbnailWidth;
        private final int thumbnailHeight;
        private final int cornerRadius;

        VideoListAdapter(Context context) {
            super(context, 0);
            thumbnailWidth = context.getResources().getDimensionPixelOffset(R.dimen.video_list_view_thumbnail_width);
            thumbnailHeight = context.getResources().getDimensionPixelOffset(R.dimen.video_list_view_thumbnail_height);
            // 5dp rounded to the nearest pixel, e.g. at density 1.5: 5 * 1.5 + 0.5 = 8.0, so 8px.
            cornerRadius = (int) (5.0f * context.getResources().getDisplayMetrics().density + 0.5f);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View rowView = convertView;

            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.local_file_list_item, parent, false);

                holder = new ViewHolder();
                holder.thumbnail = rowView.findViewById(R.id.list_file_thumbnail);
                holder.title = (TextView) rowView.findViewById(R.id.list_file_title);
                holder.length = (TextView) rowView.findViewById(R.id.ml_item_subtitle);
                // The shared row layout has size, progress and checkbox views this page doesn't
                // use; they are hidden once at inflation, so recycled rows keep them hidden.
                rowView.findViewById(R.id.list_file_size).setVisibility(View.GONE);
                rowView.findViewById(R.id.ml_item_progress).setVisibility(View.GONE);
                rowView.findViewById(R.id.list_item_checkbox).setVisibility(View.GONE);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            MediaItem item = getItem(position);
            holder.title.setText(item.getTitle());
            holder.length.setText(UiUtils.formatMillis(item.getLength()));

            // A missing thumbnail, or the 1x1 placeholder, shows the default drawable.
            Bitmap thumbnail = item.getThumbnail();
            if (thumbnail == null || thumbnail.getWidth() == 1 && thumbnail.getHeight() == 1) {
                // ResourceDrawables caches the decoded default bitmap across rows.
                thumbnail = ResourceDrawables.loadDrawable(rowView, R.drawable.thumbnail);
            }
            // Every thumbnail, real or default, is scaled to the fixed row size before rounding.
            thumbnail = BitmapScaler.resize(thumbnail, thumbnailWidth, thumbnailHeight);
            // A new rounded drawable is built on each bind, set as the thumbnail view's
            // background.
            holder.thumbnail.setBackgroundDrawable(new RoundedBitmapDrawable(thumbnail, cornerRadius, 0));

            return rowView;
        }

        static class ViewHolder {
            View thumbnail;
            TextView title;
            TextView length;
        }
    }
}
