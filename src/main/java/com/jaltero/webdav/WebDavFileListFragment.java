/*
 * Browses a WebDAV server's folders and files for the shared server file list base class.
 * fetchItems turns an item id into a full URL with constructPropFindUrl and runs a depth-one
 * PROPFIND through the activity's shared HttpClient, following at most one redirect and sorting
 * the multistatus answers into the container and item lists the caller passes in. Each entry keeps
 * its href as id and the built URL as url; tapping a folder pushes a new instance with the same
 * root and that id. deleteOnServer sends DELETE to the URL built from an id the same way.
 */
package com.jaltero.webdav;

import android.app.Activity;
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
import java.net.URI;
import java.util.ArrayList;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.MultiStatus;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.client.methods.DeleteMethod;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertySet;
import org.w3c.dom.Element;

public class WebDavFileListFragment extends SharedServerFileListFragment {

    public WebDavFileListFragment() {
        super();
    }

    /**
     * Stores the container id and server root under SharedServerFileListFragment's argument keys;
     * onListItemClick calls this with the current root and the tapped folder's id.
     */
    public static WebDavFileListFragment newInstance(String serverUrl, String parentId) {
        WebDavFileListFragment fragment = new WebDavFileListFragment();
        Bundle args = new Bundle();
        args.putString(SharedServerFileListFragment.containerIdKey, parentId);
        args.putString(SharedServerFileListFragment.serverRootUrlKey, serverUrl);
        fragment.setArguments(args);
        return fragment;
    }

    private String constructPropFindUrl(String id) {
        String url = "";

        if (serverRootUrl.endsWith("/")) {
            serverRootUrl = serverRootUrl.substring(0, serverRootUrl.length()-1);
        }

        URI uri = URI.create(serverRootUrl);
        String[] userInfo = null;
        String username = "", password = "";
        if (uri.getUserInfo() != null) {
            // Raw user info "u:p" splits into ["u", "p"]; anything after a second colon is
            // ignored.
            userInfo = uri.getRawUserInfo().split(":");
        }

        String scheme = uri.getScheme();

        // Credentials are used only when the root's user info has a colon; a user name without a
        // password leaves both empty. They stay encoded, as in the root, so a ':' or '@' in them
        // cannot split the user info or the URLs built from it.
        if (userInfo != null && userInfo.length >= 2) {
            username = userInfo[0];
            password = userInfo[1];
        }

        String uriPath = uri.getPath();

        // length of the server root url part that relative ids are joined to
        int basePath;
        if (uriPath == null || uriPath.length() <= 0) {
            basePath = serverRootUrl.length();
        } else {
            basePath = serverRootUrl.indexOf(uriPath);
        }

        if (id != null && id.contains("://")) {
            int startIndex = id.indexOf("://");
            String requestHost = id.substring(startIndex+3);
            if (username != null && username.length() > 0 && hasSameAuthority(uri, requestHost)) {
                url  = scheme + "://" + username + ":" + password + "@" + requestHost;
            } else {
                url  = scheme + "://" + requestHost;
            }
        } else if (id.equals("/")) {
            url = serverRootUrl;
        } else if (id.startsWith("/")) {
                url = serverRootUrl.substring(0, basePath) + id;
        } else {
            url = serverRootUrl.substring(0, basePath) + "/" + id;
        }
        // hide user credentials in the log
        Logger.debug("WebDavFileListFragment", "constructPropFindUrl:" + url.replaceFirst("://[^/]*@", "://"));
        return url;
    }

