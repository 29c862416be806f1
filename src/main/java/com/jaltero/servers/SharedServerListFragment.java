package com.jaltero.servers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.jaltero.ftp.FtpServerInfo;
import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.interfaces.IRefreshListView;
import com.jaltero.goodplayerpro.GoodPlayerApplication;
import com.jaltero.goodplayerpro.MainActivity;
import com.jaltero.network.NetBiosNameQuery;
import com.jaltero.network.WebDavConfig;
import com.jaltero.samba.SambaBrowseFragment;
import com.jaltero.samba.SambaServerInfo;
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
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jmdns.JmDNS;

/**
 * One list of network servers of every kind. The servers found on the network (port scan and
 * Bonjour) come first, Samba, FTP then WebDAV; the servers saved by the user follow in the same
 * order. A row's object tells its kind, so every handler dispatches on the object's class.
 */
public class SharedServerListFragment extends SherlockListFragment implements
		IRefreshListView, MainActivity.DeviceObserver {

	public static SharedServerListFragment newInstance() {
		return new SharedServerListFragment();
	}

	private static String TAG = "SharedServerListFragment";

	private BaseAdapter adapter;
	private Button addServerButton = null;
	Dialog dialog = null;
	// Servers found on the network, by kind.
	ArrayList<ServerEntry> foundSambaServers = new ArrayList<ServerEntry>();
	ArrayList<ServerEntry> foundFtpServers = new ArrayList<ServerEntry>();
	ArrayList<ServerEntry> foundWebDavServers = new ArrayList<ServerEntry>();
	// Servers added by the user, as stored in MediaDatabase.
	private ArrayList<SambaServerInfo> sambaServers = new ArrayList<SambaServerInfo>();
	private ArrayList<FtpServerInfo> ftpServers = new ArrayList<FtpServerInfo>();
	private ArrayList<WebDavConfig> webDavServers = new ArrayList<WebDavConfig>();

	private volatile boolean discoveryCancelled = false;
	JmDNS jmDns = null;
	private Thread discoveryThread;
	private ArrayList<SocketChannel> socketChannels = new ArrayList<SocketChannel>();
	private Selector selector = null;
	private int selectTimeout = 3000;

	WifiManager.MulticastLock multicastLock;

	/**
	 * The six lists in row order.
	 */
	private List<List<?>> serverLists() {
		return Arrays.<List<?>> asList(foundSambaServers, foundFtpServers,
				foundWebDavServers, sambaServers, ftpServers, webDavServers);
	}

	public class ServerListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int count = 0;
			for (List<?> list : serverLists())
				count += list.size();
			return count;
		}

		@Override
		public Object getItem(int position) {
			for (List<?> list : serverLists()) {
				if (position < list.size())
					return list.get(position);
				position -= list.size();
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(android.R.layout.simple_list_item_1, parent,
						false);
			}
			TextView text = (TextView) v;
			text.setText(getItem(position).toString());

			return v;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getSherlockActivity().getSupportActionBar().setTitle(
				R.string.shared_servers);
		View view = inflater.inflate(R.layout.network_server_list, container,
				false);

		addServerButton = (Button) view.findViewById(R.id.add_shared_server);
		addServerButton.setOnClickListener(new AddServerClickListener(this));
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adapter = new ServerListAdapter();
		setListAdapter(adapter);

		// Bonjour needs multicast packets, which the Wi-Fi stack drops unless a lock is held.
		// Released once in onDestroy.
		WifiManager wm = (WifiManager) getActivity().getSystemService(
				Context.WIFI_SERVICE);
		multicastLock = wm.createMulticastLock("mylockthereturn");
		multicastLock.setReferenceCounted(true);
		multicastLock.acquire();
		refreshListView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		registerForContextMenu(getListView());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object item = getListAdapter().getItem(position);
		if (item instanceof ServerEntry) {
			onServerSelected((ServerEntry) item);
		} else if (item instanceof SambaServerInfo) {
			SambaServerInfo server = (SambaServerInfo) item;
			openSambaServer(server.getAddress(),
					server.getUserName() != null ? server.getUserName() : "",
					server.getUserName() != null ? server.getPassword() : "");
		} else if (item instanceof FtpServerInfo) {
			((MainActivity) getActivity()).onFtpServerListItemClicked((FtpServerInfo) item);
		} else if (item instanceof WebDavConfig) {
			((MainActivity) getActivity()).onWebDavServerListItemClicked((WebDavConfig) item);
		}
	}

	/**
	 * A found Samba or FTP server opens with the credentials stored for it, or asks for them. A
	 * found WebDAV server is offered in the WebDAV dialog, so it can be saved with its
	 * credentials.
	 */
	private void onServerSelected(ServerEntry server) {
		if (server.getType() == ServerType.WEBDAV_SERVER) {
			WebDavConfig config = new WebDavConfig();
			config.setServerUrl("http://" + server.getAddress() + ":" + server.getPort());
			config.setUsername("");
			config.setPassword("");
			config.setRemotePath(server.getPath());
			showEditWebDavDialog(config, false);
			return;
		}

		ServerEntry saved = MediaDatabase.getInstance(getActivity()).findServer(server);
		if (saved == null) {
			showServerDialog(server, false);
		} else if (server.getType() == ServerType.SAMBA_SERVER) {
			openSambaServer(server.getAddress(),
					saved.getUserName() != null ? saved.getUserName() : "",
					saved.getUserName() != null ? saved.getPassword() : "");
		} else if (server.getType() == ServerType.FTP_SERVER) {
			openFtpServer(server.getAddress(), saved.getUserName(), saved.getPassword());
		}
	}

	/**
	 * Asks for the credentials of a found server. Connect saves them and opens the server; the
	 * negative button browses it as a guest.
	 */
	private void showServerDialog(ServerEntry server, boolean edit) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.add_auto_smb_server_info, null);
		EditText userNameEdit = (EditText) view
				.findViewById(R.id.auto_smb_user_name_input);
		EditText passwordEdit = (EditText) view
				.findViewById(R.id.auto_smb_password_input);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		builder.setPositiveButton(R.string.smb_bonjour_connect,
				new EditServerSaveListener(this, userNameEdit, server,
						passwordEdit)).setNegativeButton(
				R.string.smb_bonjour_as_guest,
				new OpenServerFileListener(this, server));
		dialog = builder.create();

		// When editing, the fields show the stored credentials, if there are any.
		if (edit) {
			ServerEntry entry = MediaDatabase.getInstance(getActivity()).findServer(server);
			if (entry != null) {
				userNameEdit.setText(entry.getUserName());
				passwordEdit.setText(entry.getPassword());
			}
		} else {
			userNameEdit.setText("");
			passwordEdit.setText("");
		}
		dialog.show();
	}

	/**
	 * Lets the user pick the kind of server to add: 0 Samba, 1 FTP, 2 WebDAV.
	 */
	void showAddServerTypeDialog() {
		CharSequence[] types = { getString(R.string.samba_client),
				getString(R.string.ftp_client), getString(R.string.webdav_client) };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(types, new DialogItemClickListener(this))
				.setNegativeButton(android.R.string.cancel,
						new CancelAddDialogListener(this));
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * A null server means a new entry, so every field starts empty.
	 */
	void showEditSambaDialog(SambaServerInfo server, boolean edit) {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.add_samba_server_info, null);
		EditText address = (EditText) view.findViewById(R.id.samba_server_address_input);
		EditText alias = (EditText) view.findViewById(R.id.samba_server_alias_input);
		EditText user = (EditText) view.findViewById(R.id.samba_user_name_input);
		EditText password = (EditText) view.findViewById(R.id.samba_password_input);
		EditText workgroup = (EditText) view.findViewById(R.id.samba_workgroup_input);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view)
				.setPositiveButton(android.R.string.ok,
						new SambaSaveListener(this, address, user, password,
								alias, workgroup, edit, server))
				.setNegativeButton(android.R.string.cancel,
						new CancelEditDialogListener(this));
		dialog = builder.create();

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

	/**
	 * A null entry means a new server; the passive checkbox then keeps its layout default.
	 */
	void showEditFtpDialog(FtpServerInfo entry, boolean edit) {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.add_ftp_server_info, null);
		EditText hostEdit = (EditText) view
				.findViewById(R.id.ftp_server_address_input);
		EditText nameEdit = (EditText) view
				.findViewById(R.id.ftp_server_alias_input);
		EditText usernameEdit = (EditText) view
				.findViewById(R.id.ftp_user_name_input);
		EditText passwordEdit = (EditText) view
				.findViewById(R.id.ftp_password_input);
		EditText portEdit = (EditText) view.findViewById(R.id.ftp_port_input);
		CheckBox passivemode = (CheckBox) view
				.findViewById(R.id.ftp_passive_mode);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view)
				.setPositiveButton(
						android.R.string.ok,
						new FtpSaveListener(this, hostEdit, usernameEdit,
								passwordEdit, nameEdit, portEdit, passivemode,
								edit, entry)).setNegativeButton(
						android.R.string.cancel, new CancelDialogListener(this));
		dialog = builder.create();

		if (entry != null) {
			hostEdit.setText(entry.getHost());
			nameEdit.setText(entry.getName());
			usernameEdit.setText(entry.getUsername());
			passwordEdit.setText(entry.getPassword());
			portEdit.setText(entry.getPort());
			passivemode.setChecked(entry.getPassiveMode() == 1 ? true : false);
		} else {
			hostEdit.setText("");
			nameEdit.setText("");
			usernameEdit.setText("");
			passwordEdit.setText("");
			portEdit.setText("");
		}
		dialog.show();
	}

	/**
	 * A null server opens empty fields for a new entry. The remote path is edited in the alias
	 * field.
	 */
	void showEditWebDavDialog(WebDavConfig server, boolean edit) {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.add_server_information, null);
		EditText addressEdit = (EditText) view.findViewById(R.id.server_address_input);
		EditText userNameEdit = (EditText) view.findViewById(R.id.user_name_input);
		EditText passwordEdit = (EditText) view.findViewById(R.id.password_input);
		EditText remotePathEdit = (EditText) view.findViewById(R.id.server_alias_input);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view)
				.setPositiveButton(android.R.string.ok,
						new WebDavSaveListener(this, addressEdit, userNameEdit,
								passwordEdit, remotePathEdit, edit, server))
				.setNegativeButton(android.R.string.cancel,
						new CancelEditDialogListener(this));
		dialog = builder.create();

		if (server != null) {
			addressEdit.setText(server.getServerUrl());
			userNameEdit.setText(server.getUsername());
			passwordEdit.setText(server.getPassword());
			remotePathEdit.setText(server.getRemotePath());
		} else {
			addressEdit.setText("");
			userNameEdit.setText("");
			passwordEdit.setText("");
		}
		dialog.show();
	}

	/**
	 * User and password are URL-encoded so that ':' or '@' in them cannot split the smb url. Each
	 * path segment is encoded on its own and followed by "/".
	 */
	void openSambaServer(String address, String user, String password) {
		StringBuilder url = new StringBuilder();

		String[] paths = address.split("/");
		try {
			user = URLEncoder.encode(user, "UTF-8");
			password = URLEncoder.encode(password, "UTF-8");

			for (int i = 0; i < paths.length; i++) {
				url.append(URLEncoder.encode(paths[i], "UTF-8")).append("/");
			}
			address = url.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		Fragment browser = SambaBrowseFragment.newInstance("smb://" + user
				+ ":" + password + "@" + address);
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_placeholder, browser);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Opens the server through MainActivity, which holds the FTP client the file list uses. A
	 * guest open passes no user, so the anonymous login of FtpServerInfo stays.
	 */
	void openFtpServer(String address, String user, String password) {
		FtpServerInfo info = new FtpServerInfo();
		info.setHost(address);
		if (user != null) {
			info.setUsername(user);
			info.setPassword(password);
		}

		((MainActivity) getActivity()).onFtpServerListItemClicked(info);
	}

	/**
	 * Discovery and the port scan call this from background threads; the lists change on the UI
	 * thread. Once the fragment is detached, the update is dropped.
	 */
	void notifyServerFound(ServerEntry server, boolean add, boolean fromDiscovery) {
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread(
				new ServerStateUpdater(this, server, add, fromDiscovery));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.server_info_edit, menu);
	}

	/**
	 * Deleting a found server forgets its stored credentials; the server stays listed while it is
	 * on the network.
	 */
	protected boolean handleContextItem(MenuItem item, int position) {
		Object obj = getListAdapter().getItem(position);
		MediaDatabase db = MediaDatabase.getInstance(getActivity());
		switch (item.getItemId()) {
		case R.id.edit_server_info:
			if (obj instanceof ServerEntry)
				showServerDialog((ServerEntry) obj, true);
			else if (obj instanceof SambaServerInfo)
				showEditSambaDialog((SambaServerInfo) obj, true);
			else if (obj instanceof FtpServerInfo)
				showEditFtpDialog((FtpServerInfo) obj, true);
			else if (obj instanceof WebDavConfig)
				showEditWebDavDialog((WebDavConfig) obj, true);
			break;
		case R.id.delete_server_info:
			if (obj instanceof ServerEntry)
				db.deleteServer((ServerEntry) obj);
			else if (obj instanceof SambaServerInfo)
				db.deleteServer((SambaServerInfo) obj);
			else if (obj instanceof FtpServerInfo)
				db.deleteServer((FtpServerInfo) obj);
			else if (obj instanceof WebDavConfig)
				db.deleteServer((WebDavConfig) obj);
			refreshListView();
			break;
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		if (info != null && handleContextItem(item, info.position))
			return true;
		return super.onContextItemSelected(item);
	}

	/**
	 * Each step has its own try block, so one failure does not skip the rest.
	 */
	private void closeChannel(SelectableChannel channelForClose) {
		if (channelForClose instanceof SocketChannel) {
			Socket socket = ((SocketChannel) channelForClose).socket();

			try {
				if (!socket.isInputShutdown()) {
					socket.shutdownInput();
				}
			} catch (IOException ignored) {
			}

			try {
				if (!socket.isOutputShutdown()) {
					socket.shutdownOutput();
				}
			} catch (IOException ignored) {
			}

			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}

		try {
			channelForClose.close();
		} catch (IOException ignored) {
		}
	}

	/**
	 * Blocks the calling thread; it runs on the discovery thread. It tries a non-blocking connect
	 * to each given port on hosts 1 to 224 of the Wi-Fi /24 subnet and reports every host that
	 * accepts: port 21 as an FTP server, 139 and 445 as a Samba server.
	 */
	void scanForServers(int[] ports) {

		if (getActivity() == null)
			return;
		WifiManager wifiManager = (WifiManager) GoodPlayerApplication
				.getAppContext().getSystemService(Context.WIFI_SERVICE);

		// Without a connected Wi-Fi network there is no subnet to scan.
		if (!wifiManager.isWifiEnabled()
				|| !StorageUtil.isWifiConnected(getActivity())) {
			return;
		}

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// A scan still running keeps its selector and channels: returning inside the try below
		// would close them in its finally.
		if (selector != null)
			return;
		try {
			InetAddress localInetAddress = InetAddress.getLocalHost();
			if (localInetAddress instanceof Inet4Address) {
				String address = Formatter.formatIpAddress(wifiInfo
						.getIpAddress());
				String prefix = address.substring(0,
						address.lastIndexOf('.') + 1);
				// An open selector means another scan is still running.
				if (selector == null) {
					selector = Selector.open();
				} else if (selector.isOpen()) {
					return;
				}

				if (discoveryCancelled || selector == null || socketChannels.size() > 0) {
					return;
				}

				for (int i = 1; i < 225; i++) {
					for (int j = 0; j < ports.length; j++) {
						SocketChannel sc = SocketChannel.open();
						socketChannels.add(sc);
						InetSocketAddress sockAddress = new InetSocketAddress(
								prefix + i, ports[j]);
						sc.configureBlocking(false);
						sc.connect(sockAddress);
						sc.register(selector, SelectionKey.OP_CONNECT,
								sockAddress);
					}
				}
				// Ends when the fragment is paused or when no key is left.
				while (!discoveryCancelled && selector.keys().size() > 0) {
					int readyChannels = selector.select(selectTimeout);

					if (readyChannels > 0) {
						Set<SelectionKey> keys = selector.selectedKeys();
						Iterator<SelectionKey> i = keys.iterator();

						while (i.hasNext()) {
							SelectionKey key = i.next();
							try {
								i.remove();

								if (key.isConnectable()) {
									key.cancel();

									if (((SocketChannel) key.channel())
											.finishConnect()) {
										Logger.debug(TAG, "isConnectable" + key.attachment()
												.toString());
										// The attachment prints as "/host:port".
										String strAddress = key.attachment()
												.toString().substring(1);
										String[] addr = strAddress.split(":");
										ServerEntry inf = new ServerEntry();

										switch (Integer.valueOf(addr[1])) {
										case 21:
											inf.setType(ServerType.FTP_SERVER);
											break;
										case 445:
										case 139:
											inf.setType(ServerType.SAMBA_SERVER);
											break;
										default:
											break;
										}

										inf.setAddress(addr[0]);
										// Prefers the NetBIOS name and falls back to a reverse
										// lookup of the address.
										String name = new NetBiosNameQuery(addr[0]).queryName();
										inf.setPath((name != null) ? name : InetAddress
												.getByName(addr[0]).getHostName());
										inf.setPort(addr[1]);
										notifyServerFound(inf, true, false);
									}
								}
							} catch (IOException ioe) {

							} finally {
								closeChannel(key.channel());
							}
						}
					} else {
						// A full timeout with nothing ready closes every remaining channel, so
						// the next select empties the key set and the loop ends.
						if (selector != null && selector.isOpen()) {
							for (SelectionKey key : selector.keys())
								closeChannel(key.channel());
						}
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClosedSelectorException e) {
			// stopped while scanning
		} finally {
			try {
				Logger.debug(TAG, "select channel done !");
				for (SocketChannel socketChannel : socketChannels)
					closeChannel(socketChannel);
				socketChannels.clear();
				if (selector != null) {
					selector.close();
					selector = null;
				}
			} catch (IOException ie) {

			}
		}
	}

	/**
	 * Starts Bonjour discovery of Samba, FTP and WebDAV servers.
	 */
	void startSearching() {
		try {
			jmDns = JmDNS.create();
			jmDns.addServiceListener("_smb._tcp.local.",
					new ConnectionCallback(this, ServerType.SAMBA_SERVER));
			jmDns.addServiceListener("_ftp._tcp.local.",
					new ConnectionCallback(this, ServerType.FTP_SERVER));
			jmDns.addServiceListener("_webdav._tcp.local.",
					new ConnectionCallback(this, ServerType.WEBDAV_SERVER));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closing the JmDNS instance also drops its listeners. A second call does nothing.
	 */
	void stopSearching() {
		if (jmDns != null) {
			try {
				jmDns.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			jmDns = null;
		}
	}

	private void reloadServers() {
		MediaDatabase db = MediaDatabase.getInstance(getActivity());
		sambaServers.clear();
		sambaServers.addAll(db.getSambaServers());
		ftpServers.clear();
		ftpServers.addAll(db.getFtpServers());
		webDavServers.clear();
		webDavServers.addAll(db.getServers());
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).addUPnPDeviceListListener(this);
	}

	/**
	 * UPnP devices coming and going change no list here but refresh the rows.
	 */
	@Override
	public void refresh() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		((MainActivity) getActivity()).removeUPnPDeviceListListener(this);
		// Only raises the flag; the scan checks it between select rounds.
		if (discoveryThread != null
				&& discoveryThread.getState() != Thread.State.TERMINATED) {
			discoveryCancelled = true;
			discoveryThread = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopping discovery closes network resources, so it runs off the UI thread.
		new Thread(new RefreshRunnable(this)).start();

		multicastLock.release();
	}

	/**
	 * Reloads the saved servers and starts a new search when none is running.
	 */
	@Override
	public void refreshListView() {
		reloadServers();
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
		if (discoveryThread == null
				|| discoveryThread.getState() == Thread.State.TERMINATED) {
			discoveryThread = new Thread(new PortScanRunnable(this));
			discoveryCancelled = false;
			discoveryThread.start();
		}
	}
}
