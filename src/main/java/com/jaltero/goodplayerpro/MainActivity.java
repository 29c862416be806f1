/*
 * Hosts the main screen: a sliding sidebar whose entries swap top-level pages into one fragment
 * placeholder, along with the action bar menu, an ad banner and an info area driven by broadcasts.
 * Sidebar and server-list clicks become fragment transactions. Network pages reach shared state
 * through this activity's getters: the UPnP service binding and device adapter, the WebDAV
 * HttpClient and the FTPClient. A private handler serializes UI work: switching pages, closing the
 * menu, delayed media library loads and thumbnail jobs after library updates. Call order across
 * the lifecycle matters: onPause stops the library, saves the page key and releases services, and
 * onResume and onPostResume rebind, reload and restore the saved page.
 */
package com.jaltero.goodplayerpro;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jaltero.ftp.FtpFileListFragment;
import com.jaltero.ftp.FtpServerInfo;
import com.jaltero.goodplayer.BaseHandler;
import com.jaltero.goodplayer.MediaDatabase;
import com.jaltero.goodplayer.MediaItem;
import com.jaltero.goodplayer.MediaLibrary;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.Thumbnailer;
import com.jaltero.goodplayer.UiUtils;
import com.jaltero.goodplayer.gui.CompatErrorActivity;
import com.jaltero.goodplayer.gui.HustAboutActivity;
import com.jaltero.goodplayer.gui.PreferencesActivity;
import com.jaltero.goodplayer.gui.SearchActivity;
import com.jaltero.goodplayer.gui.SidebarAdapter;
import com.jaltero.goodplayer.interfaces.IActionModeListener;
import com.jaltero.goodplayer.interfaces.IRefreshListView;
import com.jaltero.goodplayer.interfaces.IServiceConnectedCallback;
import com.jaltero.goodplayer.interfaces.ISortable;
import com.jaltero.localfolder.FolderListFragment;
import com.jaltero.localfolder.LocalFileListFragment;
import com.jaltero.localfolder.PlaylistFragment;

import com.jaltero.servers.SharedServerListFragment;
import com.jaltero.device.ToshibaServerListFragment;
import com.jaltero.upnp.UPnPDeviceListAdapter;
import com.jaltero.upnp.UPnPDeviceListFragment;
import com.jaltero.upnp.UPnPFileListFragment;
import com.jaltero.util.Logger;
import com.jaltero.util.StorageUtil;
import com.jaltero.webdav.WebDavFileListFragment;
import com.jaltero.webdav.WebDavServerListFragment;
import com.slidingmenu.lib.SlidingMenu;

import it.sauronsoftware.ftp4j.FTPClient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;
import org.videolan.libvlc.LibVlcException;
import org.videolan.libvlc.LibVlcUtil;

