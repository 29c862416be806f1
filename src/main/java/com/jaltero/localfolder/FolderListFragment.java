/*
 * Lists the media folders known to the media database and opens a LocalFileListFragment for a
 * tapped folder. onStart rebuilds the adapter from the database each time. sortBy changes sortKey
 * and sortOrder, which FolderListComparator reads, and then re-sorts that adapter in place. An
 * empty list shows a centred "no media" text.
 */
package com.jaltero.localfolder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.interfaces.IRefreshListView;
import com.jaltero.goodplayer.interfaces.ISortable;

import java.io.File;
import java.util.List;

public class FolderListFragment extends SherlockListFragment implements IRefreshListView, ISortable {
    /**
     * Null until refreshListView first runs from onStart, so sortBy needs onStart to have
     * happened.
     */
    private ArrayAdapter<File> adapter = null;

    /**
     * 1 for ascending and -1 for descending. FolderListComparator multiplies each result by it.
     */
    int sortOrder = 1;
    /**
     * 0 sorts by path and 1 by length. This field is package visible so that FolderListComparator
     * can read it.
     */
    int sortKey = 0;

    public FolderListFragment() {
        super();
    }

    public static Fragment newInstance() {
        Fragment fragment = new FolderListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("VLC/FolderListFragment", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getSherlockActivity().getSupportActionBar().setTitle(R.string.media_folders);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // The folder's absolute path becomes the new fragment's directory argument. The back stack
        // entry lets Back return to this list.
        transaction.replace(R.id.fragment_placeholder, LocalFileListFragment.newInstance(((File) this.getListAdapter().getItem(position)).getAbsolutePath()));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshListView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tv = new TextView(this.getActivity());
        tv.setText(R.string.nomedia);
        tv.setTextAppearance(this.getActivity(), android.R.style.TextAppearance_Large);
        // The text stays hidden until setEmptyView shows it for an empty adapter.
        tv.setGravity(Gravity.CENTER);
        tv.setVisibility(View.GONE);
        ((ViewGroup) this.getListView().getParent()).addView(tv);
        // The list shows this view whenever its adapter has no rows.
        this.getListView().setEmptyView(tv);
    }

    @Override
    public void refreshListView() {
        // Each refresh takes the database's folders in the database's own order. The current
        // sortKey is applied again only when sortBy is called.
        List<File> mediaFiles = MediaDatabase.getInstance(getActivity()).getMediaFolders();

        adapter = new LocalFileListAdaper(getActivity(), mediaFiles);
        setListAdapter(adapter);
    }

    @Override
    public void sortBy(int sortKey) {
        // Picking the current key again flips the order; another key switches to it ascending. For
        // example, from the default, sortBy(0) gives order -1 and sortBy(1) then gives key 1 with
        // order 1. An unknown key resets to path ascending.
        switch (sortKey) {
        case 0: {
            if (this.sortKey == 0) {
                this.sortOrder = this.sortOrder * (-1);
            } else {
                this.sortKey = 0;
                this.sortOrder = 1;
            }
        }
            break;
        case 1: {
            if (this.sortKey == 1) {
                this.sortOrder = this.sortOrder * (-1);
            } else {
                this.sortKey = 1;
                this.sortOrder = 1;
            }
        }
            break;
        default: {
            this.sortKey = 0;
            this.sortOrder = 1;
        }
            break;
        }
        adapter.sort(new FolderListComparator(FolderListFragment.this));
    }
}
