/*
 * Shows one list built from three blocks in order: servers found on the network, UPnP devices
 * whose name contains "toshiba wssd", and plain string entries. onCreate takes a multicast lock
 * and calls refreshListView. That call fills the device block from the activity's UPnP adapter and
 * starts a FlashAirScanThread, plus a PortScanRunnable thread when none is running. Worker threads
 * report servers through updateServerOnUi, which hands each one to DeviceUpdateRunnable on the UI
 * thread; the volatile stopped flag, set in onPause, ends scanSubnet's wait loop. Clicking a row
 * opens an SMB folder, after an optional credentials dialog, or the FlashAir root. onDestroy stops
 * mDNS browsing on a new thread and releases the lock.
 */
package com.jaltero.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.jaltero.servers.ServerEntry;
import com.jaltero.servers.ServerType;
import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.interfaces.IRefreshListView;
import com.jaltero.goodplayerpro.GoodPlayerApplication;
import com.jaltero.goodplayerpro.MainActivity;
import com.jaltero.goodplayerpro.MainActivity.UPnPDeviceItem;
import com.jaltero.network.NetBiosNameQuery;
import com.jaltero.upnp.UPnPDeviceListFragment;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fourthline.cling.model.meta.RemoteDeviceIdentity;

/**
 * Lists Toshiba wireless devices found on the local network.
 */
public class ToshibaServerListFragment extends SherlockListFragment implements IRefreshListView {
	private Button addButton = null;
	static String TAG = "ToshibaServerListFragment";
	private Dialog dialog = null;
	/**
	 * Lets the Wi-Fi interface deliver multicast packets, which mDNS needs. It is reference
	 * counted, so the single acquire in onCreate must be matched by the single release in
	 * onDestroy.
	 */
	WifiManager.MulticastLock multicastLock;
	ServerListAdapter adapter;
	/**
	 * First block of adapter positions. refreshListView clears it, and DeviceUpdateRunnable adds
	 * to or removes from it on the UI thread as results arrive.
	 */
	ArrayList<ServerEntry> savedServers = new ArrayList<ServerEntry>();
	private ArrayList<UPnPDeviceItem> devices;
	/**
	 * Last block of adapter positions. Clicking any of these rows opens the FlashAir root folder,
	 * whatever the entry holds.
	 */
	ArrayList<String> extraEntries = new ArrayList<String>();
	private Thread refreshThread;
	/**
	 * Written on the UI thread by onPause and refreshListView, and read by the scan loop on the
	 * worker thread, so it is volatile.
	 */
	private volatile boolean stopped = false;
	private UPnPDeviceListFragment.OnDeviceListItemClickListener upnpListener = null;

	/**
	 * Null whenever mDNS browsing is not running; SmbServiceListener checks this before requesting
	 * service info.
	 */
	javax.jmdns.JmDNS smbBrowser = null;
	private javax.jmdns.ServiceListener serviceListener = null;
	private String serviceType = "_smb._tcp.local.";

	/**
	 * Holds every channel opened by the current scan. A non-empty list means a scan is in
	 * progress, and scanSubnet's finally block closes and clears all of them.
	 */
	private ArrayList<SocketChannel> pendingChannels = new ArrayList<SocketChannel>();
	/**
	 * Non-null only while scanSubnet runs; the finally block closes it and sets it back to null.
	 */
	private Selector selector = null;
	/**
	 * Milliseconds. A select that finds no channel ready within this time closes all remaining
	 * connection attempts.
	 */
	private int selectTimeout = 3000;

	/**
	 * Creates a new instance of this fragment.
	 */
	public static ToshibaServerListFragment newInstance() {
		ToshibaServerListFragment fragment = new ToshibaServerListFragment();

		return fragment;
	}

