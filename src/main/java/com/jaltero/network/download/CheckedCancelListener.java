/*
 * Dialog button handler: on click it asks the fragment's download manager to delete the fragment's
 * selected task, passing along the checkbox's checked state, so selectedTask must be set before
 * the button is pressed.
 */
package com.jaltero.network.download;

import android.content.DialogInterface;
import android.widget.CheckBox;

class CheckedCancelListener implements DialogInterface.OnClickListener {
    final DownloadManagerFragment fragment;
    final CheckBox checkBox;

    CheckedCancelListener(DownloadManagerFragment fragment, CheckBox checkBox) {
        this.fragment = fragment;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.downloadManager.deleteTask(fragment.selectedTask.getDownloadId(), checkBox.isChecked());
    }
}
