/*
 * Search screen over the media library, with two modes sharing one ListView. One mode lists past
 * queries from MediaDatabase; the other lists MediaItems whose titles contain every typed word.
 * Which adapter is current decides how clicks and menus behave, and both lists sit under one
 * header row, so adapter positions are list positions minus one. Tapping a history entry copies it
 * into the search box. Tapping a result saves the query to history and hands the whole result list
 * to AudioServiceController, to play from that item.
 */
package com.jaltero.goodplayer.gui;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.goodplayer.MediaItem;
import com.jaltero.goodplayer.MediaLibrary;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.UiUtils;
import com.jaltero.goodplayerpro.AudioServiceController;

import java.util.ArrayList;
import java.util.Locale;

public class SearchActivity extends SherlockListActivity {

    public static final String TAG = "SearchActivity";

    private SearchHistoryAdapter historyAdapter;
    private SearchResultAdapter resultAdapter;

    /**
     * Package-private so SearchEditorActionListener can read its window token.
     */
    EditText searchText;        
    /**
     * Created by the first setHeaderText call and reused for every later header text.
     */
    private LinearLayout headerView;

    private final TextWatcher textWatcher = new SearchTextWatcher(this);

    private final TextView.OnEditorActionListener editorActionListener = new SearchEditorActionListener(this);

    /**
     * Reloads up to 20 history queries from the database into historyAdapter and makes it the
     * list's adapter.
     */
    final void showSearchHistory() {
        setHeaderText(getString(R.string.search_history));

        MediaDatabase db = MediaDatabase.getInstance(this);
        // Cleared first so a reload does not append copies of entries already shown.
        historyAdapter.clear();
        for (String query : db.getSearchHistory(20))
            historyAdapter.add(query);
        historyAdapter.notifyDataSetChanged();

        setListAdapter(historyAdapter);
    }

    /**
     * filter is a media type to keep, or -1 for all types. Every call rescans all library items,
     * then sorts the matches by title and shows their count in the header.
     */
    void search(CharSequence text, int filter) {
        resultAdapter.clear();

        // Split terms
        String[] terms = text.toString().split("\\s+");

        // Search
        int count = 0;

        ArrayList<MediaItem> medias = MediaLibrary.getInstance(this).getMediaItems();
        for (int i = 0; i < medias.size(); i ++) {
            MediaItem media = medias.get(i);

            // With filter -1 every type passes this check.
            if (filter != -1 && filter != media.getType())
                continue;

            // Every term must occur in the lowercased title, in any order: "live rock" matches
            // "Rock Live Show" but not "Live Show". An empty query splits to one empty term, which
            // every title contains, so all items of the filtered type match.
            boolean found = true;
            String itemTitle = media.getTitle().toLowerCase(Locale.getDefault());

            // The loop stops at the first missing term because found is part of its condition.
            for (int j = 0; found && j < terms.length; j ++)
                found = itemTitle.contains(terms[j].toLowerCase(Locale.getDefault()));

            if (found) {
                resultAdapter.add(media);
                count++;
            }
        }

        resultAdapter.sortResults();

        // getQuantityString picks the plural form by count, and the second count fills the number
        // into it.
        setHeaderText(getResources().getQuantityString(R.plurals.search_found_results_quantity, count, count));
        setListAdapter(resultAdapter);
    }

    /**
     * Both showSearchHistory and search call this before setListAdapter; before API 19, ListView
     * accepts a header only if it is added before the first adapter is set.
     */
    private void setHeaderText(String text) {
        ListView listView = getListView();
        if (headerView == null) {
            headerView = (LinearLayout) getLayoutInflater().inflate(R.layout.list_header, listView, false);
            // The header is added once, as a non-selectable row that stays at position 0 across
            // adapter switches.
            listView.addHeaderView(headerView, null, false);
        }

        TextView textView = (TextView) headerView.findViewById(R.id.text);
        textView.setText(text);
    }

