/*
 * List adapter for matching media items that shows each title in a one-line row and recycles rows
 * with a view holder. It is also its own Comparator, so sortResults orders items alphabetically by
 * title regardless of case, for example "alpha" before "Beta".
 */
package com.jaltero.goodplayer.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jaltero.goodplayer.MediaItem;
import com.jaltero.goodplayer.UiUtils;

import java.util.Comparator;

/**
 * Implements the raw Comparator, so compare casts both arguments and may only be given MediaItems.
 */
public class SearchResultAdapter extends ArrayAdapter<MediaItem> implements Comparator {

    public SearchResultAdapter(Context context) {
        super(context, 0);
    }

    public int compareByTitle(MediaItem object1, MediaItem object2) {
        return object1.getTitle().compareToIgnoreCase(object2.getTitle());
    }

    public void sortResults() {
        // ArrayAdapter.sort sorts in place and, with the default notify-on-change, refreshes
        // attached lists.
        super.sort(this);
    }

    @Override
    public int compare(Object object1, Object object2) {
        return compareByTitle((MediaItem)object1, (MediaItem)object2);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ResultViewHolder holder;
        View v = convertView;
        
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(android.R.layout.simple_list_item_1, parent, false);
            
            holder = new ResultViewHolder();            
            holder.textView = (TextView) v.findViewById(android.R.id.text1);
            v.setTag(holder);
        } else {
            holder = (ResultViewHolder) v.getTag();
        }

        MediaItem mediaItem = getItem(position);        
        UiUtils.setItemBackground(holder.textView, position);
        holder.textView.setText(mediaItem.getTitle());
        
        return v;
    }
    
    static class ResultViewHolder {
        TextView textView;
    }
}
