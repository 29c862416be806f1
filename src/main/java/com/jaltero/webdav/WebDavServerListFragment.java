/*
 * Lists the WebDAV servers saved in MediaDatabase and lets the user add, edit, delete or open
 * them. onCreate builds the adapter, onViewCreated attaches it and registers the context menu, and
 * onStart fills it through refreshListView, which therefore must not run before onCreate. The add
 * button and the context menu's edit item open showServerDialog, whose OK listener saves and calls
 * refreshListView back. A plain tap hands the chosen WebDavConfig to the hosting activity, which
 * onAttach requires to implement WebDavServerListListener.
 */
package com.jaltero.webdav;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.interfaces.IRefreshListView;
import com.jaltero.network.WebDavConfig;
import com.jaltero.util.Logger;

import java.util.ArrayList;

public class WebDavServerListFragment extends SherlockListFragment implements IRefreshListView {
    private static String TAG = "WebDavServerListFragment";
	private WebDavServerListListener listener = null;
	private Button addServerButton = null;
	
	/**
	 * Mirrors the adapter's contents; refreshListView clears and refills both together.
	 */
	private ArrayList<WebDavConfig> serverList = new ArrayList<WebDavConfig>();

    /**
     * With simple_list_item_1, the ArrayAdapter shows each WebDavConfig by its toString text.
     */
    private ArrayAdapter<WebDavConfig> serverAdapter = null;

    /**
     * Package-visible so CancelDialogClickListener can cancel it; each showServerDialog call
     * replaces it.
     */
    Dialog dialog = null;
    public static WebDavServerListFragment newInstance() {
        return new WebDavServerListFragment();
    }

    /**
     * A null server opens an empty add dialog; a given server prefills the fields, and with
     * editExisting true saving replaces that record.
     */
    void showServerDialog(final WebDavConfig server, final boolean editExisting)
    {
        final View addServerLayout = LayoutInflater.from(getActivity()).inflate(R.layout.add_server_information, null);

        // initiate the dialog box components
        final EditText addressEditText = (EditText)addServerLayout.findViewById(R.id.server_address_input);
        final EditText userNameEditText = (EditText)addServerLayout.findViewById(R.id.user_name_input);
        final EditText passwordEditText = (EditText)addServerLayout.findViewById(R.id.password_input);
        // This fourth field supplies the remote path that SaveServerClickListener stores.
        final EditText remotePathEditText = (EditText)addServerLayout.findViewById(R.id.server_alias_input);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setView(addServerLayout)
                    .setPositiveButton(android.R.string.ok, new SaveServerClickListener(this, addressEditText, userNameEditText, passwordEditText, remotePathEditText,
                            editExisting, server))
                    .setNegativeButton(android.R.string.cancel, new CancelDialogClickListener(this));

        // Stored before showing so the cancel listener reaches this dialog.
        dialog = alertBuilder.create();
        // set default values to the editing for editor
        if (server != null) {
            addressEditText.setText(server.getServerUrl());
            userNameEditText.setText(server.getUsername());
            passwordEditText.setText(server.getPassword());
            remotePathEditText.setText(server.getRemotePath());
        } else {
            addressEditText.setText("");
            userNameEditText.setText("");
            passwordEditText.setText("");
        }

        dialog.show();
    }

    /**
     * Returns true for every item id, unknown ones included, so onContextItemSelected treats any
     * menu item as handled.
     */
    protected boolean handleMenuItem(MenuItem item, int position)
    {
        WebDavConfig selectedItem = (WebDavConfig) getListAdapter().getItem(position);
        
        switch(item.getItemId())
        {
            case R.id.edit_server_info:
                showServerDialog(selectedItem, true);
                break;
            case R.id.delete_server_info:
                // Deletes at once without a confirmation, then reloads the list.
                MediaDatabase.getInstance(getActivity()).deleteServer(selectedItem);
                refreshListView();
                break;
            default:
                break;
        }

        return true;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug(TAG, "onActivityCreated");

    }

    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The cast fails at attach time instead of at the first tap on a server.
			listener = (WebDavServerListListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnWebDavServerListItemClickedListener");
		}

	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo(); 
        
        
        // Without adapter menu info no position is known, so the item goes to the superclass.
        if(info != null && handleMenuItem(item, info.position))
        {
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");
        // Built in onCreate, after onAttach, so getActivity is set and the adapter exists before
        // onViewCreated and onStart use it.
        serverAdapter = new ArrayAdapter<WebDavConfig>(getActivity(),android.R.layout.simple_list_item_1);
    }
    
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();  
        inflater.inflate(R.menu.server_info_edit, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

    	getSherlockActivity().getSupportActionBar().setTitle(R.string.webdav_client);
    	
        View view = inflater.inflate(R.layout.network_server_list, container, false);
    	
        addServerButton = (Button) view.findViewById(R.id.add_shared_server);
        addServerButton.setOnClickListener(new AddServerClickListener(this));

        return view;
    }
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes serverAdapter, which onViewCreated set as the list adapter.
		WebDavConfig item = serverAdapter.getItem(position);
		listener.onWebDavServerListItemClicked(item);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Logger.debug(TAG, "onStart");
		// Reloading on every start picks up servers saved or deleted while the fragment was
		// hidden.
		refreshListView();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setListAdapter(serverAdapter);
		// A long press opens the menu inflated from server_info_edit in onCreateContextMenu.
		registerForContextMenu(getListView());
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void refreshListView()
	{
        // Both are cleared first so a refill never duplicates entries.
        serverList.clear();
		serverAdapter.clear();
        // ArrayAdapter.addAll exists only from Honeycomb on; older releases add the servers one by
        // one.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            serverList.addAll(MediaDatabase.getInstance(getActivity()).getServers());
            serverAdapter.addAll(serverList);
        }
        else
        {
            for(WebDavConfig thisItem : MediaDatabase.getInstance(getActivity()).getServers())
            {
                serverList.add(thisItem);
                serverAdapter.add(thisItem);
            }
        }
	}
	
	/**
	 * Implemented by the hosting activity, which receives the server tapped in the list.
	 */
	public interface WebDavServerListListener {
        public void onWebDavServerListItemClicked(WebDavConfig server);
    }
}
