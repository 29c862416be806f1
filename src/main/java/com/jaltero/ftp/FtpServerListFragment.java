/*
 * Shows one list of FTP-capable hosts: those found on the local network and those saved in
 * MediaDatabase. The user can add, edit, delete and open them. Discovery runs on a background
 * thread that refreshListView starts through RestartDiscoveryTask. That thread restarts a JmDNS
 * browse for FTP services and then probes the Wi-Fi subnet with non-blocking connects. Both report
 * hosts through updateServer, which posts each change to the UI thread through ServerListUpdater.
 * Tapping a found host asks for credentials or opens a stored match; tapping a saved one opens it
 * in MainActivity.
 */
package com.jaltero.ftp;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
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

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceListener;

import com.actionbarsherlock.app.SherlockListFragment;
import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.interfaces.IRefreshListView;
import com.jaltero.goodplayerpro.GoodPlayerApplication;
import com.jaltero.goodplayerpro.MainActivity;
import com.jaltero.network.NetBiosNameQuery;
import com.jaltero.servers.ServerEntry;
import com.jaltero.servers.ServerType;
import com.jaltero.util.Logger;
import com.jaltero.util.StorageUtil;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Lists entries found on the network (foundServers) first and saved FTP entries (ftpServers) after
 * them. Every position handler relies on this order, so foundServers.size() is the boundary between
 * the two parts.
 */
