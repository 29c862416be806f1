/*
 * Yes-button handler for the rename dialog. It builds the new path from the file's directory plus
 * the trimmed text typed and renames the file. It shows an error toast if renameTo returns false,
 * then runs the callback in either case.
 */
package com.jaltero.goodplayer.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.jaltero.goodplayer.ActionCallback2;
import com.jaltero.goodplayer.R;

import java.io.File;

final class RenameClickListener implements DialogInterface.OnClickListener {
    final String path;
    final File file;
    final EditText text;
    final Context context;
    final ActionCallback2 callback;

    RenameClickListener(String path, File file, EditText text, Context context, ActionCallback2 callback) {
        this.path = path;
        this.file = file;
        this.text = text;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Finds where the name starts in the path. For /sdcard/a.mp4 with name a.mp4 the index is
        // 8, so the substring keeps /sdcard/, and typing " b.mp4 " yields /sdcard/b.mp4.
        int index = path.lastIndexOf(file.getName());
        String newPath = file.getAbsolutePath().substring(0, index) + text.getText().toString().trim();
        if(!file.renameTo(new File(newPath))) {
            Toast.makeText(context, R.string.rename_file_error, Toast.LENGTH_SHORT).show();
        }

        if(callback != null)
            callback.run();
    }
}
