/*
 * Runs when yes is pressed in the clear-all dialog and reads the checkbox at that moment. It then
 * asks the fragment's download manager to clear every task, and deletes the saved files too only
 * when the box is checked.
 */
package com.jaltero.network.download;

import android.content.DialogInterface;
import android.widget.CheckBox;

class ClearAllConfirmListener implements DialogInterface.OnClickListener{

    final ClearAllClickListener parentListener;
    final CheckBox deleteCheckBox;

    ClearAllConfirmListener(ClearAllClickListener parentListener, CheckBox deleteCheckBox) {
        super();
        this.parentListener = parentListener;
        this.deleteCheckBox = deleteCheckBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (deleteCheckBox.isChecked()) {
            parentListener.fragment.downloadManager.clearAllTasks(true);
        } else {
            parentListener.fragment.downloadManager.clearAllTasks(false);
        }
    }
}