public class MainActivity extends SherlockFragmentActivity implements
		WebDavServerListFragment.WebDavServerListListener,
		IServiceConnectedCallback, UPnPDeviceListFragment.OnDeviceListItemClickListener {
	public final static String TAG = "MainActivity";

	/**
	 * Reaches the activity through BaseHandler and checks getOwner for null on every message, so
	 * messages still queued after the owner is gone do nothing.
	 */
	private static class ActivityHandler extends BaseHandler<MainActivity> {
		public ActivityHandler(MainActivity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = getOwner();
			if(activity == null)
				return;

			switch (msg.what) {
			case 2:
				activity.infoLayout.setVisibility(View.VISIBLE);
				break;
			// Expects msg.obj to be a SidebarAdapter.SidebarItem; its key picks the cached page
			// fragment and also becomes the fragment tag that onPostResume matches against sidebar
			// keys.
			case 3:
				FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
				final SidebarAdapter.SidebarItem item = (SidebarAdapter.SidebarItem) msg.obj;
				Fragment fragment = activity.getSidebarFragment(item.key);

				// 扫描云端设备
				if (fragment instanceof UPnPDeviceListFragment
						|| fragment instanceof SharedServerListFragment
						|| fragment instanceof ToshibaServerListFragment) {
					// Device-list pages need the UPnP service; any other page releases it, so the
					// binding is held only while such a page is chosen.
					activity.bindUPnPService();
				} else {
					activity.unbindUPnPService();
				}

				// support-v4 r7 would remove a page replaced by itself, as after popping its sub-pages.
				if (fragment != activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder))
					ft.replace(R.id.fragment_placeholder, fragment, item.key);
				// The transaction is committed even when nothing was replaced, so picking the page
				// already shown still goes on to close the menu.
				ft.commit();
				// 关闭左菜单
				activity.handler.sendEmptyMessageDelayed(4, 100);
				break;
			// What 4 is posted 100 ms after a page switch and slides the menu closed so the new
			// page becomes visible.
			case 4:
				activity.slidingMenu.showContent();
				break;
			// What 5 forces a library reload with the true flag; onCreate posts it 700 ms after
			// start.
			case 5:
				MediaLibrary.getInstance(activity).loadMediaItems(activity, true);
				break;
			// MediaLibrary sends this to handlers added in onResume; the library's current item
			// list is handed to updateThumbnailer.
			case MediaLibrary.MEDIA_ITEMS_UPDATED:
				activity.updateThumbnailer(MediaLibrary.getInstance(
						GoodPlayerApplication.getAppContext()).getMediaItems());
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Root view from R.layout.sliding_menu, holding both the page content and the sidebar.
	 */
	SlidingMenu slidingMenu;
	/**
	 * Backs the sidebar list and caches one fragment per sidebar key, returned by
	 * getSidebarFragment and refilled in onPostResume.
	 */
	private SidebarAdapter sidebarAdapter;

	/** Reference Views **/
	View infoLayout;
	ProgressBar infoProgress;
	TextView infoText;
	private ActionBar actionBar;
	/**
	 * Sidebar key of the page to show; stored under "fragment" in the activity's private
	 * preferences, with "video" as the default.
	 */
	String fragmentName;

	private SharedPreferences preferences;
	
	//广告
	private AdView adView;

	/** Fragments **/
	private Fragment getSidebarFragment(String key) {
		return sidebarAdapter.getFragment(key);
	}

	/**
	 * Registers default media folders with MediaDatabase on first run. From Froyo on, the
	 * platform's public Movies, Music and Downloads directories are used; older builds append the
	 * same names to the storage root. Only the Movies folder is created when missing. The others,
	 * and the root-level Video folder, are added only if they already exist, so addDir is never
	 * given a path that was absent at that moment.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private void prepareMediaFolders() {
		MediaDatabase db = MediaDatabase.getInstance(this);
		String externalMoviesFolder = null;
		String externalMusicFolder = null;
		String externalDownloadFolder = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			externalMoviesFolder = Environment
					.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_MOVIES).getAbsolutePath();
			externalMusicFolder = Environment
					.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_MUSIC).getAbsolutePath();
			externalDownloadFolder = Environment
					.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		} else {
			externalMoviesFolder = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/Movies";
			externalMusicFolder = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/Music";
			externalDownloadFolder = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/Download";
		}
		String videoFolder = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/Video";

		// mkdirs can fail; the exists check that follows then skips the folder instead of
		// registering it.
		File movies = new File(externalMoviesFolder);
		if (!movies.exists())
			movies.mkdirs();

		if (new File(externalMoviesFolder).exists()) {
			db.addDir(externalMoviesFolder);
		}
		if (new File(externalMusicFolder).exists()) {
			db.addDir(externalMusicFolder);
		}
		if (new File(externalDownloadFolder).exists()) {
			db.addDir(externalDownloadFolder);
		}
		if (new File(videoFolder).exists()) {
			db.addDir(videoFolder);
		}
	}

	/**
	 * These static helpers let any component drive the info area by broadcasting the actions
	 * registered in onCreate. They send through the application context, and a null context sends
	 * nothing.
	 */
	public static void hideProgressBar(Context context) {
		if (context != null) {
			Intent intent = new Intent();
			intent.setAction("org.videolan.vlc.gui.HideProgressBar");
			context.getApplicationContext().sendBroadcast(intent);
		}
	}

	private final BroadcastReceiver progressReceiver = new ProgressBarReceiver(this);

	/**
	 * The text, progress and max travel as extras of the ShowTextInfo action, for example some
	 * text with progress 3 and max 10.
	 */
	public static void sendTextInfo(Context context, String info, int progress,
			int max) {
		if (context != null) {
			Intent intent = new Intent();
			intent.setAction("org.videolan.vlc.gui.ShowTextInfo");
			intent.putExtra("info", info);
			intent.putExtra("progress", progress);
			intent.putExtra("max", max);
			context.getApplicationContext().sendBroadcast(intent);
		}
	}

	public static void showProgressBar(Context context) {
		if (context != null) {
			Intent intent = new Intent();
			intent.setAction("org.videolan.vlc.gui.ShowProgressBar");
			context.getApplicationContext().sendBroadcast(intent);
		}
	}

	/**
	 * Clearing is expressed as a null text with progress 0 of 100.
	 */
	public static void clearTextInfo(Context context) {
		sendTextInfo(context, null, 0, 100);
	}

	/**
	 * The behind offset is the part of the screen left uncovered while the menu is open, so the
	 * menu keeps 208 density units of width. Example: if the width converts to 360, the offset is
	 * 152 converted back to pixels. This runs in onCreate and on every configuration change
	 * because rotation changes the width.
	 */
	private void updateSlidingMenuOffset() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth(); // deprecated
        int finalWidth = UiUtils.convertPxToDp(width) - 208;
        slidingMenu.setBehindOffset(UiUtils.convertDpToPx(finalWidth));
	}

	/**
	 * Pending jobs are cleared first, so a new list replaces the queue instead of extending it.
	 * Only items whose getType() is 0 or 1 and that lack a thumbnail are queued, then the
	 * thumbnailer is started. With no thumbnailer the list is still walked but nothing is queued.
	 */
	public void updateThumbnailer(ArrayList<MediaItem> list) {
		Logger.debug(TAG, "updateThumbnailer");
		if (thumbnailer != null) {
			thumbnailer.clearJobs();
		} else {
			Logger.warn(TAG, "Can't generate thumbnails, the thumbnailer is missing");
		}

		for (MediaItem mediaItem : list) {
			if ((mediaItem.getType() == 0 || mediaItem.getType() == 1)
					&& thumbnailer != null && !mediaItem.hasThumbnail()) {
				thumbnailer.addJob(mediaItem);
			}
		}
		if (thumbnailer != null)
			thumbnailer.start();
	}

	/**
	 * Uses the private preferences file named after TAG, the same one onPause writes, not the
	 * default preferences.
	 */
	private void loadFragmentPreference() {
		SharedPreferences pref = getSharedPreferences(TAG, MODE_PRIVATE);
		fragmentName = pref.getString("fragment", "video");
	}

	/**
	 * The list keeps each observer until removeUPnPDeviceListListener is called; adding the same
	 * one twice stores two entries, and it is then refreshed twice.
	 */
	public void addUPnPDeviceListListener(DeviceObserver deviceListener) {
		deviceListeners.add(deviceListener);
	}

	/**
	 * Binds through the application context, so unbindUPnPService unbinds through that context
	 * too. Binding is asynchronous, so upnpService may still be null right after this call.
	 */
	public void bindUPnPService() {
		getApplicationContext().bindService(
				new Intent(MainActivity.this, AndroidUpnpServiceImpl.class),
				upnpServiceConnection,
				Context.BIND_AUTO_CREATE
				);
	}

	public UPnPDeviceItem getCurrentDevice() {
		return currentDevice;
	}

	public com.jaltero.ftp.FtpServerInfo getCurrentFtpServerInfo() {
		return ftpServerInfo;
	}

	/**
	 * Fragments get the shared adapter created in onCreate. Before that, each call returns a fresh
	 * empty adapter that is not kept, so anything added to it is lost.
	 */
	public ListAdapter getDeviceListAdapter() {
		// Reuse the device adapter
		if (deviceListAdapter != null) {
			return deviceListAdapter;
		} else {
			return new ArrayAdapter<UPnPDeviceItem>(this,
					android.R.layout.simple_list_item_1);
		}
	}

	public FTPClient getFtpClient() {
		return ftpClient;
	}

	public AndroidUpnpService getUpnpService() {
		return upnpService;
	}

	public org.apache.commons.httpclient.HttpClient getWebDavHttpClient() {
		return webDavHttpClient;
	}

	/**
	 * Request code 1 is the preferences screen opened from the menu. Result 2 reloads the media
	 * library. Result 3 finishes and starts this activity again with CLEAR_TOP and
	 * REORDER_TO_FRONT, so the new instance rereads its theme and rebuilds its layout. Any other
	 * code is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		case 1: // PreferencesActivity returns
			switch (resultCode) {
			case 2:
				MediaLibrary.getInstance(this).loadMediaItems(this, true);
				break;
			case 3:
				Intent restartAMLFromPreferences = new Intent(this,
						MainActivity.class);
				restartAMLFromPreferences
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				restartAMLFromPreferences
						.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				finish();
				startActivity(restartAMLFromPreferences);
				break;
			}
			break;
		}
	}

	/**
	 * Back works in three stages: pop a sub-page from the back stack, else open the sidebar, else
	 * leave. Only the last stage stops the audio service, and only when the enable_background
	 * preference is off.
	 */
	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			super.onBackPressed();
		} else if (!slidingMenu.isMenuShowing()) {
			slidingMenu.showMenu();
		} else {
			SharedPreferences mPreferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			boolean backgroundEnabled = mPreferences.getBoolean(
					"enable_background", false);
			/* Stop playback unless background playback is enabled */
			if (! backgroundEnabled)
				AudioServiceController.getInstance().stopService();
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateSlidingMenuOffset();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme must be set before super.onCreate and any inflation; an app_theme of "0"
		// selects the white theme and any other value selects the black one.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		//设置皮肤
		if(preferences.getString("app_theme", "0").equals("0"))
			setTheme(R.style.Theme_GoodPlayerWhite);
		else
			setTheme(R.style.Theme_GoodPlayerBlack);
		
		// On an unsupported CPU the error screen is started and this activity finishes.
		// super.onCreate is still called because Android requires it before onCreate returns, and
		// nothing after this point runs.
		if (!LibVlcUtil.hasCompatibleCPU(this)) {
			Logger.error(TAG, LibVlcUtil.getErrorMsg());
			Intent i = new Intent(this, CompatErrorActivity.class);
			startActivity(i);
			finish();
			super.onCreate(savedInstanceState);
			return;
		}

		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(TAG, "package info not found.");
		}
		if (pi != null) {
			installedVersionCode = pi.versionCode;
		}
		// first_run holds the version code of the last launch, and firstRun is true when it
		// differs. Example: a fresh install reads the default -1 against version 12, sets firstRun
		// and writes 12, so the next launch of that version is not a first run. If package info is
		// unreadable, both values are -1 and firstRun stays false.
		firstRun = preferences.getInt("first_run", -1) != installedVersionCode;
		if (firstRun) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("first_run", installedVersionCode);
			editor.commit();
		}
		
		// A LibVLC init failure also goes to the error screen, this time with the runtimeError and
		// message extras, and returns early the same way.
		try {
			UiUtils.initLibVlc();
		} catch (LibVlcException e)
		{
			e.printStackTrace();
			//提示用户
			Intent i = new Intent(this, CompatErrorActivity.class);
			i.putExtra("runtimeError", true);
			i.putExtra("message", "JNI nativate init error!!");
			startActivity(i);
			finish();
			super.onCreate(savedInstanceState);
			return;
		}
		
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.sliding_menu);

		// Set up the sliding menu.
		slidingMenu = (SlidingMenu) findViewById(R.id.sliding_menu);
		updateSlidingMenuOffset();

		View content = LayoutInflater.from(this).inflate(R.layout.hust_main,
				null);
		slidingMenu.setContent(content);
		View sidebar = LayoutInflater.from(this).inflate(R.layout.sidebar, null);
		ListView sidebarList = (ListView) sidebar.findViewById(android.R.id.list);
		sidebarList.setFooterDividersEnabled(true);
		sidebarAdapter = new SidebarAdapter(this);
		sidebarList.setAdapter(sidebarAdapter);
		slidingMenu.setMenu(sidebar);

		/** Instantiate the main layout **/
		infoLayout = content.findViewById(R.id.info_layout);
		infoProgress = (ProgressBar) content.findViewById(R.id.info_progress);
		infoText = (TextView) content.findViewById(R.id.info_text);

		/* Creation */
		actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		// Set up the action bar.
		actionBar.setDisplayHomeAsUpEnabled(true);

		/* Pad the app icon */
		ImageView mAppIcon = (ImageView) findViewById(UiUtils.isHoneycombOrLater() ? android.R.id.home
				: R.id.abs__home);
		// The icon lookup can find nothing, depending on which action bar is in use; padding is
		// then skipped.
		if (mAppIcon != null) {
			mAppIcon.setPadding(20, 0, 0, 0);
		}
		
		sidebarList.setOnItemClickListener(new SidebarItemClickListener(this, sidebarList));

		// On first run, default folders are registered only if external storage is mounted, and a
		// MenuRunnable is posted after 500 ms either way.
		if (firstRun) {
			// add default media dirs if they exist
			if (StorageUtil.isExternalStorageMounted()) {
				prepareMediaFolders();
			} else {
				Toast.makeText(this, R.string.sdcard_not_available,
						Toast.LENGTH_LONG).show();
			}
			
			handler.postDelayed(new MenuRunnable(this), 500);
		}
		// The three actions match the static helpers above; onDestroy unregisters this receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("org.videolan.vlc.gui.ShowProgressBar");
		filter.addAction("org.videolan.vlc.gui.HideProgressBar");
		filter.addAction("org.videolan.vlc.gui.ShowTextInfo");
		registerReceiver(progressReceiver, filter);

		loadFragmentPreference();

		// Created before any device page can bind the service, so getDeviceListAdapter and the
		// refresh action share this one adapter.
		deviceListAdapter = new UPnPDeviceListAdapter(this);
		initWebDavClient();
		
		handler.sendMessageDelayed(handler.obtainMessage(5), 700);

		// Handle intent
		Intent intent = getIntent();
		// A launching VIEW or SEARCH intent is handled here. handleIntent then clears the intent,
		// so the later onServicesConnected call finds null and does nothing.
		handleIntent(intent);
		
		thumbnailer = new Thumbnailer(this, getWindowManager().getDefaultDisplay());
		
		// The banner is added to adview_layout and loaded at once; onPause, onResume and onDestroy
		// forward the matching lifecycle calls to it.
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		FrameLayout layout = (FrameLayout)this.findViewById(R.id.adview_layout);
		layout.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	/**
	 * On Honeycomb and later, the search item gets a platform SearchView wired to this activity's
	 * searchable configuration. On older versions the item stays plain, and onOptionsItemSelected
	 * opens SearchActivity instead.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.media_library, menu);

		if (UiUtils.isHoneycombOrLater()) {
			// Get the SearchView and set the searchable configuration
			SearchView searchView = new SearchView(this);
			SearchManager searcher = (SearchManager) getSystemService(SEARCH_SERVICE);
			MenuItem searchItem = menu.findItem(R.id.ml_menu_search);
			searchItem.setActionView(searchView);
			searchView.setSearchableInfo(searcher
					.getSearchableInfo(getComponentName()));

		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException when the receiver was never registered,
	 * as when onCreate returned early on a CPU or LibVLC failure; that case is swallowed.
	 */
	@Override
	protected void onDestroy() {
    	if(adView != null)
    		adView.destroy();
		super.onDestroy();
		try {
			unregisterReceiver(progressReceiver);
		}catch (IllegalArgumentException e) {}
		if (thumbnailer != null) {
			thumbnailer.stop();
		}
		if (thumbnailer != null) {
			thumbnailer.clearJobs();
		}
	}

	/**
	 * Remembers the picked device, which getCurrentDevice exposes, then opens a
	 * UPnPFileListFragment for id "0" on the back stack, so Back returns to the device list.
	 */
	@Override
	public void onDeviceListItemClicked(int position) {
		currentDevice = deviceListAdapter.getItem(position);

		UPnPFileListFragment fragment = UPnPFileListFragment.newInstance("0");
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_placeholder,
				fragment);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * A null server is ignored. One FTPClient is created lazily and reused for every server picked
	 * after that.
	 */
	public void onFtpServerListItemClicked(FtpServerInfo ftpServerInfo) {
		if (ftpServerInfo != null) {
			if (ftpClient == null) {
				ftpClient = new FTPClient();
			}
			MainActivity.this.ftpServerInfo = ftpServerInfo;
			
			// The page gets only the host and the root path; this activity keeps the client and
			// server info, exposed through getFtpClient and getCurrentFtpServerInfo.
			FtpFileListFragment fragment = FtpFileListFragment.newInstance(
					MainActivity.this.ftpServerInfo.getHost(), "/");
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_placeholder,
					fragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
	}

	/**
	 * A new intent is only stored here; handleIntent runs on it when onServicesConnected is next
	 * called.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
	}

	/**
	 * Every item, handled or not, returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Refresh
		case R.id.ml_menu_refresh:
			/* Refresh the current fragment */
			Fragment fragment = getSupportFragmentManager().findFragmentById(
					R.id.fragment_placeholder);

			// On device pages, a refresh drops every known remote device, empties the shared
			// adapter, starts a new search and tells each observer. Without a bound service the
			// whole refresh stops at the break, including the steps below.
			if (fragment != null
					&& (fragment instanceof UPnPDeviceListFragment || fragment instanceof ToshibaServerListFragment)) {
				if(upnpService == null) break;
				upnpService.getRegistry().removeAllRemoteDevices();
				deviceListAdapter.clear();
				upnpService.getControlPoint().search();
				for (DeviceObserver observer : deviceListeners) {
					observer.refresh();
				}
			}
			
			// Local media pages trigger a library reload with the true flag.
			if (fragment != null
					&& (fragment instanceof FolderListFragment
							|| fragment instanceof LocalFileListFragment
							|| fragment instanceof PlaylistFragment
							|| fragment instanceof com.jaltero.goodplayer.gui.video.VideoFragment)) {
				MediaLibrary.getInstance(this).loadMediaItems(this, true);
			}

			// Any page implementing IRefreshListView also refreshes its list, on top of the steps
			// above.
			if (fragment instanceof IRefreshListView) {
				((IRefreshListView) fragment).refreshListView();
			}
			break;
		// On Honeycomb and later the SearchView handles search, so this item does nothing here.
		case R.id.ml_menu_search:
			if (!UiUtils.isHoneycombOrLater()) {
				startActivity(new Intent(this, SearchActivity.class));
			}
			break;
		case R.id.ml_menu_edit:
			if (slidingMenu.isMenuShowing())
				slidingMenu.showContent();

			Fragment f = getSupportFragmentManager().findFragmentById(
					R.id.fragment_placeholder);
			if (f != null && f instanceof IActionModeListener) {
				((IActionModeListener) f).startActionMode();
			}
			break;
		// Both sort items reach the page as a single code: 0 for name, 1 for size.
		case R.id.ml_menu_sortby_name:
		case R.id.ml_menu_sortby_size:
			/* Sort by name or size */
			Fragment currentFragment = getSupportFragmentManager().findFragmentById(
					R.id.fragment_placeholder);
			if (currentFragment != null
					&& currentFragment instanceof ISortable) {
				((ISortable) currentFragment)
						.sortBy(item.getItemId() == R.id.ml_menu_sortby_name ? 0
								: 1);
			}
			break;
		case R.id.ml_menu_about:
			startActivity(new Intent(this, HustAboutActivity.class));
			break;
		case R.id.ml_menu_preferences:
			startActivityForResult(
					new Intent(this, PreferencesActivity.class), 1);
			break;
		// Quit stops the audio service whatever the background playback preference says, unlike
		// leaving with Back.
		case R.id.ml_menu_quit:
			/* Tell the background service to quit */
			AudioServiceController.getInstance().stopService();
			finish();
			break;
		case android.R.id.home:
			/* Toggle the sidebar. */
			if (slidingMenu.isMenuShowing())
				slidingMenu.showContent();
			else
				slidingMenu.showMenu();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * resumeMedia records whether the library was still working when stopped, so onResume restarts
	 * only a load that this pause cut off.
	 */
	@Override
	protected void onPause() {
		
		if(adView != null)
			adView.pause();
		
		super.onPause();
		
		Logger.debug(TAG, "onPause");
		resumeMedia = MediaLibrary.getInstance(this).isWorking();
		MediaLibrary.getInstance(this).stop();
		

		 // The current page key is saved so that onRestart and onPostResume can restore it.
		 SharedPreferences preferences = getSharedPreferences(TAG, MODE_PRIVATE);
		 SharedPreferences.Editor editor = preferences.edit();
		 editor.putString("fragment", fragmentName);
		 editor.commit();
		
		// Services and the library handler are released on every pause and taken again in onResume
		// and onPostResume.
		AudioServiceController.getInstance().unbind(this);
		unbindUPnPService();
		// With the handler removed, library update messages are not delivered while paused;
		// onResume adds it back.
		MediaLibrary.getInstance(this).removeHandler(handler);
	}

	/**
	 * Edit is shown only for pages that support action mode, excluding playlists; the sort submenu
	 * is shown only for sortable pages.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		Fragment fragment = getSupportFragmentManager().findFragmentById(
				R.id.fragment_placeholder);
		if (fragment == null || !(fragment instanceof IActionModeListener)
				|| fragment instanceof PlaylistFragment) {
			menu.findItem(R.id.ml_menu_edit).setVisible(false);
		} else {
			menu.findItem(R.id.ml_menu_edit).setVisible(true);
		}
		if (fragment == null || !(fragment instanceof ISortable)) {
			menu.findItem(R.id.ml_menu_sortby).setVisible(false);
		} else {
			menu.findItem(R.id.ml_menu_sortby).setVisible(true);
		}
		
		return true;
	}

	
	/**
	 * Called when returning from background
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		loadFragmentPreference();
		// Only the "UPnPClient" key rebinds here; onPostResume also covers "Toshiba".
		if ("UPnPClient".equals(fragmentName)) {
			bindUPnPService();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Reads back the device string written by onSaveInstanceState into savedState.
		super.onRestoreInstanceState(savedInstanceState);
		
		if (savedInstanceState.getSerializable("haha") != null) {
			savedState = savedInstanceState.getString("haha");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(adView != null)
			adView.resume();
		Logger.debug(TAG, "onResume");
		// Binds the audio service and registers this activity for onServicesConnected, which
		// handles any stored intent.
		AudioServiceController.getInstance().bind(this);
		AudioServiceController.getInstance().addServiceConnectedCallback(this);
		// 正常进入后清除 AudioService.START_EXTRA 的查询
		if (getIntent() != null
				&& getIntent().hasExtra(AudioService.START_EXTRA)) {
			// The START_EXTRA flag is removed after a normal resume so this intent no longer
			// carries it.
			getIntent().removeExtra(AudioService.START_EXTRA);
		}

		// Also true on the very first resume, since the field starts as true.
		if (resumeMedia) {
			MediaLibrary.getInstance(this).loadMediaItems(this);
		}
		MediaLibrary.getInstance(this).addHandler(handler);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Restore the fragment state
		Fragment fragment = getSupportFragmentManager().findFragmentById(
				R.id.fragment_placeholder);
		// A page is sticky when its tag is a sidebar key, that is, a top-level page installed by
		// the handler rather than a sub-page opened on the back stack.
		boolean isFragmentSticky = false;
		
		if (fragment != null) {
			for (int i = 0; i < SidebarAdapter.ENTRIES.size(); i++) {
				if (SidebarAdapter.ENTRIES.get(i).key.equals(fragment.getTag())) {
					isFragmentSticky = true;
					break;
				}
			}
		}

		// Fragments the FragmentManager recreated after a restart are put back into the adapter
		// cache under their keys, so getSidebarFragment returns those instances instead of new
		// ones.
		for (int i = 0; i < SidebarAdapter.ENTRIES.size(); i++) {
			String key = SidebarAdapter.ENTRIES.get(i).key;
			Fragment f = getSupportFragmentManager().findFragmentByTag(key);
			if (f != null) {
				Logger.debug(TAG, "Restoring automatically recreated fragment \""+ key + "\"");
				sidebarAdapter.putFragment(key, f);
			}
		}
		// support-v4 r7 would remove a page replaced by itself, so the page in place is kept.
		if (fragment == null || isFragmentSticky && fragment != getSidebarFragment(fragmentName)) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.replace(R.id.fragment_placeholder, getSidebarFragment(fragmentName), fragmentName);
			ft.commit();
		}

		// The UPnP service is also bound when a device page is showing or when the saved key names
		// one of the network pages listed here, covering resumes in which the handler's page
		// switch did not run.
		if((fragment != null && (fragment instanceof UPnPDeviceListFragment || fragment instanceof ToshibaServerListFragment) )
			||"UPnPClient".equals(fragmentName) || "Toshiba".equals(fragmentName) || "AutoNetworkServer".equals(fragmentName))
			bindUPnPService();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores the selected device's string form; onRestoreInstanceState reads it back into
		// savedState.
		if (currentDevice != null) {
			outState.putString("haha", currentDevice.getDevice().toString());
		}
	}

	@Override
	public void onServicesConnected() {
		handleIntent(getIntent());
	}

	/**
	 * Builds the listing URL from the configured server URL. The scheme is https only if the URL
	 * starts with the https scheme, and a missing port becomes 443 or 80 to match. Example: an
	 * https URL with no port and path /dav yields port 443 and dir /dav.
	 */
	@Override
	public void onWebDavServerListItemClicked(
			com.jaltero.network.WebDavConfig webDavConfig) {
		if (webDavConfig != null) {
			webDavServerInfo = webDavConfig;
			webDavCredentials = new UsernamePasswordCredentials(
					webDavServerInfo.getUsername(),
					webDavServerInfo.getPassword());

			String scheme = null;
			if (webDavServerInfo.getServerUrl().startsWith(
					com.jaltero.util.MediaUtil.httpsScheme)) {
				scheme = com.jaltero.util.MediaUtil.httpsScheme;
			} else {
				scheme = com.jaltero.util.MediaUtil.httpScheme;
			}
			URI uri = URI.create(webDavServerInfo.getServerUrl());
			String host = uri.getHost();
			String dir = uri.getPath() != null ? uri.getPath() : "/";
			int port = uri.getPort() != -1 ? uri.getPort() : scheme
					.equals(com.jaltero.util.MediaUtil.httpsScheme) ? 443 : 80;

			String username = null;
			String password = null;
			// User name and password are URL-encoded before going into the URL's user-info part,
			// so a space in a user name is sent as a plus sign.
			try {
				username = URLEncoder.encode(webDavServerInfo.getUsername(),
						"UTF-8");
				password = URLEncoder.encode(webDavServerInfo.getPassword(),
						"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				username = webDavServerInfo.getUsername();
				password = webDavServerInfo.getPassword();
			}

			String listUrl;
			// A non-empty user name puts both credentials in front of the host; otherwise the URL
			// carries only scheme, host, port and dir.
			if (username != null && username.length() > 0) {
				listUrl = scheme + "://" + username + ":" + password + "@"
						+ host + ":" + port + dir;
			} else {
				listUrl = scheme + "://" + host + ":" + port + dir;

			}

			// The same credentials are set on the shared client for any auth scope, so requests
			// can answer challenges from whichever host they reach.
			webDavHttpClient.getState().setCredentials(
					org.apache.commons.httpclient.auth.AuthScope.ANY, webDavCredentials);

			// The page is pushed on the back stack, so Back returns to the server list.
			WebDavFileListFragment fragment = WebDavFileListFragment
					.newInstance(listUrl, "/");
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_placeholder,
					fragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
	}

	public void removeUPnPDeviceListListener(DeviceObserver deviceListener) {
		deviceListeners.remove(deviceListener);
	}

	public void searchClick(View v) {
		onSearchRequested();
	}

	/**
	 * Does nothing unless upnpService is set. The registry listener is removed before unbinding,
	 * and upnpService is cleared so that the refresh action stops early until the service is bound
	 * again.
	 */
	public void unbindUPnPService() {
		if (upnpService != null) {
			upnpService.getRegistry().removeListener(registryListener);
			getApplicationContext().unbindService(upnpServiceConnection);
			upnpService = null;
		}
	}

	/**
	 * VIEW plays the data URI as a one-item list starting at position 0. SEARCH forwards the query
	 * to SearchActivity under "SearchKey". Any non-null intent is cleared afterwards so it is not
	 * handled a second time.
	 */
	private void handleIntent(Intent intent) {
		if (intent == null)
			return;
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Logger.debug(TAG, "handleIntent" + intent.getDataString());
			List<MediaItem> list = new ArrayList<MediaItem>();
			list.add(new MediaItem(intent.getDataString(), false));
			AudioServiceController.getInstance().playMediaList(list, 0, false);
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			Intent searchIntent = new Intent(this, SearchActivity.class);
			searchIntent.putExtra("SearchKey", query);
			startActivity(searchIntent);
		}
		setIntent(null);
	}

	/**
	 * The client pools connections across threads and waits at most 10 seconds for a free one.
	 * registerProtocol is process-wide, so the https socket factory applies to every
	 * commons-httpclient client, not only this one.
	 */
	private void initWebDavClient() {
		// 设置客户端连接参数
		org.apache.commons.httpclient.params.HttpClientParams httpClientParams = new org.apache.commons.httpclient.params.HttpClientParams();
		MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
		httpClientParams.setConnectionManagerTimeout(10 * 1000L);
		// HTTPS servers with their own certificate
		org.apache.commons.httpclient.protocol.Protocol.registerProtocol("https", new org.apache.commons.httpclient.protocol.Protocol(
				"https", new com.jaltero.network.EasySSLProtocolSocketFactory(), 443));
		webDavHttpClient = new org.apache.commons.httpclient.HttpClient(httpClientParams,
				connectionManager);
	}

	/**
	 * All four registry callbacks funnel into two methods that post runnables to the UI thread, so
	 * list changes happen there; local and remote devices take the same path.
	 */
	protected class UpnpRegistryListener extends DefaultRegistryListener {
		final MainActivity mainActivity = MainActivity.this;

		public void notifyDeviceAdded(Device device) {
			MainActivity.this.runOnUiThread(new DeviceAddRunnable(this, device));
		}

		public void notifyDeviceRemoved(Device device) {
			MainActivity.this.runOnUiThread(new DeviceRemoveRunnable(this, device));
		}

		@Override
		public void localDeviceAdded(Registry registry, LocalDevice device) {
			notifyDeviceAdded(device);
		}

		@Override
		public void localDeviceRemoved(Registry registry, LocalDevice device) {
			notifyDeviceRemoved(device);
		}

		@Override
		public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
			notifyDeviceAdded(device);
		}

		@Override
		public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
			notifyDeviceRemoved(device);
		}

	}

	/**
	 * Implemented by pages that must redraw after the menu refresh restarts device discovery.
	 */
	public interface DeviceObserver {
		void refresh();
	}

	/**
	 * Wraps a device for the list adapter. equals and hashCode delegate to the device, so two
	 * wrappers of one device count as the same item wherever items are compared by equals.
	 */
	public class UPnPDeviceItem {

		Device device;

		public UPnPDeviceItem(Device<?, ?, ?> device) {
			this.device = device;
		}

		public Device<?, ?, ?> getDevice() {
			return device;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other)
				return true;
			if (other == null || getClass() != other.getClass())
				return false;

			UPnPDeviceItem that = (UPnPDeviceItem) other;
			return this.device.equals(that.device);
		}

		@Override
		public int hashCode() {
			return device.hashCode();
		}

		/**
		 * ArrayAdapter shows this text in each row; the friendly name from the details is
		 * preferred, falling back to the device's display string.
		 */
		@Override
		public String toString() {
			// Display a little star while the device is being loaded
			String displayName = (getDevice().getDetails() != null && getDevice()
					.getDetails().getFriendlyName() != null) ? getDevice()
					.getDetails().getFriendlyName() : getDevice()
					.getDisplayString();

			return device.isFullyHydrated() ? displayName : displayName + " *";
		}
	}

	/**
	 * Bind and unbind must both pass this same instance.
	 */
	private ServiceConnection upnpServiceConnection = new UpnpServiceConnection(this);

	// 当前操作的设备条目
	UPnPDeviceItem currentDevice = null;
	/**
	 * The one adapter shared by device pages; refresh clears it.
	 */
	ArrayAdapter<UPnPDeviceItem> deviceListAdapter;
	/**
	 * Observers told on refresh, managed through add and removeUPnPDeviceListListener.
	 */
	ArrayList<DeviceObserver> deviceListeners = new ArrayList<DeviceObserver>();
	/**
	 * Reset to null by unbindUPnPService; the refresh action checks it for null.
	 */
	AndroidUpnpService upnpService;
	UpnpRegistryListener registryListener = new UpnpRegistryListener();
	private UsernamePasswordCredentials webDavCredentials;
	private com.jaltero.network.WebDavConfig webDavServerInfo;
	private org.apache.commons.httpclient.HttpClient webDavHttpClient;
	private FTPClient ftpClient;
	private com.jaltero.ftp.FtpServerInfo ftpServerInfo;
	/**
	 * Stays -1 when package info cannot be read.
	 */
	private int installedVersionCode = -1;
	private boolean firstRun = false;
	/**
	 * Starts true so the first onResume loads the library; after that it reflects whether onPause
	 * interrupted a load.
	 */
	private boolean resumeMedia = true;
	private Thumbnailer thumbnailer;

	/**
	 * Created by a field initializer, so it exists before onCreate posts to it.
	 */
	Handler handler = new ActivityHandler(this);

	String savedState = null;
}