public class FtpServerListFragment extends SherlockListFragment implements
		IRefreshListView {

	/**
	 * Takes no arguments; the adapter, multicast lock and first discovery are all set up in
	 * onCreate.
	 */
	public static FtpServerListFragment newInstance() {
		return new FtpServerListFragment();
	}

	private BaseAdapter adapter;
	private Button addServerButton = null;
	/**
	 * Holds the dialog built most recently; each show method replaces it, and CancelDialogListener
	 * cancels whatever it holds.
	 */
	Dialog dialog = null;
	/**
	 * Hosts reported by the scan or by JmDNS. It is package-visible so ServerListUpdater can edit
	 * it, which it does on the UI thread.
	 */
	ArrayList<ServerEntry> foundServers = new ArrayList<ServerEntry>();
	private ArrayList<FtpServerInfo> ftpServers = new ArrayList<FtpServerInfo>();

	/**
	 * Set by onPause and checked by the scan loop between selects. It is volatile because the UI
	 * thread writes it while the discovery thread reads it.
	 */
	private volatile boolean discoveryCancelled = false;
	/**
	 * Holds the live instance between startDiscovery and stopDiscovery, and null otherwise.
	 * ServiceDiscoveryListener uses it to ask for service details.
	 */
	JmDNS jmDns = null;
	private Thread discoveryThread;
	private ServiceListener serviceListener = null;
	private String serviceType = "_ftp._tcp.local.";
	/**
	 * Every channel the running scan opened; the scan's finally block closes them and clears the
	 * list.
	 */
	private ArrayList<SocketChannel> socketChannels = new ArrayList<SocketChannel>();
	/**
	 * Non-null while a scan is running. scanForServers will not start another scan until the
	 * running one sets it back to null.
	 */
	private Selector selector = null;
	/**
	 * Milliseconds each select waits before the scan gives up on the connects still pending.
	 */
	private int selectTimeout = 3000;
	private static String TAG = "FtpServerListFragment";

	/**
	 * Lets the Wi-Fi interface pass multicast packets, which mDNS discovery needs. It is
	 * reference-counted, so the one acquire in onCreate is matched by the one release in
	 * onDestroy.
	 */
	WifiManager.MulticastLock multicastLock;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getSherlockActivity().getSupportActionBar().setTitle(
				R.string.ftp_client);
		View view = inflater.inflate(R.layout.network_server_list, container,
				false);

		addServerButton = (Button) view.findViewById(R.id.add_shared_server);
		addServerButton.setOnClickListener(new AddServerClickListener(this));
		return view;
	}

	/**
	 * position indexes ftpServers directly; the caller has already subtracted the number of found
	 * entries.
	 */
	private void openFtpServer(int position) {
		FtpServerInfo serverInfo = ftpServers.get(position);
		((MainActivity) getActivity()).onFtpServerListItemClicked(serverInfo);
	}

	/**
	 * Browses the FTP service type for FTP_SERVER and the HTTP service type for any other type,
	 * with a fresh ServiceDiscoveryListener. It does nothing while JmDNS isn't running.
	 */
	private void browseServices(ServerType type, ServiceListener listener)  {
		String serviceName = "_http._tcp.local.";
		switch (type) {
		case FTP_SERVER:
			serviceName = serviceType;
			break;
		default:
			break;
		}
		if( jmDns != null ) {
			jmDns.addServiceListener(serviceName, new ServiceDiscoveryListener(this, type));
		}
	}

	/**
	 * Presents both lists as one, with found entries first. With 2 found and 3 saved entries,
	 * getCount is 5, position 1 returns foundServers.get(1) and position 3 returns
	 * ftpServers.get(1).
	 */
	public class ServerListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return foundServers.size() + ftpServers.size();
		}

		@Override
		public Object getItem(int position) {

			return position < foundServers.size() ? foundServers.get(position)
					: ftpServers.get(position - foundServers.size());
		}

		/**
		 * Ids are plain positions, so a saved entry's id shifts whenever a found host is added
		 * ahead of it.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when one is passed, otherwise inflates a one-line row, and shows the
		 * item's toString text.
		 */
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
			Object o = getItem(position);
			text.setText(o.toString());

			return v;
		}

	}

	/**
	 * Looks for saved credentials for this host. Without them the credentials dialog is shown;
	 * with them the stored entry opens at once through openAsFtpServer.
	 */
	private void onServerSelected(ServerEntry server) {
		MediaDatabase db = MediaDatabase.getInstance(getActivity());

		ServerEntry serverEntry = db.findServer(server);
		if (serverEntry == null) {

			showSmbServerDialog(server, false);

		} else {
			openAsFtpServer(serverEntry);
		}
	}

	/**
	 * The positive button saves credentials and connects through SmbServerDialogListener; the
	 * negative one browses as guest through BrowseServerListener. With edit set, the fields are
	 * filled from the stored copy of the server when one exists; otherwise they start empty.
	 */
	private void showSmbServerDialog(ServerEntry server, boolean edit) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.add_auto_smb_server_info, null);
		EditText userNameEdit = (EditText) view
				.findViewById(R.id.auto_smb_user_name_input);
		EditText passwordEdit = (EditText) view
				.findViewById(R.id.auto_smb_password_input);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		builder.setPositiveButton(R.string.smb_bonjour_connect,
				new SmbServerDialogListener(this, userNameEdit, server,
						passwordEdit)).setNegativeButton(
				R.string.smb_bonjour_as_guest, 
				new BrowseServerListener(this, server));
		dialog = builder.create();

		if (edit) {
			MediaDatabase db = MediaDatabase.getInstance(getActivity());
			ServerEntry entry = db.findServer(server);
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
	 * Splits on foundServers.size(): with 2 found hosts, position 1 goes to onServerSelected and
	 * position 4 opens ftpServers.get(2).
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		boolean isFtpConnection = position < foundServers.size() ? false : true;

		if (!isFtpConnection) {
			ServerEntry server = (ServerEntry) getListAdapter().getItem(
					position);
			onServerSelected(server);
		} else {
			openFtpServer(position - foundServers.size());
		}

	}

	/**
	 * Can be called from any thread; the change runs later on the UI thread. It is dropped when
	 * the fragment has no activity at call time. add false removes the entry. discovery is true
	 * for JmDNS reports and false for subnet scan results.
	 */
	final void updateServer(final ServerEntry server, final boolean add,
			final boolean discovery) {
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread(
				new ServerListUpdater(this, server, add, discovery));
	}

	/**
	 * A null entry means a new server. A non-null entry pre-fills the fields, and with edit set
	 * the OK handler deletes that entry before saving. For a new server the passive checkbox keeps
	 * its layout default.
	 */
	void showFtpServerDialog(FtpServerInfo entry, boolean edit) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.add_ftp_server_info, null);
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
						new FtpServerDialogListener(this, hostEdit, nameEdit,
								usernameEdit, passwordEdit, portEdit,
								passivemode, edit, entry)).setNegativeButton(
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter must exist before refreshListView, which notifies it and starts discovery.
		adapter = new ServerListAdapter();

		setListAdapter(adapter);

		WifiManager wm = (WifiManager) getActivity().getSystemService(
				Context.WIFI_SERVICE);
		multicastLock = wm.createMulticastLock("mylockthereturn");
		multicastLock.setReferenceCounted(true);
		multicastLock.acquire();
		this.refreshListView();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// 为ListView创建context menu
		registerForContextMenu(this.getListView());

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// create the menu
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.server_info_edit, menu);
	}

	/**
	 * Uses the same boundary as onListItemClick to pick the cast: found entries are ServerEntry,
	 * saved ones FtpServerInfo. A delete reloads the list. Every item id returns true, so super is
	 * never reached from here.
	 */
	protected boolean handleContextItem(MenuItem item, int position) {

		Object obj = getListAdapter().getItem(position);
		boolean isFtpConnection = position < foundServers.size() ? false : true;
		switch (item.getItemId()) {
		case R.id.edit_server_info:
			if (!isFtpConnection)
				showSmbServerDialog((ServerEntry) obj, true);
			else
				showFtpServerDialog((FtpServerInfo) obj, true);
			break;
		case R.id.delete_server_info:
			if (!isFtpConnection)
				MediaDatabase.getInstance(getActivity()).deleteServer((ServerEntry) obj);
			else
				MediaDatabase.getInstance(getActivity()).deleteServer((FtpServerInfo) obj);
			this.refreshListView();
			break;

		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// With no adapter menu info there is no position to act on, so the item goes to super.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		if (info != null) {
			if (handleContextItem(item, info.position))
				return true;

		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Shuts down input and output, then closes the socket and channel. Each step has its own try,
	 * so one failure doesn't skip the rest. Channels that aren't socket channels are only closed.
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
	 * Probes hosts 1 to 224 of the Wi-Fi subnet on each given port and reports each host that
	 * accepts a connection. It returns at once when Wi-Fi is off or not connected, or when the
	 * fragment is detached. It runs on the discovery thread and blocks until the connects finish,
	 * a select times out, or discovery is cancelled.
	 */
	void scanForServers(int[] ports) {

		if (getActivity() == null)
			return;
		WifiManager wifiManager = (WifiManager) GoodPlayerApplication
				.getAppContext().getSystemService(Context.WIFI_SERVICE);

		if (!wifiManager.isWifiEnabled()
				|| !StorageUtil.isWifiConnected(getActivity())) {
			return;
		}

		InetAddress localInetAddress = null;
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// A scan still running keeps its selector and channels: returning inside the try below
		// would close them in its finally.
		if (selector != null)
			return;
		try {
			localInetAddress = InetAddress.getLocalHost();
			if (localInetAddress instanceof Inet4Address) {
				String address = Formatter.formatIpAddress(wifiInfo
						.getIpAddress());
				String prefix = address.substring(0,
						address.lastIndexOf('.') + 1);
				if (selector == null) {
					selector = Selector.open();
				} else if (selector.isOpen()) {
					return;
				}

				if (discoveryCancelled || selector == null||socketChannels.size()>0) {
					return;
				}

				// start a non-blocking connect to every port on each host of the subnet
				for (int i = 1; i < 225; i++) {
					for (int j = 0; j < ports.length; j++) {
						// With ports {21} this opens 224 channels. Each goes into socketChannels
						// so the finally block can close it, and each is registered with its
						// target address as the key attachment.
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
				// Runs while keys remain registered. A cancelled key leaves keys() only at the
				// next select, so the loop ends one pass after the last channel goes.
				while (!discoveryCancelled && selector.keys().size() > 0) {
					int readyChannels = selector.select(selectTimeout);

					if (readyChannels > 0) {
						Set<SelectionKey> keys = selector.selectedKeys();
						Iterator<SelectionKey> i = keys.iterator();

						while (i.hasNext()) {
							SelectionKey key = i.next();
							try {
								// select never clears the selected-key set, so each key is removed
								// by hand; otherwise it would be reported again.
								i.remove();

								if (key.isConnectable()) {
									// Cancelled first so the channel is never selected again. A
									// refused or unreachable host makes finishConnect throw, and
									// the empty catch ignores it. The finally closes the channel
									// in every case.
									key.cancel();

									if (((SocketChannel) key.channel())
											.finishConnect()) {
										Logger.debug(TAG, "isConnectable" + key.attachment()
												.toString());
										String strAddress = key.attachment()
												.toString().substring(1);
										String[] addr = strAddress.split(":");
										ServerEntry inf = new ServerEntry();

										// Port 21 marks an FTP host, and 445 or 139 a Samba host.
										// Any other port leaves the type as ServerEntry sets it.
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
										// The name stored as path is the NetBIOS name when the
										// host answers, otherwise the reverse-DNS host name of the
										// address.
										NetBiosNameQuery netBios = new NetBiosNameQuery(addr[0]);
										inf.setPath((netBios.queryName() != null)
												? netBios.queryName(): InetAddress.getByName(addr[0])
												.getHostName());
										inf.setPort(addr[1]);
										// discovery false makes ServerListUpdater keep any name
										// and port that JmDNS already reported for this address.
										updateServer(inf, true, false);

									}

								}
							} catch (IOException ioe) {

							} finally {
								closeChannel(key.channel());
							}

						}
					} else {
						// When a select times out with nothing ready, every remaining channel is
						// closed, which cancels its key, so the loop ends instead of waiting
						// again.
						if (selector != null && selector.isOpen()) {
							Set<SelectionKey> keys = selector.keys();
	                         
							for (SelectionKey key : keys)
								closeChannel(key.channel());
						}
					}

				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit path. Setting selector back to null here is what lets the next
			// scanForServers get past its guard.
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
	 * Creates JmDNS and registers an FTP service listener. A creation failure is only printed, and
	 * jmDns keeps its old value, which is null after stopDiscovery.
	 */
	final void startDiscovery() {

		try {
			jmDns = JmDNS.create();
			browseServices(ServerType.FTP_SERVER, serviceListener);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Copies only the connection fields. The name stays unset, so the list shows the host, and
	 * passive mode and path keep the FtpServerInfo defaults; a guest (no user) keeps the anonymous
	 * login.
	 */
	final void openAsFtpServer(final ServerEntry server) {
		FtpServerInfo info = new FtpServerInfo();
		if (server.getUserName() != null) {
			info.setUsername(server.getUserName());
			info.setPassword(server.getPassword());
		}
		info.setHost(server.getAddress());
		info.setPort(server.getPort());

		((MainActivity) getActivity()).onFtpServerListItemClicked(info);

	}

	/**
	 * Closes and drops the JmDNS instance, and does nothing when none is running.
	 * RestartDiscoveryTask and StopDiscoveryTask call it from background threads.
	 */
	final void stopDiscovery() {
		if (jmDns != null) {
			if (serviceListener != null) {
				jmDns.removeServiceListener(serviceType, serviceListener);
				serviceListener = null;
			}

			try {
				jmDns.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			jmDns = null;
		}

	}

	/**
	 * Replaces ftpServers with the servers stored in MediaDatabase. Both branches copy the same
	 * list, one with addAll and one element by element.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void reloadServers() {
		ftpServers.clear();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			ftpServers.addAll(MediaDatabase.getInstance(getActivity()).getFtpServers());

		} else {
			Iterator<FtpServerInfo> iterator = MediaDatabase.getInstance(getActivity())
					.getFtpServers().iterator();
			while (iterator.hasNext()) {
				ftpServers.add(iterator.next());
			}

		}
	}

	/**
	 * Flags a still-running discovery thread to stop and forgets it, so the next refreshListView
	 * starts a new thread.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (discoveryThread != null
				&& discoveryThread.getState() != Thread.State.TERMINATED) {
			discoveryCancelled = true;
			discoveryThread = null;
		}

	}

	/**
	 * JmDNS is shut down on a separate thread so closing it doesn't block the UI thread. The lock
	 * taken in onCreate is released here.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		new Thread(new StopDiscoveryTask(this)).start();

		multicastLock.release();
	}

	/**
	 * Called after each add, edit or delete. It reloads saved servers, redraws, and starts a
	 * discovery thread unless one is still alive. The cancel flag is cleared before the thread
	 * starts so it isn't stopped at once.
	 */
	@Override
	public void refreshListView() {
		reloadServers();
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
		if (discoveryThread == null
				|| discoveryThread.getState() == Thread.State.TERMINATED) {
			discoveryThread = new Thread(new RestartDiscoveryTask(this));
			discoveryCancelled = false;
			discoveryThread.start();
		}
	}

}
