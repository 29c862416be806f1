/*
 * Editor action handler for the search box: any action, such as done or search on the keyboard,
 * hides the soft keyboard. It returns false, so the action is not marked consumed and the field's
 * default handling still runs.
 */
package com.jaltero.goodplayer.gui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class SearchEditorActionListener implements TextView.OnEditorActionListener {
    final SearchActivity activity;

    SearchEditorActionListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.searchText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        return false;
    }
}
