package com.jaltero.goodplayer.gui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltero.goodplayer.MediaDatabase;

import java.io.File;
import java.util.Comparator;
import java.util.List;

/**
 * Lists directories with a checkbox that marks each one as a media folder. A directory inside a
 * media folder is shown checked and disabled, because the folder above it already covers it.
 */
public class BrowserAdapter extends ArrayAdapter<File> implements Comparator<File> {

    public BrowserAdapter(Context context) {
        super(context, 0);
    }

    public void addFile(File file) {
        add(file);
    }

    /**
     * Sorts by name, ignoring case.
     */
    public void sortFiles() {
        sort(this);
    }

    @Override
    public int compare(File file1, File file2) {
        return file1.getName().compareToIgnoreCase(file2.getName());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;

        // The row is built in code: the directory name, then its checkbox.
        if (v == null) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            int padding = (int) (8 * getContext().getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);

            holder = new ViewHolder();
            holder.text = new TextView(getContext());
            holder.text.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
            row.addView(holder.text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            holder.checkBox = new CheckBox(getContext());
            // Not focusable, so a tap on the row still opens the directory.
            holder.checkBox.setFocusable(false);
            row.addView(holder.checkBox);
            row.setTag(holder);
            v = row;
        } else {
            holder = (ViewHolder) v.getTag();
        }

        File file = getItem(position);
        holder.text.setText(file.getName().length() > 0 ? file.getName() : file.getPath());

        List<File> mediaFolders = MediaDatabase.getInstance(getContext()).getMediaFolders();
        boolean covered = false;
        for (File parentDir = file.getParentFile(); parentDir != null; parentDir = parentDir.getParentFile()) {
            if (mediaFolders.contains(parentDir))
                covered = true;
        }

        // The listener is detached while the state is set, so binding a row stores nothing.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setTag(file);
        holder.checkBox.setEnabled(!covered);
        holder.checkBox.setChecked(covered || mediaFolders.contains(file));
        holder.checkBox.setOnCheckedChangeListener(new BrowserCheckedChangeListener(this));

        return v;
    }

    static class ViewHolder {
        TextView text;
        CheckBox checkBox;
    }
}
