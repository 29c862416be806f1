/*
 * Keeps the media database's directory list in step with a checkbox. The File stored as the
 * button's tag is added when the box is checked and enabled, and removed otherwise.
 */
package com.jaltero.goodplayer.gui;

import android.widget.CompoundButton;

import com.jaltero.goodplayer.MediaDatabase;

import java.io.File;

class BrowserCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final BrowserAdapter adapter;

    BrowserCheckedChangeListener(BrowserAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MediaDatabase db = MediaDatabase.getInstance(buttonView.getContext());
        File file = (File) buttonView.getTag();
        if (file != null) {
            // A disabled button counts as unchecked, so its directory is removed even when
            // isChecked is true.
            if (buttonView.isEnabled() && isChecked)
                db.addDir(file.getPath());
            else
                db.removeDir(file.getPath());
        }
    }
}