    private static boolean hasSameAuthority(URI root, String requestHost) {
        int end = requestHost.length();
        // Cuts at the earliest '/', '?' or '#', so "host:8080/dav?x" leaves "host:8080".
        for (char c : new char[] {'/', '?', '#'}) {
            int i = requestHost.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        try {
            URI target = URI.create(root.getScheme() + "://" + requestHost.substring(0, end));
            return root.getHost() != null && root.getHost().equalsIgnoreCase(target.getHost())
                    && portOf(root) == portOf(target);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * URI reports -1 when no port is written; then 443 is taken for https and 80 for any other
     * scheme.
     */
    private static int portOf(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /**
     * Fills the lists from one PROPFIND answer, folders in containerList and files in itemList,
     * leaving out hidden names and the folder's own entry. Failures inside the request are shown
     * through showMessage; an HTTP error status just leaves the lists empty.
     */
    private void executePropFindRequest(String url, ArrayList<MediaObject> containerList, ArrayList<MediaObject> itemList) {
        if (containerList == null || itemList == null){
            Logger.debug("WebDavFileListFragment", "executePropFindRequest error: pass null arraylist");
        }
        // Clearing first means an error status leaves both lists empty, while entries added before
        // an exception stay.
        containerList.clear();
        itemList.clear();

        HttpClient httpClient = ((MainActivity)getActivity()).getWebDavHttpClient();
        PropFindMethod propFind = null;

        try {
            // Depth 1 asks for the target and its direct children only, each with all its
            // properties.
            propFind = new PropFindMethod(url, DavConstants.PROPFIND_ALL_PROP, DavConstants.DEPTH_1);
            httpClient.executeMethod(propFind);

            // If there are some errors, return ASAP.
            if (propFind.getStatusCode() >= 400) {
                Logger.debug("WebDavFileListFragment", "get propFind error:" + propFind.getStatusCode());
                return;
            }

            // Follow the redirect (status code 301, 302, 303 or 307), if necessary
            if (propFind.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY || propFind.getStatusCode() ==  HttpStatus.SC_MOVED_PERMANENTLY ||
                    propFind.getStatusCode() ==  HttpStatus.SC_SEE_OTHER || propFind.getStatusCode() ==  HttpStatus.SC_TEMPORARY_REDIRECT) {

                Header location = propFind.getResponseHeader("location");
                if (location != null) {
                    String newLocation = location.getValue();
                    Logger.debug("WebDavFileListFragment", "new location:" + newLocation);

                    // Encode the new location before building the request URL.
                    if (newLocation == null || newLocation.equals("")) {
                        newLocation = "/";
                    }

                    // The location then passes through constructPropFindUrl, so a path such as
                    // "/dav/" joins the root's authority and a same-host absolute URL gets the
                    // root's credentials back.
                    newLocation = MediaUtil.encodeUrlPath(newLocation);

                    // The redirect answer's connection is released before the second request; the
                    // finally releases that one.
                    propFind.releaseConnection();
                    propFind = new PropFindMethod(constructPropFindUrl(newLocation), DavConstants.PROPFIND_ALL_PROP, DavConstants.DEPTH_1);
                    httpClient.executeMethod(propFind);
                }
            }

            // A body that is not a multistatus document raises an exception handled by the catch
            // blocks below.
            MultiStatus multiStatus = propFind.getResponseBodyAsMultiStatus();
            MultiStatusResponse[] responses = multiStatus.getResponses();

            // Defaults to true, so without a saved setting only supported media files are listed.
            boolean playableFilesOnly = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                    "playable_files_only", true);

            for (int i = 0; i < responses.length; i++) {
                MultiStatusResponse response = responses[i];
                String href = response.getHref();
                // skip hidden files
                String fileName = MediaUtil.getFileNameFromPath(href);
                if (fileName.startsWith(".")) {
                    continue;
                }
                // skip the response that describes the requested url itself
                if (url.equals(constructPropFindUrl(href)) || url.equals(constructPropFindUrl(MediaUtil.encodeUrlPath(href)))) {
                    continue;
                }
                // Avoid showing files repeatedly.
                if (constructPropFindUrl(href).equals(url+"/")) {
                    continue;
                }
                // Only properties reported with status 200 are read; an entry without any is left
                // out.
                DavPropertySet properties = response.getProperties(HttpStatus.SC_OK);
                if (properties != null) {
                    if (properties.getPropertyNames() != null && properties.getPropertyNames().length > 0) {
                        // A collection is recognized by iscollection, resourcetype or getcontenttype,
                        // else by a trailing slash. The display name falls back to the file name from the href.
                        boolean isContainer;
                        // The first present property decides, so iscollection "0" marks a file
                        // even when the href ends with "/".
                        if (properties.get(DavPropertyName.ISCOLLECTION) != null && properties.get(DavPropertyName.ISCOLLECTION).getValue() != null) {
                            isContainer = properties.get(DavPropertyName.ISCOLLECTION).getValue().equals("1");
                        }  else if (properties.get(DavPropertyName.RESOURCETYPE) != null && properties.get(DavPropertyName.RESOURCETYPE).getValue() != null
                                && properties.get(DavPropertyName.RESOURCETYPE).getValue() instanceof Element) {
                            Element resourceTypes = (Element)properties.get(DavPropertyName.RESOURCETYPE).getValue();
                            isContainer = (resourceTypes.getLocalName() != null && resourceTypes.getLocalName().equals("collection"));
                        } else if (properties.get(DavPropertyName.GETCONTENTTYPE) != null && properties.get(DavPropertyName.GETCONTENTTYPE).getValue() != null) {
                            isContainer = properties.get(DavPropertyName.GETCONTENTTYPE).getValue().equals("httpd/unix-directory");
                        } else {
                            isContainer = response.getHref().endsWith("/");
                        }
                        String displayName = MediaUtil.getFileNameFromPath(response.getHref());

                        if (properties.get(DavPropertyName.DISPLAYNAME) != null && properties.get(DavPropertyName.DISPLAYNAME).getValue() != null) {
                            displayName = properties.get(DavPropertyName.DISPLAYNAME).getValue().toString();
                        }

                        String requestUrl = response.getHref();
                        if (response.getHref().contains("://")) {
                            requestUrl =  MediaUtil.encodeUrlPath(response.getHref());
                        }

                        // The id keeps the href so a folder opened later, or deleteOnServer,
                        // rebuilds the URL from it; url holds the full URL, with credentials where
                        // they apply.
                        MediaObject item = new MediaObject(requestUrl, displayName, isContainer);
                        item.setUrl(constructPropFindUrl(requestUrl));

                        // Folders are always listed; the preference filters files only, by
                        // MediaUtil.isSupportedMediaFile on the href's file name.
                        if (isContainer) {
                            containerList.add(item);
                        } else if (playableFilesOnly) {
                            if (MediaUtil.isSupportedMediaFile(MediaUtil.getFileNameFromPath(response.getHref()))) {
                                String lengthStr = String.valueOf(properties.get(DavPropertyName.GETCONTENTLENGTH) != null ? properties.get(DavPropertyName.GETCONTENTLENGTH).getValue() : null).trim();
                                // The length is set only when the trimmed getcontentlength is
                                // numeric. Otherwise, or when it is missing ("null"), it stays unset.
                                if (MediaUtil.isNumeric(lengthStr)) {
                                    item.setLength(Long.valueOf(lengthStr));
                                }
                                itemList.add(item);
                            }
                        } else {
                            String lengthStr = String.valueOf(properties.get(DavPropertyName.GETCONTENTLENGTH) != null ? properties.get(DavPropertyName.GETCONTENTLENGTH).getValue() : null).trim();
                            if (MediaUtil.isNumeric(lengthStr)) {
                                item.setLength(Long.valueOf(lengthStr));
                            }
                            itemList.add(item);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            showMessage(e.getLocalizedMessage());
            return;
        } catch (DavException e) {
            e.printStackTrace();
            showMessage(e.getLocalizedMessage());
            return;
        } catch (Exception e) {
            e.printStackTrace();
            showMessage(e.getLocalizedMessage());
            return;
        } finally {
            // Releases whichever method ran last; the first one of a redirect was released above.
            if (propFind != null) propFind.releaseConnection();
        }
    }


    @Override
    public String getPlaylistPath(MediaObject currentContainer){
        String playlistPath;
        if (currentContainer.getTitle().equals("/")) {
            playlistPath = "WebDavPlaylist.m3u";
        } else {
            String containerName = MediaUtil.getFileNameFromPath(currentContainer.getTitle());
            playlistPath = "WebDav" + containerName + "Playlist.m3u";
        }
        return playlistPath;
    }

    @Override
    public void fetchItems(String id, ArrayList<MediaObject> containerList,
                           ArrayList<MediaObject> itemList) {
        executePropFindRequest(constructPropFindUrl(id), containerList, itemList);
    }

    @Override
    protected int deleteOnServer(MediaObject selectedItem){
        String id = selectedItem.getId();
        HttpClient httpClient = ((MainActivity)getActivity()).getWebDavHttpClient();
        DeleteMethod deleteMethod = new DeleteMethod(constructPropFindUrl(id));
        try {
            httpClient.executeMethod(deleteMethod);
            if (deleteMethod.getStatusCode() >= 400) {
                return -1;
            }
            return 0;
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (deleteMethod != null) deleteMethod.releaseConnection();
        }
        return -1;
    }


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("WebDavFileListFragment", "onCreate");
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id)
    {   
        MediaObject item = (MediaObject)getListAdapter().getItem(position);
        
        if(item.getId().equals("-1"))
        {
            // No op
        }
        else
        {
            // While an action mode is active, or for a file, the tap goes to the base class
            // instead of opening the folder.
            if(item.isContainer() && actionMode == null)
            {
                FragmentTransaction transaction;

                WebDavFileListFragment frag = newInstance(serverRootUrl, item.getId());
                transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_placeholder, frag);

                // The back stack entry lets Back return to the parent folder's listing.
                transaction.addToBackStack(null);
                transaction.commit();             
            }
            else
            {
                super.onListItemClick(listView, v, position, id);
            }
        }
    }
}
