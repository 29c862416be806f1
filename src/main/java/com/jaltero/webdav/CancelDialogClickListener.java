/*
 * Handles the server dialog's cancel button by cancelling the dialog kept in the fragment's shared
 * dialog field, not the one passed in.
 */
package com.jaltero.webdav;

import android.content.DialogInterface;

class CancelDialogClickListener implements DialogInterface.OnClickListener {
    final WebDavServerListFragment fragment;

    CancelDialogClickListener(final WebDavServerListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.dialog.cancel();
    }
}
