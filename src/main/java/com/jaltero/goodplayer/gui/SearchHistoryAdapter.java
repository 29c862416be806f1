/*
 * List adapter for past search queries that shows each string in the platform's simple one-line
 * row. Rows are recycled through convertView, with a holder stored in the view tag, so
 * findViewById runs only when a row is first inflated.
 */
package com.jaltero.goodplayer.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jaltero.goodplayer.UiUtils;

public class SearchHistoryAdapter extends ArrayAdapter<String> {
    
    public SearchHistoryAdapter(Context context) {
        // Resource id 0 because getView inflates its own layout.
        super(context, 0);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HistoryViewHolder holder;
        View v = convertView;
        
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(android.R.layout.simple_list_item_1, parent, false);
            
            holder = new HistoryViewHolder();            
            holder.textView = (TextView) v.findViewById(android.R.id.text1);
            v.setTag(holder);
        } else {
            holder = (HistoryViewHolder) v.getTag();
        }

        String item = getItem(position);
        // The position-based background is set on every bind, recycled rows included.
        UiUtils.setItemBackground(holder.textView, position);
        holder.textView.setText(item);
        
        return v;
    }
    
    static class HistoryViewHolder {
        TextView textView;
    }
}