    /**
     * Handles the delete and clear-history items for the row at a list position. It returns true
     * for any item, so the caller always treats the click as consumed.
     */
    protected boolean handleSearchMenuItem(MenuItem item, int position) {
        MediaDatabase db = MediaDatabase.getInstance(this);
        ListAdapter adapter = getListAdapter();
        // The header row is counted in position, so one is subtracted. Menus are built only while
        // history is shown (see onCreateContextMenu and onContextPopupMenu), so the item is a
        // query string.
        String value = (String) adapter.getItem(position - 1);

        switch (item.getItemId()) {
            case R.id.search_delete:
                db.deleteSearchHistoryItem(value);
                // Removes the row in place instead of reloading from the database.
                historyAdapter.remove(value);
                historyAdapter.notifyDataSetChanged();
                break;
            case R.id.search_clear_history:
                db.clearSearchHistory();
                // The now empty history is reloaded only if it is the list on screen.
                if (historyAdapter == adapter)
                    showSearchHistory();
                break;
        }
        return true;
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        // Items without adapter context info, such as those from the popup menu, fall through to
        // the default handling.
        if (info != null && handleSearchMenuItem(item, info.position))
            return true;
        else
            return super.onContextItemSelected(item);
    }

    /**
     * Offers the search menu for a row, but not while results are shown. From Honeycomb on it
     * shows a PopupMenu anchored to the row; earlier versions lack PopupMenu, so a long click
     * opens the context menu instead.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onContextPopupMenu(View anchor, int position) {
        if (UiUtils.isHoneycombOrLater()) {
            if (getListAdapter() == resultAdapter) {
                return;
            }
            PopupMenu popupMenu = new PopupMenu(this, anchor);
            popupMenu.getMenuInflater().inflate(R.menu.search, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenuItemClickListener(this, position));
            popupMenu.show();
        } else {
            anchor.performLongClick();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);                   
        // Theme value "0" selects the white theme and any other value the black one. setTheme runs
        // before super.onCreate and setContentView so that it takes effect.
        String theme = pref.getString("app_theme", "0");

        // Customize theme
        if(theme.equals("0")){
            setTheme(R.style.Theme_GoodPlayerWhite);
        }
        else{
            setTheme(R.style.Theme_GoodPlayerBlack);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        historyAdapter = new SearchHistoryAdapter(this);
        resultAdapter = new SearchResultAdapter(this);

        searchText = (EditText) findViewById(R.id.search_text);
        searchText.setOnEditorActionListener(editorActionListener);
        searchText.addTextChangedListener(textWatcher);

        Intent intent = getIntent();
        // When started by a system search, the query fills the box with the cursor at its end.
        // Otherwise the keyboard is raised and the history is listed.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            searchText.setText(query);
            searchText.setSelection(query.length());
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchText, InputMethodManager.SHOW_FORCED);
            showSearchHistory();
        }
        searchText.requestFocus();

        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());

        // A SearchKey extra runs an all-type search at once and records the key in history.
        // selectAll makes the next typing replace the key.
        if(getIntent().getStringExtra("SearchKey") != null){
            search(getIntent().getStringExtra("SearchKey"), -1);
            searchText.setText(getIntent().getStringExtra("SearchKey"));
            searchText.selectAll();
            MediaDatabase.getInstance(this).addSearchHistoryItem(searchText.getText().toString());
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Result rows get no context menu; only history rows can be deleted.
        if (getListAdapter() == resultAdapter) {
            return;
        }

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search, menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        historyAdapter.clear();
        resultAdapter.clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware search key refocuses the box, puts the cursor at the end, forces the
        // keyboard and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            searchText.requestFocus();
            searchText.setSelection(searchText.getText().length());
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchText, InputMethodManager.SHOW_FORCED);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // In history mode the clicked row's text is read straight from its text1 view.
        if (getListAdapter() == historyAdapter) {
            // history item click
            String query = ((TextView) v.findViewById(android.R.id.text1)).getText().toString();
            searchText.setText(query);
            searchText.setSelection(query.length());
            searchText.requestFocus();
        } else if (getListAdapter() == resultAdapter) {
            // search result item click
            MediaDatabase db = MediaDatabase.getInstance(this);
            db.addSearchHistoryItem(searchText.getText().toString());

            ArrayList<MediaItem> mlist = new ArrayList<MediaItem>();

            // Copies every result in sorted order so playback can go on through the rest. position
            // - 1 skips the header: tapping the first result (list position 1) starts at index 0.
            for(int i = 0; i < getListAdapter().getCount(); i++){
                mlist.add((MediaItem)getListAdapter().getItem(i));
            }

            AudioServiceController.getInstance().playMediaList(mlist, position - 1, false);
            super.onListItemClick(l, v, position, id);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AudioServiceController.getInstance().unbind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The audio service is bound only while in the foreground: bound here and unbound in
        // onPause.
        AudioServiceController.getInstance().bind(this);
    }
}
