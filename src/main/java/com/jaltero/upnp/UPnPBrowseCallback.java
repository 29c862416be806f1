/*
 * Browse callback that turns a ContentDirectory listing into MediaObject entries. On success it
 * appends one entry per container to the containers list and one per item to the items list; the
 * caller owns both lists. Items take their URL and size from the first resource and a thumbnail
 * URL from the album art property. On failure it shows the server's response details, or the
 * default message, through the fragment.
 */
package com.jaltero.upnp;

import com.jaltero.network.MediaObject;
import com.jaltero.util.Logger;
import com.jaltero.util.MediaUtil;

import java.util.ArrayList;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

class UPnPBrowseCallback extends Browse {
    final UPnPFileListFragment fragment;
    /**
     * These raw lists are shared with the caller; received adds to them and never clears them, so
     * the caller sees the appended results.
     */
    final ArrayList containers;
    final ArrayList items;

    UPnPBrowseCallback(UPnPFileListFragment fragment, Service service, String containerId, BrowseFlag flag, ArrayList containers, ArrayList items) {
        super(service, containerId, flag);
        this.fragment = fragment;
        this.containers = containers;
        this.items = items;
    }

    @Override
    public void received(ActionInvocation invocation, DIDLContent contentList) {
        if (contentList.getContainers() != null) {
            for (Container container : contentList.getContainers()) {
                Logger.debug("hello", "container" + container.getId()+container.getTitle());
                // The third argument marks the entry as a container.
                MediaObject mediaObject = new MediaObject(container.getId(), container.getTitle(), true);
                containers.add(mediaObject);
            }
        }
        if (contentList.getItems() != null) {
            for (Item item : contentList.getItems()) {
                Logger.debug("hello", "item:" + item.getId()+ item.getTitle());
                MediaObject mediaObject = new MediaObject(item.getId(), item.getTitle(), false);
                // Items without a resource keep no URL or length.
                if (item.getFirstResource() != null) {
                    mediaObject.setUrl(item.getFirstResource().getValue());
                    if (item.getFirstResource().getSize() != null) {
                        // Size is set only when the resource reports one, so an unknown size
                        // leaves the object's default length.
                        mediaObject.setLength(item.getFirstResource().getSize());
                    }
                }
                //如果存在缩略图地址则获取
                if(item.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class)!=null){
                	mediaObject.setThumbnailUrl(item.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class).toString());
                }
                // When MediaUtil accepts the URL but not the title as a media file, the text from
                // the URL's last dot onward is appended to the title, e.g. title "Clip" with a URL
                // ending in "/clip.mp4" becomes "Clip.mp4".
                if(MediaUtil.isSupportedMediaFile(mediaObject.getUrl()) && !MediaUtil.isSupportedMediaFile(mediaObject.getTitle())){
                	int position=mediaObject.getUrl().lastIndexOf(".");//查询最后一次出现小数点的位置
                	String suffix=mediaObject.getUrl().substring(position);//切割得到后缀字符串
                	mediaObject.setTitle(mediaObject.getTitle()+suffix);
                }
                items.add(mediaObject);
            }
        }
    }

    @Override
    public void updateStatus(Browse.Status status) {
    	Logger.debug("VLC/MainActivity/UPnPFileListFragment", "Browse.updateStatus:"+ status.getDefaultMessage());
    }

    @Override
    public void failure(ActionInvocation invocation,   UpnpResponse response, String defaultMsg) {
        if (response != null){
        	Logger.debug("VLC/MainActivity/UPnPFileListFragment", "Browse.failure:"+ response.getResponseDetails());
        	fragment.showMessage(response.getResponseDetails());
        }
        else{
        	Logger.debug("VLC/MainActivity/UPnPFileListFragment", "Browse.failure:"+ defaultMsg);
        	fragment.showMessage(defaultMsg);
        }

    }
}
