package com.jaltero.ftp;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPListParseException;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;

import com.jaltero.goodplayer.R;
import com.jaltero.goodplayerpro.MainActivity;
import com.jaltero.network.MediaObject;
import com.jaltero.network.SharedServerFileListFragment;
import com.jaltero.util.Logger;
import com.jaltero.util.MediaUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class FtpFileListFragment extends SharedServerFileListFragment {

	/**
	 * Refreshed by each fetch or delete. onListItemClick reads its host.
	 */
	private FtpServerInfo serverInfo;

	public static FtpFileListFragment newInstance(String serverRootUrl,
			String containerId) {
		FtpFileListFragment f = new FtpFileListFragment();
		Bundle args = new Bundle();
		// The root "/" is stored as a null container id rather than as the string.
		if ("/".equals(containerId)) {
			args.putString(containerIdKey, null);
		} else {
			args.putString(containerIdKey, containerId);
		}
		args.putString(serverRootUrlKey, serverRootUrl);
		f.setArguments(args);
		return f;
	}

	@Override
	public String getPlaylistPath(MediaObject folder) {
		// The root folder gets a fixed name; other folders embed the name that MediaUtil derives
		// from their title.
		if (folder.getTitle().equals("/")) {
			return "FTPPlaylist.m3u";
		} else {
			return "FTP" + MediaUtil.getFileNameFromPath(folder.getTitle())
					+ "Playlist.m3u";
		}
	}

	@Override
	protected int deleteOnServer(MediaObject item) {
		// Becomes 0 only when the delete command returns without an exception; a missing client or
		// server info also leaves -1.
		int deleteStatus = -1;// 默认为错误

		FTPClient client = ((MainActivity) getActivity()).getFtpClient();
		serverInfo = ((MainActivity) getActivity()).getCurrentFtpServerInfo();
		if (client == null || serverInfo == null) {
			return deleteStatus;
		}
		String host = serverInfo.getHost();
		String user = serverInfo.getUsername();
		String password = serverInfo.getPassword();
		String port = serverInfo.getPort();
		String encoding = serverInfo.getEncoding();

		// The outer try catches exceptions thrown by disconnect in the finally block, for example
		// IllegalStateException when the connect step never succeeded.
		try {
			try {
				// A non-numeric port throws NumberFormatException, which none of these catches
				// handle.
				client.connect(host, Integer.valueOf(port)); // 连接FTP服务器
				client.login(user, password); // 登陆FTP服务器
				client.setCharset(encoding); // 设置语言编码
				if (item.isContainer()) {
					// The id is the full server path that fetchItems built for the item.
					client.deleteDirectory(item.getId());
				} else {
					client.deleteFile(item.getId());
				}
				
				deleteStatus = 0;
				
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (FTPIllegalReplyException e) {
				e.printStackTrace();
			} catch (FTPException e) {
				e.printStackTrace();
			} finally {
				client.disconnect(true);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FTPIllegalReplyException e) {
			e.printStackTrace();
		} catch (FTPException e) {
			e.printStackTrace();
		}

		return deleteStatus;
	}

	@Override
	public void fetchItems(String path, ArrayList<MediaObject> folder_items,
			ArrayList<MediaObject> file_items) {

		FTPClient client = ((MainActivity) getActivity()).getFtpClient();
		serverInfo = ((MainActivity) getActivity()).getCurrentFtpServerInfo();
		if (client == null || serverInfo == null) {
			return;
		}

		String host = serverInfo.getHost();
		String user = serverInfo.getUsername();
		String password = serverInfo.getPassword();
		String port = serverInfo.getPort();
		String encoding = serverInfo.getEncoding();

		try {
			try {
				client.connect(host, Integer.valueOf(port)); // 连接FTP服务器
				client.login(user, password); // 登陆FTP服务器
				client.setCharset(encoding); // 设置语言编码
				// A null path means the login directory is listed, and that directory is recorded
				// as the base prefix later stripped from URLs.
				if (path != null) {// 当path不为空时，就是浏览服务器的某个目录
					client.changeDirectory(path);
				} else {
					serverInfo.setPath(client.currentDirectory()); // 获取定向目录路径，例如“/”或“/mnt/sdcard/”等
				}
				Logger.debug("FtpFileListFragment", "currentFtpDir:" + client.currentDirectory());
				// 用于拼接整个目录的uri
				String currentDir = client.currentDirectory();
				int startIndex = serverInfo.getPath().length(); // 去掉登录时的初始目录前缀
				StringBuilder uri = new StringBuilder();
				// Example: login directory "/home/u" and current directory "/home/u/movies" give
				// "/movies", which splits into "" and "movies" and joins to "/movies/". When the
				// current directory equals the login directory, the split yields one empty segment
				// and the result is "/".
				String[] segments = currentDir.substring(startIndex).split("/");
				String encodedUsername = Uri.encode(user);
				String encodedPassword = Uri.encode(password);
				// Encoding each segment separately escapes spaces and reserved characters while
				// keeping the slashes as separators.
				for (int i = 0; i < segments.length; ++i) {
					segments[i] = Uri.encode(segments[i]);
				}
				for (int j = 0; j < segments.length; ++j) {
					uri.append(segments[j]);
					uri.append("/");
				}
				// With login "/" the remainder lost its leading "/": "movies/" becomes "/movies/".
				if (uri.length() == 0 || uri.charAt(0) != '/') {
					uri.insert(0, "/");
				}
				// Credentials are percent-encoded so that characters such as '@' or ':' in them
				// cannot split the URL. The path ends in "/", so an encoded name can be appended
				// directly.
				String baseUrl = "ftp://" + encodedUsername + ":"
						+ encodedPassword + "@" + host + ":" + port
						+ uri.toString();

				FTPFile[] items = client.list();
				for (int k = 0; k < items.length; k++) {
					MediaObject mo = new MediaObject();
					mo.setTitle(items[k].getName()); // 解析文件或文件夹名称
					mo.setLength(items[k].getSize());
					mo.setId(currentDir + "/" + items[k].getName()); // 用于传入删除命令的路径
					// Type 1 is ftp4j's directory type. Every other type, including links, is
					// listed as a file.
					if (items[k].getType() == 1) {// 解析文件夹
						mo.setContainer(true);
						folder_items.add(mo);
					} else {// 解析文件
						mo.setContainer(false);
						file_items.add(mo);
					}
					mo.setUrl(baseUrl + Uri.encode(items[k].getName()));
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				showMessage(e.getLocalizedMessage());
			} catch (IOException e) {
				e.printStackTrace();
				showMessage(e.getLocalizedMessage());
			} catch (FTPIllegalReplyException e) {
				e.printStackTrace();
				showMessage(e.getLocalizedMessage());
			} catch (FTPException e) {
				e.printStackTrace();
				showMessage(e.getLocalizedMessage());
			} catch (FTPDataTransferException e) {
				e.printStackTrace();
				showMessage(e.getLocalizedMessage());
			} catch (FTPAbortedException e) {
				e.printStackTrace();
				showMessage(e.getLocalizedMessage());
			} catch (FTPListParseException e) {
				e.printStackTrace();
				showMessage(e.getLocalizedMessage());
			} finally {
				client.disconnect(true);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FTPIllegalReplyException e) {
			e.printStackTrace();
		} catch (FTPException e) {
			e.printStackTrace();
		}

		// Filtering runs even after a failed listing, on whatever was gathered. The preference
		// defaults to true.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		boolean playableFilesOnly = prefs.getBoolean("playable_files_only",
				true);
		if (playableFilesOnly) {
			Iterator<MediaObject> iter = file_items.iterator();
			while (iter.hasNext()) {
				MediaObject f = iter.next();
				if (f.getTitle().startsWith(".")) { // 不列出以. 打头的文件
					iter.remove();
				} else if (!MediaUtil.isSupportedMediaFile(f.getTitle())) {
					iter.remove();
				}
			}
		}

		// Dot-named folders are dropped whatever the preference says.
		Iterator<MediaObject> iter = folder_items.iterator();
		while (iter.hasNext()) {
			MediaObject f = iter.next();
			if (f.getTitle().startsWith(".")) {
				iter.remove();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.debug("FtpFileListFragment", "onCreate");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		MediaObject listItem = (MediaObject) getListAdapter().getItem(position);
		// An item whose id is "-1" ignores clicks entirely.
		if (!listItem.getId().equals("-1")) { 
			// During action mode a folder click goes to the base class, the same as a file.
			if (listItem.isContainer() && actionMode == null) {
				// The new fragment gets the server host as its root URL and the folder's full
				// server path as its container id.
				FtpFileListFragment listfragment = newInstance(
						serverInfo.getHost(), listItem.getId());
				FragmentTransaction ft = getActivity()
						.getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.fragment_placeholder, listfragment);
				ft.addToBackStack(null);
				ft.commit();
			} else {
				super.onListItemClick(l, v, position, id);
			}
		}
	}
}
