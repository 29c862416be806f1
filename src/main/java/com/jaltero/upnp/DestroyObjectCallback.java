/*
 * Callback for a DestroyObject action that records its outcome in the file list fragment's static
 * destroyResult: 0 on success, -1 on failure. On failure it logs the server's response details, or
 * the library's default message when there is no response.
 */
package com.jaltero.upnp;

import com.jaltero.util.Logger;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;

class DestroyObjectCallback extends ActionCallback {
    final UPnPFileListFragment fragment;

    DestroyObjectCallback(UPnPFileListFragment fragment, ActionInvocation invocation) {
        super(invocation);
        this.fragment = fragment;
    }

    @Override
    public void success(ActionInvocation invocation) {
        UPnPFileListFragment.destroyResult=0;
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse response, String defaultMsg) {
        if (response != null){
        	Logger.debug("VLC/MainActivity/UPnPFileListFragment", "DestroyObject.failure:"+ response.getResponseDetails());
        }
        else{
        	Logger.debug("VLC/MainActivity/UPnPFileListFragment", "DestroyObject.failure:"+ defaultMsg);
        }
        UPnPFileListFragment.destroyResult=-1;
    }
}
