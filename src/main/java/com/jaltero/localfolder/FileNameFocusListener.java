/*
 * Prepares the playlist-name field. When it gains focus, the cursor is placed before the last dot
 * and the soft keyboard is forced open. When it loses focus, the keyboard for the view's window is
 * hidden.
 */
package com.jaltero.localfolder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * When the file name field gets focus, place the cursor before the file extension and show the keyboard
 */
class FileNameFocusListener implements View.OnFocusChangeListener {
    final Context context;
    final LocalFileListFragment.FileActionModeCallback callback;

    FileNameFocusListener(LocalFileListFragment.FileActionModeCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            EditText et = (EditText) v;
            // An empty field gets neither a cursor move nor the keyboard.
            if (!TextUtils.isEmpty(et.getText())) {
                String text = et.getText().toString();
                // lastIndexOf picks the final dot, so "a.b.m3u" puts the cursor at index 3, just
                // before ".m3u". With no dot, the cursor stays where it was.
                int pos = text.lastIndexOf('.');
                if (pos >= 0) {
                    et.setSelection(pos);
                }
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(et, InputMethodManager.SHOW_FORCED);
            }

        } else {
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
