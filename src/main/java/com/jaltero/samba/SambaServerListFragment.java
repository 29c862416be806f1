package com.jaltero.samba;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.interfaces.IRefreshListView;
import com.jaltero.goodplayerpro.GoodPlayerApplication;
import com.jaltero.network.NetBiosNameQuery;
import com.jaltero.servers.ServerEntry;
import com.jaltero.servers.ServerType;
import com.jaltero.util.Logger;
import com.jaltero.util.StorageUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class SambaServerListFragment extends SherlockListFragment
        implements IRefreshListView {

    private static String TAG = "SambaServerListFragment";
    
    private ServerListAdapter adapter;
    private Button addServerButton = null;
    /**
     * Holds whichever dialog was created most recently by either dialog method; each new dialog
     * replaces the reference.
     */
    Dialog dialog = null;
    /**
     * Rebuilt from the database by reloadServers on every refresh; its entries come after
     * savedServers in adapter positions.
     */
    private ArrayList<SambaServerInfo> serverInfos = new ArrayList<SambaServerInfo>();
    /**
     * Package-private so ServerListUpdater can add and remove entries on the UI thread. Entries
     * are kept across refreshes and occupy adapter positions 0 to size-1.
     */
    ArrayList<ServerEntry> savedServers = new ArrayList<ServerEntry>();
    private Thread discoveryThread;
    /**
     * Volatile because onPause writes it on the UI thread while the scan loop in scanLocalNetwork
     * reads it on the discovery thread.
     */
    private volatile boolean discoveryCancelled = false;
    /**
     * Null until startDiscovery succeeds and again after stopDiscovery.
     * BonjourListener.serviceAdded checks it before requesting service info, and browseServices
     * registers nothing while it is null.
     */
    javax.jmdns.JmDNS serviceDiscoverer = null;
    private javax.jmdns.ServiceListener serviceListener = null;
    /**
     * Used both to register SMB browsing and to unregister the listener in stopDiscovery, so the
     * two must stay the same.
     */
    private String serviceType = "_smb._tcp.local.";
    WifiManager.MulticastLock multicastLock;
    /**
     * Records every channel a scan opens, so the finally block can close the channels that were
     * never selected; it is cleared at the end of each scan.
     */
    private ArrayList<SocketChannel> probedChannels = new ArrayList<SocketChannel>();
    /**
     * Non-null only while a scan is running, and it is closed and reset in the finally block of
     * scanLocalNetwork.
     */
    private Selector selector = null;
    /**
     * Milliseconds. A select that sees no ready channel within this time closes all pending
     * channels; the following select then drops their cancelled keys, which ends the loop.
     */
    private int selectTimeout = 3000;
    
    /**
     * Presents the two lists as one sequence with savedServers first. For example, with 2
     * discovered and 3 manual servers, getCount is 5 and position 3 maps to serverInfos.get(1).
     */
    public class ServerListAdapter extends BaseAdapter {
        

        @Override
        public int getCount() {
            return savedServers.size() + serverInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return position < savedServers.size() ?
                    savedServers.get(position) :
                        serverInfos.get(position - savedServers.size());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is. A new row is inflated from simple_list_item_1, whose
            // root is a TextView, so the cast below holds for rows created here.
            View rtn = convertView;
            
            if (rtn == null) {
                LayoutInflater li = (LayoutInflater)getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                rtn = li.inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            
            TextView tv = (TextView)rtn;
            tv.setText(getItem(position).toString());
            
            return rtn;
        }
        
    }
    
    public static SambaServerListFragment newInstance() {
        return new SambaServerListFragment();
    }
    
    private void connectSavedServer(int position) {
        // The database lookup finds stored credentials for the discovered entry. With none stored,
        // the user is prompted with the credentials dialog. Otherwise the share opens with the
        // stored user, and the stored password is passed only when a user name is stored; if not,
        // both are empty strings.
        ServerEntry server = (ServerEntry) getListAdapter().getItem(position);
        
        ServerEntry host = MediaDatabase.getInstance(getActivity()).findServer(server);
        if (host == null) {
            showBonjourServerDialog(server, false);
        } else {
            openShare(server.getAddress(),
                    host.getUserName() != null ? host.getUserName() : "",
                    host.getUserName() != null ? host.getPassword() : "");
        }
        
    }

    /**
     * Registers a Bonjour listener for the service type of the given server type.
     */
    private void browseServices(ServerType type,
            javax.jmdns.ServiceListener listener) {
        
        // This default applies to every type except SAMBA_SERVER, which is the only type mapped to
        // serviceType here.
        String servType = "_home-sharing._tcp.local.";
        
        switch (type) {
        case SAMBA_SERVER:
            servType = serviceType;
            break;
        default:
            break;
        }

        if (serviceDiscoverer != null) {
            // A new BonjourListener is created for each call and bound to this fragment and the
            // given type.
            serviceDiscoverer.addServiceListener(servType,
                    new BonjourListener(this, type));
        }

    }
    
    /**
     * The connect button hands the typed user and password fields and the entry to
     * EditServerClickListener, and the guest button hands the entry to ShowBrowserClickListener.
     */
    private void showBonjourServerDialog(ServerEntry server, boolean isEmptyAuthSupported) {
        View dialogView = LayoutInflater.from(getActivity()).
                inflate(R.layout.add_auto_smb_server_info, null);
        final EditText user = (EditText)dialogView.findViewById(R.id.auto_smb_user_name_input);
        final EditText password = (EditText) dialogView.findViewById(R.id.auto_smb_password_input);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView).setPositiveButton(R.string.smb_bonjour_connect,
                new EditServerClickListener(this, user, server, password))
            .setNegativeButton(R.string.smb_bonjour_as_guest, new ShowBrowserClickListener(this, server));
        dialog = builder.create();

        // Editing from the context menu passes true, so any stored credentials are pre-filled. The
        // click path passes false and gets empty fields.
        if (isEmptyAuthSupported) {
            ServerEntry host = MediaDatabase.getInstance(getActivity()).findServer(server);
            if (host != null) {
                user.setText(host.getUserName());
                password.setText(host.getPassword());
            }
        } else {
            user.setText("");
            password.setText("");
        }

        dialog.show();
    }
    
    // adds or removes a found server in the list on the UI thread
    void updateServerOnUiThread(ServerEntry server, boolean add,
            boolean fromBonjour) {
        // Bonjour callbacks and the port scan call this from background threads that can outlive
        // the fragment's attachment. A null activity means the update is dropped.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new ServerListUpdater(this, server, add, fromBonjour));
        }
    }
    
    /**
     * The add button passes null and false, which gives a blank form. A context-menu edit passes
     * the existing entry and true so that SaveServerClickListener can tell an edit from a new
     * server.
     */
    void showSambaServerDialog(SambaServerInfo server, boolean isEditing) {
        View dialogView = LayoutInflater.from(getActivity()).
                inflate(R.layout.add_samba_server_info, null);
        final EditText address = (EditText) dialogView.findViewById(R.id.samba_server_address_input);
        final EditText alias = (EditText) dialogView.findViewById(R.id.samba_server_alias_input);
        final EditText user = (EditText)dialogView.findViewById(R.id.samba_user_name_input);
        final EditText password = (EditText) dialogView.findViewById(R.id.samba_password_input);
        final EditText workgroup =
                (EditText) dialogView.findViewById(R.id.samba_workgroup_input);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView)
            .setPositiveButton(android.R.string.ok,
                    new SaveServerClickListener(this, address, alias, user,
                            password, workgroup,
                            isEditing, server))
            .setNegativeButton(android.R.string.cancel,
                    new CancelClickListener(this));
        dialog = builder.create();

        // The fields are cleared explicitly on the create path so the dialog always starts empty.
        if (server != null) {
            address.setText(server.getAddress());
            alias.setText(server.getAlias());
            user.setText(server.getUserName());
            password.setText(server.getPassword());
            workgroup.setText(server.getWorkgroup());
        } else {
            address.setText("");
            alias.setText("");
            user.setText("");
            password.setText("");
            workgroup.setText("");
        }
        
        dialog.show();
    }
    
    void openShare(String address, String user, String password) {
        StringBuilder url = new StringBuilder();

        String[] paths = address.split("/");
        try {
            user = URLEncoder.encode(user, "UTF-8");
            password = URLEncoder.encode(password, "UTF-8");
            
            for (int i = 0; i < paths.length; i++) {
                paths[i] = URLEncoder.encode(paths[i], "UTF-8");
            }
            
            for (int i = 0; i < paths.length; i++) {
                url.append(paths[i]).append("/");
            }
            address = url.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        final Fragment browser = SambaBrowseFragment.newInstance(
                "smb://" + user + ":" + password + "@" + address);
        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.fragment_placeholder, browser);
        
        trans.addToBackStack(null);
        trans.commit();
    }
    
    /**
     * Input shutdown, output shutdown and close are each attempted in their own try, so a failure
     * in one step does not skip the later ones. Channels that are not sockets only get
     * channel.close().
     */
    private void closeChannel(SelectableChannel channel) {
        if (channel instanceof SocketChannel) {
            Socket socket = ((SocketChannel) channel).socket();                 // shut down every aspect of the socket
            try {
                if (!socket.isInputShutdown()) {
                    socket.shutdownInput();
                }
            } catch(IOException t) {}
            try {
                if (!socket.isOutputShutdown()) {
                    socket.shutdownOutput();
                }
            } catch(IOException t) {}
            try {
                socket.close();
            } catch(IOException t) {}
        }
        try {
            channel.close();
        } catch(IOException t) {}
    }
    
    /**
     * Probes hosts .1 to .224 of the Wi-Fi /24 prefix on every given port, using non-blocking
     * connects multiplexed through one selector. Each completed connect produces a ServerEntry,
     * typed by port and named by NetBIOS query or reverse DNS, and posted through
     * updateServerOnUiThread. The method returns without scanning when the fragment is detached,
     * Wi-Fi is off or disconnected, or another scan already holds the selector.
     */
    void scanLocalNetwork(int[] portList) {
      if (getActivity() == null) {
          return;
      }

        final WifiManager wifi = (WifiManager) GoodPlayerApplication.getAppContext().
                                            getSystemService(Context.WIFI_SERVICE);
        if (!wifi.isWifiEnabled() || !StorageUtil.isWifiConnected(getActivity())) {
            return;
        }
        WifiInfo connectionInfo = wifi.getConnectionInfo();

        // A scan still running keeps its selector and channels: returning inside the try below
        // would close them in its finally.
        if (selector != null)
            return;
        try {
            // Scanning continues only when the local host address is IPv4; otherwise the try exits
            // through the finally block.
            InetAddress addr = InetAddress.getLocalHost();
            if (addr instanceof Inet4Address) {

                String ip = Formatter.formatIpAddress(connectionInfo.getIpAddress());
                final String subNetIp = ip.substring(0, ip.lastIndexOf('.') + 1);

                if (selector == null) {
                  selector = Selector.open();
                } else if (selector.isOpen()) {
                  return;
                }

                // A cancel that arrives before probing starts ends the scan here, and the finally
                // block still closes the selector just opened.
                if (discoveryCancelled || selector == null ||
                        probedChannels.size() > 0) {
                  return;
                }
                // Every channel is opened before any select. With ports {139, 445}, that is 224 ×
                // 2 = 448 pending connects. Each key carries its InetSocketAddress as attachment
                // so the host and port can be recovered when it fires.
                for (int hostAddr = 1; hostAddr < 225; hostAddr++) {
                  for (int l = 0; l < portList.length; l++) {
                    SocketChannel client = SocketChannel.open();
                    probedChannels.add(client);
                    InetSocketAddress isa = new InetSocketAddress(subNetIp + hostAddr, portList[l]);
                    // Non-blocking mode is required before register, which rejects blocking
                    // channels, and it makes connect return immediately instead of waiting for
                    // each host.
                    client.configureBlocking(false);
                    client.connect(isa);
                    client.register(selector, SelectionKey.OP_CONNECT, isa);
                  }
                }

                // Runs until the scan is cancelled or every key is gone, whether handled below or
                // dropped after a timeout.
                while (!discoveryCancelled && selector.keys().size() > 0) {
                    // Waits for one of the registered channels to become ready
                    if (selector.select(selectTimeout) > 0) {
                        for (Iterator<SelectionKey> i = selector.selectedKeys().iterator(); i.hasNext();) {
                            SelectionKey sKey = i.next();
                            try {
                                // A selected key stays in selectedKeys until it is removed, so
                                // without this it would be handled again after the next select.
                                i.remove();

                                if (sKey.isConnectable()) {
                                    // Cancelling the key stops the channel from being selected
                                    // again. The finally block closes it whichever way this
                                    // iteration ends.
                                    sKey.cancel();

                                    SocketChannel channel = (SocketChannel) sKey.channel();
                                    // A connect that is still pending is skipped, and the finally
                                    // block closes it, so that host is not listed. A refused
                                    // connect throws here and is swallowed by the catch below.
                                    if (!channel.finishConnect()) {
                                        continue;
                                    } else {
                                        Logger.debug(TAG, "isConnectable" + sKey.attachment().toString());
                                    }

                                    String address = sKey.attachment().toString().substring(1);
                                    String[] hostAndPort = address.split(":");
                                    ServerEntry host = new ServerEntry();
                                    // Port 21 is typed as FTP and ports 139 and 445 as SAMBA; any
                                    // other port leaves the type unset.
                                    switch (Integer.valueOf(hostAndPort[1])) {//port
                                    case 21:
                                        host.setType(ServerType.FTP_SERVER);
                                        break;

                                    case 139:
                                    case 445:
                                        host.setType(ServerType.SAMBA_SERVER);
                                        break;

                                    default:
                                        break;
                                    }

                                    host.setAddress(hostAndPort[0]);
                                    NetBiosNameQuery query = new NetBiosNameQuery(hostAndPort[0]);
                                    // The NetBIOS name is preferred. Otherwise getHostName does a
                                    // reverse lookup, which yields the IP text when no name is
                                    // found.
                                    host.setPath(query.queryName() != null ? query.queryName() :
                                        InetAddress.getByName(hostAndPort[0]).getHostName());
                                     host.setPort(hostAndPort[1]);

                                    // fromBonjour is false, so ServerListUpdater copies the path
                                    // and port of an existing entry with the same address into
                                    // this one.
                                    updateServerOnUiThread(host, true, false);
                                }
                            } catch (final IOException e) {
                            } finally {
                                closeChannel(sKey.channel());
                            }
                        }

                    } else {
                        // Nothing was ready within selectTimeout, so every remaining channel is
                        // closed. Their keys are cancelled and leave keys() at the next select,
                        // which ends the loop.
                        if (selector != null && selector.isOpen()) {
                            Set<SelectionKey> keys = selector.keys();
                            for (SelectionKey selKey : keys) {
                                closeChannel(selKey.channel());
                            }

                        }
                    }
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClosedSelectorException e1) {
            // no need to show the error
        } finally {
            // Closes every channel the scan opened, including those already closed, and resets
            // probedChannels and selector so that a later call can scan again.
            try {
                Logger.debug(TAG, "select channel done !");
                for (SocketChannel channel : probedChannels) {
                    closeChannel(channel);
                }
                probedChannels.clear();

                if (selector != null) {
                    selector.close();
                    selector = null;
                }
            } catch (IOException e) {
                // does not matter at this point
            }
        }
    }
    
    final void startDiscovery() {
       // If JmDNS creation fails, browseServices is skipped and no Bonjour listener is registered.
       try {
           serviceDiscoverer = javax.jmdns.JmDNS.create();
           browseServices(ServerType.SAMBA_SERVER, serviceListener);
        } catch (IOException e) {
            e.printStackTrace();
        }
        

    }
    
    private void openManualServer(int pos) {
        // pos indexes serverInfos directly; onListItemClick has already subtracted
        // savedServers.size() from the adapter position.
        SambaServerInfo server = serverInfos.get(pos);

        openShare(server.getAddress(),
                server.getUserName() != null? server.getUserName() : "",
                server.getUserName() != null? server.getPassword() : "");
    }

    final void stopDiscovery() {
        // The listener is removed before close, and serviceDiscoverer is reset to null so that
        // browseServices and BonjourListener stop using the closed instance.
        if (serviceDiscoverer != null) {
            if (serviceListener != null) {
                serviceDiscoverer.removeServiceListener(serviceType,
                        serviceListener);
                serviceListener = null;
            }
            try {
                serviceDiscoverer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            serviceDiscoverer = null;
        }
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void reloadServers() {
        // Both branches replace serverInfos with the database's current list of manual servers.
        serverInfos.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            serverInfos.addAll(MediaDatabase.getInstance(getActivity()).getSambaServers());
        } else {
            for (SambaServerInfo server : MediaDatabase.getInstance(getActivity()).getSambaServers()) {
                serverInfos.add(server);
            }
        }
    }

    protected boolean handleContextAction(MenuItem item, int menuPostion) {
        // Positions below savedServers.size() hold discovered ServerEntry objects and the rest
        // hold SambaServerInfo, matching the adapter order, which decides the cast used in each
        // case. The method always returns true, and refreshListView after a delete reloads the
        // manual list from the database.
        Object selectedMedia = getListAdapter().getItem(menuPostion);
        
        boolean isSaved = menuPostion < savedServers.size() ? true : false;
        
        switch (item.getItemId()) {
        case R.id.edit_server_info:
            if (isSaved) {
                showBonjourServerDialog((ServerEntry) selectedMedia, true);
            } else {
                showSambaServerDialog((SambaServerInfo) selectedMedia, true);
            }
            break;
        case R.id.delete_server_info:
            if (isSaved) {
                MediaDatabase.getInstance(getActivity()).deleteServer((ServerEntry) selectedMedia);
            } else {
                MediaDatabase.getInstance(getActivity()).deleteServer((SambaServerInfo) selectedMedia);
            }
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

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // A null menu info means the item did not come from this list's context menu, so it is
        // passed to the superclass.
        if (info != null && handleContextAction(item, info.position)) {
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug(TAG, "onCreate");
        
        // The adapter must be set before refreshListView, which calls notifyDataSetChanged through
        // getListAdapter().
        adapter = new ServerListAdapter();
        setListAdapter(adapter);
        
        final WifiManager wifi =
            (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifi.createMulticastLock("mylockthereturn");
        // The lock is reference-counted, so each acquire needs its own release; onDestroy provides
        // the single release matching this single acquire.
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();

        refreshListView();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater mi = getActivity().getMenuInflater();
        // Offers the edit and delete items handled in handleContextAction.
        mi.inflate(R.menu.server_info_edit, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        getSherlockActivity().getSupportActionBar().setTitle(R.string.samba_client);
        
        View rootView = inflater.inflate(R.layout.network_server_list, container, false);
        
        addServerButton = (Button) rootView.findViewById(R.id.add_shared_server);
        // The add button opens an empty manual server dialog.
        addServerButton.setOnClickListener(new AddServerClickListener(this));
        
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // StopDiscoveryTask calls stopDiscovery on a new thread, so closing the discoverer does
        // not run on the UI thread.
        final Thread stopThread = new Thread(new StopDiscoveryTask(this));
        stopThread.start();
        
        multicastLock.release();
    }

    @Override
    public void onListItemClick(final ListView l, final View v, 
        final int position, final long id) {
        
        // Splits positions the same way as the adapter. For example, with 2 discovered servers,
        // position 3 opens serverInfos.get(1).
        boolean isSaved = position < savedServers.size() ? true : false;
        
        if (isSaved) {
            connectSavedServer(position);
        } else {
            openManualServer(position - savedServers.size());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The thread is not interrupted; it stops when its loop next reads discoveryCancelled.
        // Forgetting the thread lets the next refreshListView start a fresh one.
        if (discoveryThread != null && discoveryThread.getState() != Thread.State.TERMINATED) {
            discoveryCancelled = true;
            discoveryThread = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registering the list view for a context menu needs the view to exist; a long press then
        // calls onCreateContextMenu.
        registerForContextMenu(getListView());

    }
    
    @Override
    public void refreshListView() {
        // Only the manual list is reloaded here, while discovered entries in savedServers are
        // kept.
        reloadServers();

        ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
        
        // A new discovery thread starts only when none exists or the previous one has finished.
        // The cancel flag is reset before start so that the new thread does not stop at once.
        if (discoveryThread == null || discoveryThread.getState() == Thread.State.TERMINATED) {
            discoveryThread = new Thread(new SmbPortProbe(this));
            discoveryCancelled = false;
            
            discoveryThread.start();
        }
    }
}
