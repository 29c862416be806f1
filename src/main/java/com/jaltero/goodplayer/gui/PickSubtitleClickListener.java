/*
 * Opens a file picker for a subtitle file from the extra controls dialog and then dismisses that
 * dialog. It prefers an activity that handles the PICK_FILE action, starting it at external
 * storage with request code 10. Failing that, it falls back to the system GET_CONTENT chooser with
 * request code 20. The context must be an Activity, since both paths cast it to start the picker
 * for a result.
 */
package com.jaltero.goodplayer.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.jaltero.goodplayer.R;
import com.jaltero.util.Logger;

import java.io.File;

final class PickSubtitleClickListener implements View.OnClickListener {
    final Context context;
    final AlertDialog dialog;

    PickSubtitleClickListener(Context context, AlertDialog dialog) {
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent("org.openintents.action.PICK_FILE");
        intent.setData(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath())));
        intent.putExtra("org.openintents.extra.TITLE", context.getString(R.string.subtitle_select));
        intent.putExtra("org.openintents.extra.BUTTON_TEXT", context.getString(R.string.open));
        // PICK_FILE is started only when some activity resolves it; otherwise
        // startActivityForResult would throw ActivityNotFoundException.
        if(context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            ((Activity) context).startActivityForResult(intent, 10);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Any MIME type is offered, but CATEGORY_OPENABLE limits the chooser to content that
            // can be opened as a stream.
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                ((Activity) context).startActivityForResult(intent, 20);
            } catch (ActivityNotFoundException ex) {
                Logger.info("CommonDialogs", "No file picker found on system");
                Toast.makeText(context, R.string.no_file_picker_found, Toast.LENGTH_SHORT).show();
            }
        }

        // The dialog is dismissed in every branch, including when no picker was found.
        dialog.dismiss();
    }
}
