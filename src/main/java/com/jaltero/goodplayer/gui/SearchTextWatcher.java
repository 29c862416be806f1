package com.jaltero.goodplayer.gui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Searches all media types as the user types; an emptied field shows the search history again.
 */
class SearchTextWatcher implements TextWatcher {
    final SearchActivity activity;

    SearchTextWatcher(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > 0)
            activity.search(s, -1);
        else
            activity.showSearchHistory();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
