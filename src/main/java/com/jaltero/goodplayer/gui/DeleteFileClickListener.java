/*
 * Yes-button handler for the delete dialog: it deletes the file and then runs the callback if one
 * was given.
 */
package com.jaltero.goodplayer.gui;

import android.content.DialogInterface;

import com.jaltero.goodplayer.ActionCallback2;

import java.io.File;

final class DeleteFileClickListener implements DialogInterface.OnClickListener {
    final File file;
    final ActionCallback2 callback;

    DeleteFileClickListener(File file, ActionCallback2 callback) {
        this.file = file;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The callback below runs after this call whatever File.delete returns.
        file.delete();

        if(callback != null)
            callback.run();
    }
}