	/**
	 * The adapter that we are going to use to display the devices
	 */
	public class ServerListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Positions run through savedServers, then devices, then extraEntries. With 2 saved, 1
			// device and 1 extra entry there are 4 rows, and position 3 maps to
			// extraEntries.get(0).
			return savedServers.size() + devices.size() + extraEntries.size();
		}

		@Override
		public Object getItem(int position) {
			if (position < savedServers.size()) {
				return savedServers.get(position);
			} else if (position < savedServers.size() + devices.size()) {
				return devices.get(position - savedServers.size());
			} else {
				return extraEntries.get(position - savedServers.size() - devices.size());
			}
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so ids shift whenever an earlier block grows or
			// shrinks.
			return position;
		}

		private class ViewHolder {
			View itemLayout;
			View thumbnail;
			TextView titleView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View rowView = convertView;
			// Inflates and caches the view lookups only when no recycled row is offered; otherwise
			// the holder stored in the row's tag is reused.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.upnp_device_list_item, parent, false);

				holder = new ViewHolder();
				holder.itemLayout = rowView.findViewById(R.id.list_file_item_layout);
				holder.thumbnail = rowView.findViewById(R.id.list_file_thumbnail);
				holder.titleView = (TextView) rowView.findViewById(R.id.list_file_title);

				rowView.setTag(holder);
			} else
				holder = (ViewHolder) rowView.getTag();

			// Get item
			getItem(position).toString();

			// Saved servers show their path (the mDNS or NetBIOS name), devices their toString,
			// and extra entries the string itself.
			String deviceName = null;
			if (position < savedServers.size()) {
				deviceName = savedServers.get(position).getPath();
			} else if (position < savedServers.size() + devices.size()) {
				deviceName = ((UPnPDeviceItem) getItem(position)).toString();
			} else {
				deviceName = (String) getItem(position);
			}

			Pattern pattern = Pattern.compile("^tsb-wadp-[a-z0-9]{4}.+$");
			Matcher matcher = pattern.matcher(deviceName.toLowerCase());

			// The icon follows the name. Wireless-adapter names get one icon. Names containing
			// "toshiba wssd" are cut to start at that phrase, so "My Toshiba WSSD 1" shows
			// "Toshiba WSSD 1". Everything else gets the FlashAir icon.
			if (deviceName != null && (matcher.matches())) {
				holder.thumbnail.setBackgroundDrawable(getActivity().getResources().getDrawable(
						R.drawable.wirelessadapter));

			} else if (deviceName.toLowerCase().contains("toshiba wssd")) {
				deviceName = deviceName.substring(deviceName.toLowerCase().indexOf("toshiba wssd"));
				holder.thumbnail.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.wirelessssd));

			} else {
				holder.thumbnail.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.flashair));
			}

			holder.titleView.setText(deviceName);

			return rowView;
		}

	}

	/**
	 * Looks up stored credentials for the clicked saved server. With no stored record it shows an
	 * empty credentials dialog; otherwise it opens the share at once, and a null user name means
	 * both credentials become empty strings.
	 */
	private void connectSavedServer(int pos) {
		ServerEntry server = (ServerEntry) getListAdapter().getItem(pos);
		// Check database
		ServerEntry dbEntry = MediaDatabase.getInstance(getActivity()).findServer(server);
		if (dbEntry == null) {
			showAuthDialog(server, false);

		} else {

			String userName = dbEntry.getUserName() != null ? dbEntry.getUserName() : "";
			String password = dbEntry.getUserName() != null ? dbEntry.getPassword() : "";
			openSmbFolder(server.getAddress(), userName, password);
		}

	}

	/**
	 * SAMBA_SERVER browses the SMB service type and every other type browses "_http._tcp.local.".
	 * It registers a new SmbServiceListener bound to serverType and does nothing while smbBrowser
	 * is null.
	 */
	private void browseServices(ServerType serverType, javax.jmdns.ServiceListener listener) {
		String serviceType = "_http._tcp.local.";
		switch (serverType) {
		case SAMBA_SERVER:
			serviceType = this.serviceType;
			break;
		default:
			break;
		}
		if (smbBrowser != null)
			smbBrowser.addServiceListener(serviceType, new SmbServiceListener(this, serverType));
	}

	/**
	 * Builds the credentials dialog: the positive button connects with the typed user name and
	 * password, and the negative button connects as guest. With needLoad the fields are pre-filled
	 * from the stored record when one exists; without it they start empty. The created dialog is
	 * kept in the dialog field.
	 */
	private void showAuthDialog(final ServerEntry server, final boolean needLoad) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		View customView = inflater.inflate(R.layout.add_auto_smb_server_info, null);
		EditText editUserName = (EditText) customView.findViewById(R.id.auto_smb_user_name_input);
		EditText editPassword = (EditText) customView.findViewById(R.id.auto_smb_password_input);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(customView)
				.setPositiveButton(R.string.smb_bonjour_connect,
						new CredentialsClickListener(this, editUserName, server, editPassword))
				.setNegativeButton(R.string.smb_bonjour_as_guest, new ConnectClickListener(this, server));
		dialog = builder.create();

		if (needLoad) {
			ServerEntry dbEntry = MediaDatabase.getInstance(getActivity()).findServer(server);
			if (dbEntry != null) {
				// Set data in edit boxes

				editUserName.setText(dbEntry.getUserName());
				editPassword.setText(dbEntry.getPassword());
			}

		} else {
			editUserName.setText("");
			editPassword.setText("");
		}

		dialog.show();
	}

	/**
	 * Called from worker threads. The update is posted to the UI thread, and it is dropped when
	 * the fragment has no activity, for example after detaching.
	 */
	void updateServerOnUi(ServerEntry server, boolean add, boolean addFromBonjour) {
		if (getActivity() != null)
			getActivity().runOnUiThread(new DeviceUpdateRunnable(this, server, add, addFromBonjour));
	}

	void openSmbFolder(String address, String userName, String password) {
		StringBuilder url = new StringBuilder();
		String[] urlParts = address.split("/");
		try {
			String encodedUserName = URLEncoder.encode(userName, "UTF-8");
			String encodedPassword = URLEncoder.encode(password, "UTF-8");
			int i = 0;
			for (String urlPart : urlParts) {
				urlParts[i] = URLEncoder.encode(urlPart, "UTF-8");
				i++;
			}

			i = 0;
			while (i < urlParts.length) {
				url.append(urlParts[i]).append("/");
				i++;
			}
			address = url.toString();
			password = encodedPassword;
			userName = encodedUserName;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
		SambaFileListFragment sambaFileListFragment = SambaFileListFragment.newInstance("smb://" + userName + ":"
				+ password + "@" + address);

		trans.replace(R.id.fragment_placeholder, sambaFileListFragment);
		trans.addToBackStack(null);

		trans.commit();
	}

	/**
	 * Shuts input, shuts output, closes the socket and then the channel, each in its own try, so
	 * one IOException does not stop the later steps. Channels that are not sockets are only
	 * closed.
	 */
	private void closeChannel(SelectableChannel channel) {
		if (channel instanceof SocketChannel) {
			Socket s = ((SocketChannel) channel).socket();
			try {
				if (!s.isInputShutdown())
					s.shutdownInput();
			} catch (IOException e) {
			}
			try {
				if (!s.isOutputShutdown())
					s.shutdownOutput();
			} catch (IOException e) {
			}
			try {
				s.close();
			} catch (IOException e) {
			}
		}
		try {
			channel.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Scans hosts 1 to 224 of the current local subnet for servers accepting
	 * connections on the given ports.
	 * 
	 * @param serverPorts the ports to try on each host
	 */
	void scanSubnet(int[] serverPorts) {
		// Does nothing when the fragment is detached or Wi-Fi is off or not connected.
		if (getActivity() == null) {
			return;
		}
		WifiManager wifiManager = (WifiManager) GoodPlayerApplication.getAppContext().getSystemService(
				Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled() || !StorageUtil.isWifiConnected(getActivity()))
			return;
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		// A scan still running keeps its selector and channels: returning inside the try below
		// would close them in its finally.
		if (selector != null)
			return;
		try {
			InetAddress inetAddress = InetAddress.getLocalHost();
			if (inetAddress instanceof Inet4Address) {
				// Only supports IpV4 for now
				int ip = wifiInfo.getIpAddress();
				String ipString = Formatter.formatIpAddress(ip);
				String ipBase = ipString.substring(0, ipString.lastIndexOf('.') + 1);

				if (selector == null) {
					selector = Selector.open();
				} else if (selector.isOpen()) {
					// To avoid opening more
					return;
				}
				// Also returns when onPause has set stopped, or when channels from an earlier
				// attempt are still listed.
				if (stopped || selector == null || pendingChannels.size() > 0) {
					// Stopping or already scanning
					return;
				}
				// prepare
				for (int i = 1; i < 225; i++) {
					for (int serverPort : serverPorts) {
						SocketChannel channel = SocketChannel.open();
						pendingChannels.add(channel);
						InetSocketAddress socketAddress = new InetSocketAddress(ipBase + i, serverPort);
						channel.configureBlocking(false);
						channel.connect(socketAddress);
						@SuppressWarnings("unused")
						SelectionKey key = channel.register(selector, SelectionKey.OP_CONNECT, socketAddress);
					}
				}
				// check
				while (!stopped && selector.keys().size() > 0) {
					if (selector.select(selectTimeout) > 0) {
						for (Iterator<SelectionKey> iter = selector.selectedKeys().iterator(); iter.hasNext();) {
							SelectionKey key = iter.next();
							try {
								iter.remove();
								if (key.isConnectable()) {
									// The key is cancelled before finishConnect, so this channel
									// is never selected again, whether it connected or not.
									key.cancel();
									SocketChannel channel = (SocketChannel) key.channel();
									if (!channel.finishConnect()) {
										// unable to connect
										continue;
									}
									Logger.debug(TAG, "isConnectable" + key.attachment().toString());
									String[] address = (key.attachment().toString().substring(1).split(":"));
									ServerEntry server = new ServerEntry();
									// Ports 445 and 139 mark an SMB server and port 21 an FTP
									// server.
									switch (Integer.valueOf(address[1])) {
									case 445:
									case 139:
										server.setType(ServerType.SAMBA_SERVER);
										break;
									case 21:
										server.setType(ServerType.FTP_SERVER);
										break;
									}

									server.setAddress(address[0]);
									NetBiosNameQuery netBiosQuery = new NetBiosNameQuery(address[0]);
									// Prefers the NetBIOS name the host answers with and falls
									// back to a reverse DNS lookup of the address.
									server.setPath(netBiosQuery.queryName() != null ? netBiosQuery.queryName()
											: InetAddress.getByName(address[0]).getHostName());
									server.setPort(address[1]);

									updateServerOnUi(server, true, false);
								}

							} catch (IOException e) {
								// Connection failed
								continue;
							} finally {
								// Each selected channel is closed here, whether it connected,
								// failed or threw.
								closeChannel(key.channel());
							}
						}
					} else {
						// select timed out, close connections
						if (selector != null && selector.isOpen()) {
							Set<SelectionKey> keys = selector.keys();
							for (SelectionKey key : keys) {
								closeChannel(key.channel());
							}
						}
					}
				}
			}
		} catch (IOException e) {
			// network problem
			e.printStackTrace();
		} catch (ClosedSelectorException e) {
		} finally {
			// Make sure selectors and their channels are closed
			try {
				Logger.debug(TAG, "select channel done !");
				// close all from pendingChannels
				for (SocketChannel channel : pendingChannels) {
					closeChannel(channel);
				}
				pendingChannels.clear();
				if (selector != null) {
					selector.close();
					selector = null;
				}

			} catch (IOException e) {

			}
		}
	}

	private void openUpnpDevice(int devicePosition) {
		MainActivity activity = (MainActivity) getActivity();

		UPnPDeviceItem item = devices.get(devicePosition);

		@SuppressWarnings("unchecked")
		ArrayAdapter<UPnPDeviceItem> adapter = (ArrayAdapter<UPnPDeviceItem>) activity.getDeviceListAdapter();

		String descriptorUrl = ((RemoteDeviceIdentity) item.getDevice().getIdentity()).getDescriptorURL().toString().trim();
		if (descriptorUrl.startsWith("http://") && descriptorUrl.endsWith(".xml")) {
			final String address = descriptorUrl.substring(7, descriptorUrl.lastIndexOf(":"));
			final ServerEntry server = new ServerEntry();
			server.setType(ServerType.SAMBA_SERVER);
			server.setAddress(address);
			server.setPath(item.toString());
			server.setUserName("admin");
			server.setPassword("");

			// Check database
			ServerEntry dbEntry = MediaDatabase.getInstance(getActivity()).findServer(server);
			if (dbEntry == null) {
				showAuthDialog(server, false);

			} else {

				String userName = dbEntry.getUserName() != null ? dbEntry.getUserName() : "";
				String password = dbEntry.getUserName() != null ? dbEntry.getPassword() : "";
				openSmbFolder(server.getAddress(), userName, password);
			}
		}

	}

	/**
	 * On IOException the error is only printed, and smbBrowser stays null when creation failed, so
	 * later listener registrations are skipped.
	 */
	final void startSmbBrowsing() {
		try {
			smbBrowser = javax.jmdns.JmDNS.create();
			browseServices(ServerType.SAMBA_SERVER, serviceListener);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Open FlashAir root folder
	 */
	private void openRootFolder(int pos) {
		// The position is ignored; "/" is passed as both arguments of the new FlashAir fragment.
		final String path = "/";
		FlashAirFileListFragment flashAirRootFolderFragment = FlashAirFileListFragment.newInstance(path, path);
		FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
		trans.replace(R.id.fragment_placeholder, flashAirRootFolderFragment);
		trans.addToBackStack(null);
		trans.commit();
	}

	/**
	 * Closes JmDNS and sets smbBrowser to null, so a second call does nothing.
	 */
	final void stopSmbBrowsing() {
		if (smbBrowser != null) {
			if (serviceListener != null) {
				smbBrowser.removeServiceListener(serviceType, serviceListener);
				serviceListener = null;
			}
			try {
				smbBrowser.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			smbBrowser = null;
		}
	}

	protected boolean onContextAction(MenuItem item, int pos) {
		Object clicked = getListAdapter().getItem(pos);

		// 0 is a saved server, 1 is a UPnP device, and 2 is an extra entry, which neither menu
		// action handles.
		int type = pos < savedServers.size() ? 0 : ((pos < savedServers.size() + devices.size()) ? 1 : 2);

		switch (item.getItemId()) {
		case R.id.edit_server_info:

			// Edit opens the credentials dialog pre-filled from the database. A device is first
			// turned into an SMB entry from its descriptor URL, using the same parsing as
			// openUpnpDevice.
			if (type == 0) {
				// Recently accessed device list

				this.showAuthDialog((ServerEntry) clicked, true);
			} else if (type == 1) {
				// Local device list
				int devicePosition = pos - savedServers.size();

				UPnPDeviceItem deviceItem = devices.get(devicePosition);
				@SuppressWarnings("unchecked")
				ArrayAdapter<UPnPDeviceItem> adapter = (ArrayAdapter<UPnPDeviceItem>) ((MainActivity) getActivity())
						.getDeviceListAdapter();
				String descriptorUrl = ((RemoteDeviceIdentity) deviceItem.getDevice().getIdentity()).getDescriptorURL().toString()
						.trim();
				if (descriptorUrl.startsWith("http://") && descriptorUrl.endsWith(".xml")) {
					String address = descriptorUrl.substring(7, descriptorUrl.lastIndexOf(":"));
					ServerEntry server = new ServerEntry();
					server.setType(ServerType.SAMBA_SERVER);
					server.setAddress(address);
					server.setPath(deviceItem.toString());

					ServerEntry dbEntry = MediaDatabase.getInstance(getActivity()).findServer(server);

					this.showAuthDialog(server, true);
				}
			}
			break;
		case R.id.delete_server_info:
			// Delete removes the stored record (for a device, the one keyed by its descriptor
			// address and name) and then rebuilds the whole list.
			if (type == 0) {
				MediaDatabase.getInstance(getActivity()).deleteServer((ServerEntry) clicked);
			} else if (type == 1) {
				// Local device list
				int devicePosition = pos - savedServers.size();

				UPnPDeviceItem deviceItem = devices.get(devicePosition);
				@SuppressWarnings("unchecked")
				ArrayAdapter<UPnPDeviceItem> adapter = (ArrayAdapter<UPnPDeviceItem>) ((MainActivity) getActivity())
						.getDeviceListAdapter();
				String descriptorUrl = ((RemoteDeviceIdentity) deviceItem.getDevice().getIdentity()).getDescriptorURL().toString()
						.trim();
				if (descriptorUrl.startsWith("http://") && descriptorUrl.endsWith(".xml")) {
					String address = descriptorUrl.substring(7, descriptorUrl.lastIndexOf(":"));
					ServerEntry server = new ServerEntry();
					server.setType(ServerType.SAMBA_SERVER);
					server.setAddress(address);
					server.setPath(deviceItem.toString());

					// Check database
					MediaDatabase.getInstance(getActivity()).deleteServer(server);

				}

			}

			this.refreshListView();
			break;
		}
		// Always returns true, so onContextItemSelected only reaches super when no menu info is
		// present.
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Make sure that the main activity has implemented
			// the callback interface. If not, it throws an exception

			// Get the listener
			upnpListener = (UPnPDeviceListFragment.OnDeviceListItemClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnListItemSelectedListener");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (info != null) {
			if (onContextAction(item, info.position)) {
				// handled
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate");

		// devices must exist before the adapter is set, since getCount reads it.
		devices = new ArrayList<UPnPDeviceItem>();
		this.adapter = new ServerListAdapter();
		setListAdapter(this.adapter);

		multicastLock = ((WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE))
				.createMulticastLock("mylockthereturn");
		multicastLock.setReferenceCounted(true);
		multicastLock.acquire();

		// Requires the host to be a MainActivity, because refreshListView casts it to read the
		// device adapter.
		refreshListView();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.server_info_edit, menu);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getSherlockActivity().getSupportActionBar().setTitle(R.string.toshiba_client);

		View view = inflater.inflate(R.layout.network_server_list, container, false);

		addButton = (Button) view.findViewById(R.id.add_shared_server);
		// The add-server button from the shared layout is hidden on this screen.
		addButton.setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// Browsing is stopped on a separate thread so the JmDNS shutdown stays off the main
		// thread. The lock is released once, matching the acquire in onCreate.
		Thread t = new Thread(new CleanupRunnable(this));
		t.start();
		multicastLock.release();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Saved servers connect over SMB, devices open through their descriptor, and the last
		// block opens the FlashAir root.
		int type = position < savedServers.size() ? 0 : 1;
		if (type == 0) {
			this.connectSavedServer(position);
		} else if (position < savedServers.size() + devices.size()) {
			openUpnpDevice(position - savedServers.size());
		} else {
			openRootFolder(position - savedServers.size() - devices.size());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Setting stopped ends the scan loop. Dropping the thread reference lets the next
		// refreshListView start a new scan. If the thread already ended, neither happens.
		if (refreshThread != null && refreshThread.getState() != Thread.State.TERMINATED) {
			stopped = true;
			refreshThread = null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		registerForContextMenu(getListView());
	}

	@Override
	public void refreshListView() {

		MainActivity activity = (MainActivity) getActivity();
		@SuppressWarnings("unchecked")
		ArrayAdapter<UPnPDeviceItem> adapter = (ArrayAdapter<UPnPDeviceItem>) activity.getDeviceListAdapter();

		// Saved servers are cleared and rebuilt from scan results. Devices are copied from the
		// activity's UPnP adapter, keeping only names that contain "toshiba wssd" in any case.
		savedServers.clear();

		devices.clear();

		for (int i = 0; i < adapter.getCount(); i++) {
			UPnPDeviceItem item = adapter.getItem(i);

			if (item.toString().toLowerCase().contains("toshiba wssd")) {
				devices.add(item);
			}
		}
		this.adapter.notifyDataSetChanged();

		// A FlashAir scan starts on every call, but a new port scan starts only when no earlier
		// one is still running; stopped is reset first so the new loop can run.
		new FlashAirScanThread(this).start();

		if (refreshThread == null || refreshThread.getState() == Thread.State.TERMINATED) {
			refreshThread = new Thread(new PortScanRunnable(this));

			stopped = false;
			refreshThread.start();
		}

	}

}
