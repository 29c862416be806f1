/*
 * Dialog button listener that cancels the dialog held by the owning server list fragment, whatever
 * button id arrives.
 */
package com.jaltero.samba;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final SambaServerListFragment fragment;

    CancelClickListener(SambaServerListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        fragment.dialog.cancel();
    }
}
