/*
 * Browses one folder of a shared media server in a list; subclasses supply fetchItems,
 * deleteOnServer and getPlaylistPath. loadFolder cancels any earlier load, shows a cancelable
 * progress dialog and runs LoadFileListTask. The task's result is sorted into containers and files
 * and fed to the adapter in pages, containers first, as scrolling nears the end. Folder playback
 * and folder download from the context menu set pendingPlayback or pendingDownload and load the
 * folder in playlist mode, which writes a whole-subtree m3u and then acts on it. Action mode lets
 * the user check files and save them as a playlist or queue them for download.
 */
package com.jaltero.network;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.jaltero.goodplayer.ActionCallback2;
import com.jaltero.goodplayer.MediaItem;
import com.jaltero.goodplayer.R;
import com.jaltero.goodplayer.UiUtils;
import com.jaltero.goodplayer.gui.CommonDialogs;
import com.jaltero.goodplayer.interfaces.IActionModeListener;
import com.jaltero.goodplayer.interfaces.IRefreshListView;
import com.jaltero.goodplayer.interfaces.ISortable;
import com.jaltero.goodplayerpro.AudioServiceController;
import com.jaltero.goodplayerpro.MainActivity;
import com.jaltero.network.download.DownloadManager;
import com.jaltero.network.download.DownloadTask;
import com.jaltero.upnp.UPnPFileListFragment;
import com.jaltero.util.Logger;
import com.jaltero.util.MediaObjectComparator;
import com.jaltero.util.MediaUtil;
import com.jaltero.util.StorageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// here comes two steps, first make sure the list includes ALL the items
// in current folder, then sort all the items
// last responsible for load more data, when scrolled near the end of the
// list

