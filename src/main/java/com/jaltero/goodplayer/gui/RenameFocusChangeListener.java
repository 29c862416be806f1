/*
 * Focus handler for the rename text field. On gaining focus it puts the cursor just before the
 * last dot, so the name can be retyped while keeping the extension, and forces the soft keyboard
 * open. On losing focus it hides the keyboard for the field's window.
 */
package com.jaltero.goodplayer.gui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class RenameFocusChangeListener implements View.OnFocusChangeListener {
    final Context context;

    RenameFocusChangeListener(Context context) {
        this.context = context;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            EditText fileNameView = ((EditText) v);
            // An empty field gets neither the cursor move nor the keyboard.
            if (!TextUtils.isEmpty(fileNameView.getText())) {
                String fileName = fileNameView.getText().toString();
                // Get the position of the dot just before the extension
                int dotPosition = fileName.lastIndexOf('.');
                // A name with no dot leaves the cursor where it is; for movie.mkv the dot is at
                // index 5, so the cursor lands right after "movie".
                if(dotPosition >= 0) {
                    fileNameView.setSelection(dotPosition);
                }

                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(fileNameView, InputMethodManager.SHOW_FORCED);
            }
        }
        else {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
