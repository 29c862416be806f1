/*
 * Handles a tap on the fragment's clear-all button by showing a confirmation dialog with a
 * delete-file checkbox. Yes hands that checkbox to a ClearAllConfirmListener, which clears the
 * downloads, and cancel only closes the dialog.
 */
package com.jaltero.network.download;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.jaltero.goodplayer.R;

class ClearAllClickListener implements View.OnClickListener{

    final DownloadManagerFragment fragment;

    ClearAllClickListener(DownloadManagerFragment downloadManagerFragment) {
        super();
        this.fragment = downloadManagerFragment;
    }

    @Override
    public void onClick(View v) {
        // A new checkbox is made on each tap, so each dialog starts unchecked.
        final CheckBox checkBox = new CheckBox(fragment.getActivity());
        checkBox.setText(R.string.delete_file);
        new AlertDialog.Builder(fragment.getActivity()).setTitle(R.string.validation).setMessage(
                R.string.clear_all_download).setIcon(android.R.drawable.ic_dialog_alert).setView(
                        checkBox).setPositiveButton(android.R.string.yes,
                        new ClearAllConfirmListener(this, checkBox)).setNegativeButton(
                                android.R.string.cancel, null).show();
    }
}
