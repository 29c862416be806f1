/*
 * Click handler for the add-server button that opens the manual SMB server dialog with empty
 * fields and in create mode, not edit mode.
 */
package com.jaltero.samba;

import android.view.View;

class AddServerClickListener implements View.OnClickListener {
    
    final SambaServerListFragment fragment;
    
    AddServerClickListener(SambaServerListFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.showSambaServerDialog(null, false);
    }

}
