/*
 * Handles taps on the add-server button by opening the fragment's server dialog empty and in add
 * mode, not edit mode.
 */
package com.jaltero.webdav;

import android.view.View;

class AddServerClickListener implements View.OnClickListener {
    final WebDavServerListFragment fragment;

    AddServerClickListener(final WebDavServerListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.showServerDialog(null, false);
    }
}