public abstract class SharedServerFileListFragment extends SherlockListFragment implements IActionModeListener, AbsListView.OnScrollListener,
		IRefreshListView, ISortable {
	/**
	 * Loads one folder off the UI thread. In playlist mode it walks the whole subtree into
	 * playlistBuilder. Otherwise it fills its own lists, which onPostExecute then puts in place of
	 * containers and files, sorts and pages into the adapter; a cancelled task's lists are dropped.
	 */
	public class LoadFileListTask extends AsyncTask<Void, Void, Void> {
		private MediaObject target = null;
		private ArrayList<MediaObject> loadedContainers = new ArrayList<MediaObject>();
		private ArrayList<MediaObject> loadedFiles = new ArrayList<MediaObject>();

		public LoadFileListTask(final MediaObject target) {
			if (target != null) {
				this.target = target;
			}
		}

		/**
		 * Walks the folder depth first, appending to the fragment's playlistBuilder, which
		 * loadFolder started with the header. Each subfolder's entries are appended before this
		 * folder's own files; for folder A holding subfolder B with file b1 and its own file a1,
		 * b1 is listed before a1. The isCancelled check on each call stops the descent after a
		 * cancel, and the returned text is the whole builder so far.
		 */
		private String buildPlaylistText(final String containerObjectId) {
			if (isCancelled()) {
				return null;
			}

			ArrayList<MediaObject> containers = new ArrayList<MediaObject>();
			ArrayList<MediaObject> contents = new ArrayList<MediaObject>();
			fetchItems(containerObjectId, containers, contents);
			// recursively
			for (MediaObject item : containers) {
				buildPlaylistText(item.getId());
			}
			// in-place
			for (MediaObject item : contents) {
				playlistBuilder.append("#EXTINF:0,");
				playlistBuilder.append(item.getTitle() + "\n");
				playlistBuilder.append(item.getUrl() + "\n");
			}
			return playlistBuilder.toString();
		}

		/**
		 * Both lists are cleared before the fetch because fetchItems only appends. The adapter,
		 * containers and files keep the old listing until onPostExecute.
		 */
		private void loadItems() {
			// Playlist mode leaves the task's own lists empty, so onLoadComplete takes the
			// playlist branch and the listing on screen stays as it was.
			if (playlistMode) {
				buildPlaylistText(target.getId());
			} else {
				loadedContainers.clear();
				loadedFiles.clear();
				fetchItems(target.getId(), loadedContainers, loadedFiles);
			}
		}

		@Override
		protected Void doInBackground(final Void... params) {
			loadItems();
			return null;
		}

		/**
		 * Runs on the UI thread from onPostExecute, which AsyncTask does not call for a cancelled
		 * task.
		 */
		protected void onLoadComplete(final Void result) {
			super.onPostExecute(result);
			if (playlistMode) {
				// The m3u is written first because both follow-ups below read it back from the
				// files directory under its getPlaylistPath name.
				MediaUtil.writeTextFile(getPlaylistPath(target), playlistBuilder.toString());
				// This is an else-if chain: when both flags are set, only pendingPlayback is acted
				// on and cleared.
				if (pendingPlayback) {
					pendingPlayback = false;
					AudioServiceController.getInstance().loadSavedPlaylist(MediaUtil.getFilesDirFilePath(getPlaylistPath(target)),
							getPlaylistPath(target));
				} else if (pendingDownload) {
					pendingDownload = false;
					if (playlistBuilder != null) {
						final ArrayList<NetworkFileInfo> entries = new ArrayList<NetworkFileInfo>();
						// Re-reading the written m3u gives one NetworkFileInfo per entry. Each
						// entry's name is then made path-safe the same way as for single
						// downloads.
						MediaUtil.parseM3u(MediaUtil.getFilesDirFilePath(getPlaylistPath(target)), entries);
						List<DownloadTask> tasks = new ArrayList<DownloadTask>();
						for (NetworkFileInfo file : entries) {
							DownloadTask task = new DownloadTask();
							task.setUrl(file.getUrl());
							task.setFileName(toDownloadFileName(file.getName()));
							task.setSavePath(StorageUtil.getDownloadDir().getAbsolutePath());
							tasks.add(task);
						}
						enqueueDownloads(tasks);
					}
				}
				playlistMode = false;
			} else {
				// Swapping in the task's lists replaces the old listing in one step on the UI
				// thread. Sorting with the current sortField and sortDirection keeps an earlier
				// sortBy choice across reloads.
				containers = loadedContainers;
				files = loadedFiles;
				// sort all the contents and notify the UI
				Collections.sort(containers, new MediaObjectComparator(sortField, sortDirection));
				Collections.sort(files, new MediaObjectComparator(sortField, sortDirection));
				resetAdapterPage();

				// An empty folder shows one placeholder row with the no_media_file text and the
				// invalid id; onCreateContextMenu adds no menu for such a row.
				if (adapter.getCount() == 0) {
					MediaObject invalidItem = new MediaObject(MediaObject.INVALIDATE_ID,
							getResources().getString(R.string.no_media_file), false);
					adapter.add(invalidItem);
				}
				adapter.notifyDataSetChanged();
			}
			// Dismissing fires ProgressDismissListener later, once progressDialog no longer
			// holds this dialog, so it leaves loadTask alone.
			dismissProgress();
		}

		@Override
		protected void onPostExecute(final Void result) {
			onLoadComplete(result);
		}
	}

	/**
	 * Drives the multi-select action mode. Its playlistName and playlistContent are shared with
	 * the playlist dialog listeners and SavePlaylistCallback, so one instance carries the chosen
	 * name from the dialog to the save.
	 */
	final class ActionModeCallback implements com.actionbarsherlock.view.ActionMode.Callback {
		final SharedServerFileListFragment fragment = SharedServerFileListFragment.this;
		String playlistName;
		StringBuilder playlistContent = new StringBuilder();

		/**
		 * Builds the name dialog for a new playlist, prefilled with "NewPlaylist.m3u". OK goes
		 * through PlaylistNameConfirmListener, which fixes up the name and then runs onDone;
		 * Cancel has no listener.
		 */
		private AlertDialog createPlaylistDialog(final Context context, final ActionCallback2 onDone) {
			EditText playlistNameEditView = new EditText(context);
			playlistNameEditView.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT));
			playlistNameEditView.setText("NewPlaylist.m3u");

			playlistNameEditView.setOnFocusChangeListener(new PlaylistNameFocusListener(this, context));

			return new AlertDialog.Builder(context).setTitle(R.string.new_playlist).setView(playlistNameEditView)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(android.R.string.yes, new PlaylistNameConfirmListener(this, playlistNameEditView, onDone))
					.setNegativeButton(android.R.string.cancel, null).create();
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, final com.actionbarsherlock.view.MenuItem item) {
			// Positions come from the ListView's multiple-choice state, which onListItemClick sets
			// to true only for files.
			SparseBooleanArray checked = SharedServerFileListFragment.this.listView.getCheckedItemPositions();
			boolean anyChecked = false;
			for (int i = 0; i < checked.size(); ++i) {
				if (checked.valueAt(i)) {
					anyChecked = true;
					break;
				}
			}
			// With nothing checked, any action just ends action mode.
			if (!anyChecked) {
				SharedServerFileListFragment.this.actionMode.finish();
				return true;
			}

			switch (item.getItemId()) {
			case R.id.cab_action_new_playlist:
				createPlaylistDialog(getActivity(), new SavePlaylistCallback(this, checked)).show();
				break;
			case R.id.cab_action_add_to_download:
				// Download goes through CommonDialogs.createValidationDialog, which is handed
				// AddToDownloadCallback as its action.
				CommonDialogs.createValidationDialog(getActivity(), new AddToDownloadCallback(this, checked)).show();
				break;
			}
			return true;
		}

		@Override
		public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
			((MainActivity) getActivity()).getSupportMenuInflater().inflate(R.menu.shared_server_contextual_actions, menu);
			SharedServerFileListFragment.this.adapter.setCheckable(true);
			return true;
		}

		/**
		 * Every row is unchecked, so the next action mode starts with no selection. actionMode is
		 * cleared only when the ending mode is the current one, so an older mode that finishes
		 * late leaves a newer one in place.
		 */
		@Override
		public void onDestroyActionMode(final ActionMode mode) {
			for (int i = 0; i < SharedServerFileListFragment.this.listView.getAdapter().getCount(); ++i) {
				SharedServerFileListFragment.this.listView.setItemChecked(i, false);
			}

			if (mode == SharedServerFileListFragment.this.actionMode) {
				SharedServerFileListFragment.this.actionMode = null;
			}

			SharedServerFileListFragment.this.adapter.setCheckable(false);
		}

		/**
		 * Returning false tells ActionMode that the menu was not changed.
		 */
		@Override
		public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
			return false;
		}
	}

	/**
	 * Placeholder row set in onCreate, shown until a load replaces the adapter's contents.
	 */
	protected static final MediaObject loadingItem = new MediaObject(MediaObject.INVALIDATE_ID, MediaObject.DOWNLOADING, false);

	protected static String containerIdKey = "ContainerObjectID";

	protected static String serverRootUrlKey = "ServerRootUrl";

	/**
	 * Same path-safe naming as in AddToDownloadCallback, used here for context-menu and folder
	 * downloads.
	 */
	private static String toDownloadFileName(final String title) {
		if (title == null) {
			return null;
		}
		String name = title.replace('/', '_').replace('\\', '_');
		if (name.equals(".") || name.equals("..")) {
			name = name.replace('.', '_');
		}
		return name;
	}

	/**
	 * A null or empty list is ignored; otherwise each task goes to the DownloadManager instance in
	 * list order.
	 */
	void enqueueDownloads(final List<DownloadTask> tasks) {
		if (tasks == null || tasks.size() == 0) {
			return;
		}
		for (DownloadTask task : tasks) {
			DownloadManager.getInstance().addNewTask(task);
		}
	}

	/**
	 * progressDialog is cleared even when the dialog was not showing, so a dialog that is no
	 * longer current is never compared or dismissed again.
	 */
	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	/**
	 * cancel(true) also interrupts the worker thread while it runs. A cancelled task gets no
	 * onPostExecute, so its result never reaches the list.
	 */
	final void cancelLoadTask() {
		if (loadTask != null && !loadTask.isCancelled()) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	/**
	 * Any earlier dialog is dismissed first, so only one is up at a time. An "app_theme"
	 * preference of "0" (also the default) picks the light Holo theme and any other value the dark
	 * one; before Honeycomb the plain dialog is used.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showProgress() {
		dismissProgress();
		if (UiUtils.isHoneycombOrLater()) {
			SharedPreferences globalPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String theme = globalPref.getString("app_theme", "0");
			if (theme.equals("0")) {
				progressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_LIGHT);
			} else {
				progressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_HOLO_DARK);
			}
		} else {
			progressDialog = new ProgressDialog(getActivity());
		}
		// Back cancels the dialog, which fires ProgressCancelListener, but a touch outside it does
		// not.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnDismissListener(new ProgressDismissListener(this));
		progressDialog.setOnCancelListener(new ProgressCancelListener(this));
		progressDialog.show();
	}

	protected String containerId = null;
	ProgressDialog progressDialog;
	protected String serverRootUrl = null;

	protected SharedServerMediaListAdapter adapter = null;

	/**
	 * Full sorted listing of the folder; the adapter holds only a prefix of it, containers first.
	 * Adapter position p maps to containers[p] when p < containers.size(), otherwise to files[p -
	 * containers.size()].
	 */
	protected ArrayList<MediaObject> containers = null;
	protected ArrayList<MediaObject> files = null;

	/**
	 * Set by the context menu before loadFolder and consumed when the playlist load completes;
	 * pendingDownload works the same way.
	 */
	protected boolean pendingPlayback = false;

	/**
	 * Shared m3u text. loadFolder resets it to the header before each playlist load, and
	 * buildPlaylistText appends to it.
	 */
	protected StringBuilder playlistBuilder = null;

	private LoadFileListTask loadTask = null;
	/**
	 * Both are passed to MediaObjectComparator; sortBy flips the direction between 1 and -1 when
	 * the same field is picked again.
	 */
	private int sortDirection = 1;
	private int sortField = 0;
	protected boolean pendingDownload = false;
	protected ActionMode actionMode;

	protected boolean playlistMode = false;

	ListView listView = null;

	/**
	 * One past the last visible row, set by onScroll and read by onScrollStateChanged.
	 */
	private int lastVisiblePosition = 0;

	/**
	 * Number of rows shown after a load or a sort; each later scroll load adds up to pageSize
	 * more.
	 */
	private int initialPageSize = 100;
	private int pageSize = 30;

	private int loadState = SCROLL_STATE_IDLE;

	/**
	 * Continues from where the adapter stops, adding up to pageSize rows in the same
	 * containers-then-files order. The first visible position and its top offset are captured
	 * first and restored after each add, so the view does not jump. With 100 of 153 rows shown,
	 * this adds 30 to reach 130.
	 */
	private void loadMoreItems() {
		int pos = adapter.getCount();
		int firstPosition = listView.getFirstVisiblePosition();
		int y = listView.getChildAt(0).getTop();
		for (int i = 0; (pos + i < containers.size() + files.size()) && (i < pageSize); ++i) {
			if (pos + i < containers.size()) {
				adapter.add(containers.get(pos + i));
			} else {
				adapter.add(files.get(pos + i - containers.size()));
			}
			adapter.notifyDataSetChanged();
			listView.setSelectionFromTop(firstPosition, y);
		}
	}

	public abstract String getPlaylistPath(MediaObject playlistSource);

	/**
	 * After clear, fills from the start of the combined listing up to initialPageSize. For
	 * example, 3 containers and 150 files show the 3 containers and the first 97 files.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void resetAdapterPage() {
		adapter.clear();
		int pos = adapter.getCount();
		for (int i = 0; (pos + i < containers.size() + files.size()) && (i < initialPageSize); ++i) {
			if (pos + i < containers.size()) {
				adapter.add(containers.get(pos + i));
			} else {
				adapter.add(files.get(pos + i - containers.size()));
			}
		}
	}

	/**
	 * playlistMode and the header are set before the task is created because the task reads them
	 * while it runs. On Honeycomb and later the thread pool executor is used, so a load does not
	 * wait behind other AsyncTasks on the serial default executor.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void loadFolder(final MediaObject containerObject, final boolean asPlaylist) {
		playlistMode = asPlaylist;
		if (asPlaylist) {
			playlistBuilder.delete(0, playlistBuilder.length());
			playlistBuilder.append("#EXTM3U\n");
		}
		cancelLoadTask();
		showProgress();
		loadTask = new LoadFileListTask(containerObject);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		} else {
			loadTask.execute((Void) null);
		}
	}

	public void showMessage(final String msg) {
		getActivity().runOnUiThread(new ShowMessageRunnable(this, msg));
	}

	// this may take long time
	public abstract void fetchItems(final String containerId, ArrayList<MediaObject> containers, ArrayList<MediaObject> files);

	/**
	 * forceReload, which refreshListView uses, always reloads the current container. Otherwise a
	 * reload happens only while the list shows a single row whose id is "-1", so onStart keeps a
	 * listing that is already there. Only the id of the MediaObject built here is passed to
	 * fetchItems.
	 */
	public void loadContents(final boolean forceReload) {
		if (forceReload) {
			loadFolder(new MediaObject(containerId, "temp", true), false);
		} else if ((getListAdapter().getCount() == 1) && ((MediaObject) getListAdapter().getItem(0)).getId().equals("-1")) {
			loadFolder(new MediaObject(containerId, "temp", true), false);
		}
	}

	/**
	 * Single-row actions from the context menu. Returning false for an unknown id lets
	 * onContextItemSelected fall back to the superclass.
	 */
	protected boolean handleContextAction(final MenuItem item, final int position) {
		MediaObject selectedItem = (MediaObject) getListAdapter().getItem(position);
		switch (item.getItemId()) {
		case R.id.network_download:
			List<DownloadTask> tasks = new ArrayList<DownloadTask>();
			DownloadTask task = new DownloadTask();
			task.setUrl(selectedItem.getUrl());
			task.setFileName(toDownloadFileName(selectedItem.getTitle()));
			task.setSavePath(StorageUtil.getDownloadDir().getAbsolutePath());
			task.setTotalSize(selectedItem.getLength());
			tasks.add(task);
			enqueueDownloads(tasks);
			return true;

		case R.id.network_delete:

			new AlertDialog.Builder(getActivity()).setTitle(R.string.validation)
					.setMessage(getActivity().getResources().getString(R.string.confirm_delete_on_server, selectedItem.getTitle()))
					.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new DeleteConfirmListener(this, selectedItem))
					.setNegativeButton(android.R.string.cancel, null).show();
			return true;

		// Plays just this file as a one-item list; a row whose id is "-1" is ignored.
		case R.id.network_palyback:
			if (selectedItem.getId().equals("-1")) {
				return true;
			}
			List<MediaItem> mediaList = new ArrayList<MediaItem>();
			MediaItem media = new MediaItem(selectedItem.getUrl(), false);
			media.setTitle(selectedItem.getTitle());

			mediaList.add(media);
			AudioServiceController.getInstance().playMediaList(mediaList, 0, true);
			return true;
		// Folder playback and folder download only set their flag and load the folder in playlist
		// mode. onLoadComplete then writes the m3u and plays it or queues its entries.
		case R.id.network_container_palyback:
			this.pendingPlayback = true;
			this.loadFolder(selectedItem, true);

			return true;
		case R.id.network_folder_download:
			// let loadFolder do the call.
			this.pendingDownload = true;
			this.loadFolder(selectedItem, true);

			return true;
		}
		return false;
	}

	protected abstract int deleteOnServer(MediaObject item);

	/**
	 * Called from the delete worker thread, so the list change is posted to the UI thread.
	 */
	protected void removeItem(final MediaObject item) {
		getActivity().runOnUiThread(new RemoveItemRunnable(this, item));
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Logger.debug("SharedServerFileListFragment", "onActivityCreated");
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if ((aInfo != null) && handleContextAction(item, aInfo.position)) {
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug("SharedServerFileListFragment", "onCreate");
		// Without arguments, containerId and serverRootUrl stay null.
		containerId = getArguments() != null ? getArguments().getString(containerIdKey) : null;
		serverRootUrl = getArguments() != null ? getArguments().getString(serverRootUrlKey) : null;
		ArrayList<MediaObject> emptyList = new ArrayList<MediaObject>();
		emptyList.add(loadingItem);
		adapter = new SharedServerMediaListAdapter(getActivity(), emptyList);
		setListAdapter(adapter);

		containers = new ArrayList<MediaObject>();
		files = new ArrayList<MediaObject>();
		playlistBuilder = new StringBuilder();
		pendingPlayback = false;
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = aInfo.position;
		MediaObject selectedItem = (MediaObject) getListAdapter().getItem(position);
		// Placeholder rows with the invalid id get no menu; containers and files each get their
		// own menu.
		if (selectedItem.getId() != MediaObject.INVALIDATE_ID) {
			if (selectedItem.isContainer()) {
				getActivity().getMenuInflater().inflate(R.menu.network_container_utility, menu);
			} else {
				getActivity().getMenuInflater().inflate(R.menu.network_item_utility, menu);
			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View ret = super.onCreateView(inflater, container, savedInstanceState);
		listView = (ListView) ret.findViewById(android.R.id.list);
		// Multiple-choice mode is what lets getCheckedItemPositions return the selection during
		// action mode.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnScrollListener(this);
		return ret;
	}

	/**
	 * Stops any running load and closes its dialog so neither outlives the fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelLoadTask();
		dismissProgress();
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		// In action mode a tap toggles the row's checkbox, but the check recorded in the adapter
		// and in the ListView is true only for files, so folders cannot be selected.
		if (actionMode != null) {
			SharedServerMediaListAdapter.ViewHolder holder = (SharedServerMediaListAdapter.ViewHolder) v.getTag();
			holder.checkBox.toggle();
			MediaObject selectedItem = adapter.getItem(position);
			adapter.getCheckedItems().put(position, holder.checkBox.isChecked() && !selectedItem.isContainer());
			listView.setItemChecked(position, holder.checkBox.isChecked() && !selectedItem.isContainer());
			adapter.notifyDataSetChanged();
		} else {
			MediaObject selectedItem = (MediaObject) getListAdapter().getItem(position);
			// Outside action mode, UPnP lists play any tapped row and other lists play only
			// supported media. Every file in the folder is queued, and playback starts at the
			// tapped file because files follow containers in the adapter: with 2 containers,
			// position 5 starts at files index 3.
			if ((this instanceof UPnPFileListFragment) || MediaUtil.isSupportedMediaFile(selectedItem.getUrl())) {
				List<MediaItem> mediaList = new ArrayList<MediaItem>();
				for (MediaObject item : files) {
					MediaItem media = new MediaItem(item.getUrl(), false);
					media.setTitle(item.getTitle());
					mediaList.add(media);
				}
				AudioServiceController.getInstance().playMediaList(mediaList, position - containers.size(), true);
			}
		}
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
		Logger.debug("SharedServerFileListFragment", "onScroll:" + firstVisibleItem + ":" + visibleItemCount + ":" + totalItemCount);
		lastVisiblePosition = firstVisibleItem + visibleItemCount;
	}

	/**
	 * More rows load when the last visible row is within pageSize / 3 (10) of the adapter's end
	 * and rows remain; with 100 rows shown, this starts at lastVisiblePosition 90.
	 */
	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState) {
		Logger.debug("SharedServerFileListFragment", "onScrollStateChanged:" + scrollState);
		if ((lastVisiblePosition >= adapter.getCount() - pageSize / 3) && (loadState == SCROLL_STATE_IDLE)
				&& (adapter.getCount() < containers.size() + files.size())) {
			loadMoreItems();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.debug("SharedServerFileListFragment", "onStart");

		// With forceReload false, this loads only while the placeholder is the sole row.
		loadContents(false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		registerForContextMenu(getListView());
	}

	@Override
	public void refreshListView() {
		Logger.debug("SharedServerFileListFragment", "refreshListView");
		loadContents(true);
	}

	/**
	 * Picking the current field again reverses sortDirection, and a new field starts at direction
	 * 1; any other value resets to field 0 with direction 1. For example, sortBy(1) twice starting
	 * from field 0 gives field 1 with direction -1. The resort then returns the adapter to its
	 * first page.
	 */
	@Override
	public void sortBy(final int sortField) {
		switch (sortField) {
		case 0:
			if (this.sortField == 0) {
				sortDirection *= -1;
			} else {
				this.sortField = 0;
				this.sortDirection = 1;
			}
			break;
		case 1:
			if (this.sortField == 1) {
				sortDirection *= -1;
			} else {
				this.sortField = 1;
				this.sortDirection = 1;
			}
			break;
		default:
			this.sortField = 0;
			this.sortDirection = 1;
			break;
		}
		Collections.sort(containers, new MediaObjectComparator(this.sortField, this.sortDirection));
		Collections.sort(files, new MediaObjectComparator(this.sortField, this.sortDirection));

		resetAdapterPage();
	}

	/**
	 * Only one action mode runs at a time; onDestroyActionMode clears actionMode so a later call
	 * can start a new one.
	 */
	@Override
	public void startActionMode() {
		if (actionMode == null) {
			actionMode = ((MainActivity) getActivity()).startActionMode(new ActionModeCallback());
			adapter.setCheckable(true);
		}
	}
}
