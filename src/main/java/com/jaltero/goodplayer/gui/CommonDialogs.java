/*
 * Static factories for the app's alert dialogs: a plain confirmation, a file delete confirmation,
 * a file rename prompt and a menu of extra player controls. Each yes button is wired to a small
 * listener class that does the work and then runs the caller's ActionCallback2. Cancel buttons get
 * a null listener, so they just close the dialog. The three factories that return a dialog leave
 * showing it to the caller, while showMoreControlsDialog shows its own.
 */
package com.jaltero.goodplayer.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.jaltero.goodplayer.ActionCallback2;
import com.jaltero.goodplayer.R;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class CommonDialogs {
    /**
     * Has a title and icon but no message; the callback runs only when the user taps yes.
     */
    public static AlertDialog createValidationDialog(Context context, ActionCallback2 callback) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.validation)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new ConfirmClickListener(callback))
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        return dialog;
    }

    public static AlertDialog createDeleteDialog(Context context, String path, ActionCallback2 callback) {
        File fileTemp = null;

        if(path.contains("://")){
            URI uri = null;
            try {
                // The File(URI) constructor accepts only hierarchical file: URIs and throws for
                // other schemes. On a syntax error uri stays null and the lenient parse below is
                // used.
                uri = new URI(path);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            // A location that is no well-formed URI (a space, say) is read leniently.
            fileTemp = uri != null ? new File(uri) : new File(Uri.parse(path).getPath());
        }

        else{
            fileTemp = new File(path);
        }

        final File file = fileTemp;

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.validation)
                .setMessage(context.getResources().getString(R.string.confirm_delete, file.getName()))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DeleteFileClickListener(file, callback))
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        return dialog;
    }

    /**
     * Inflates the extra controls layout in a menu-styled dialog that closes on an outside touch.
     * Its add-subtitle button launches a file picker through PickSubtitleClickListener, which also
     * dismisses this dialog.
     */
    public static void showMoreControlsDialog(Context context) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.video_player_more_control, null);
        AlertDialog moreDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_VLC_AlertMenu))
                .setView(dialogView)
                .create();
        moreDialog.setCanceledOnTouchOutside(true);
        dialogView.findViewById(R.id.add_subtitle_file).setOnClickListener(new PickSubtitleClickListener(context, moreDialog));
        moreDialog.show();

        // Specify the dialog width
        float dpUnit = context.getResources().getDisplayMetrics().density;
        WindowManager.LayoutParams contentParams = moreDialog.getWindow().getAttributes();
        // Converts 300dp to whole pixels by adding 0.5 before truncating: at density 2.0 this
        // gives 600.5, stored as 600; at 1.5 it gives 450.5, stored as 450.
        contentParams.width = (int) ((300.0f * dpUnit) + 0.5f);
        moreDialog.getWindow().setAttributes(contentParams);
    }

    /**
     * Shows a text field prefilled with the file's current name; the rename itself happens in
     * RenameClickListener when yes is tapped.
     */
    public static AlertDialog createRenameDialog(final Context context, String path, ActionCallback2 callback) {
        final File file = new File(path);

        // The same absolute path is also what RenameClickListener cuts at the file name to keep
        // the directory part.
        final String basePath = file.getAbsolutePath();
        final EditText fileNameView = new EditText(context);
        fileNameView.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        fileNameView.setText(file.getName());
        // When the field gains focus this puts the cursor before the extension and raises the
        // keyboard.
        fileNameView.setOnFocusChangeListener(new RenameFocusChangeListener(context));

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.rename)
                .setView(fileNameView)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.yes, new RenameClickListener(basePath, file, fileNameView, context, callback))
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        return dialog;
    }

}
