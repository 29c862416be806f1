/*
 * Bridges Java to the native "samba" library, which is loaded once when the class initializes.
 * Callers reach it through a lazily created singleton, and the first getInstance runs nativeInit
 * before returning it. Opening, reading, seeking, listing, sizing and deleting are native calls on
 * smb URLs or on integer handles. getPlayableContentList wraps the native listing and filters its
 * results.
 */
package com.jaltero.samba;

import com.jaltero.network.MediaObject;
import com.jaltero.util.MediaUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class LibSamba {
    
    static {
        System.loadLibrary("samba");
    }

    private static LibSamba instance;
    
    public static LibSamba getInstance() {
        if (instance == null) {
            instance = new LibSamba();
                instance.init();
        }
        
        return instance;
    }
    
    private native int nativeInit();
    
    public native int openFile(String url);
    
    public native int openDir(String url);
    
    public native int read(int handle, byte[] buf, int bufSize);
    
    public native long seek(int handle, long offset);
    
    public native int getContentList(String url,
        ArrayList<MediaObject> containers, ArrayList<MediaObject> items);
    
    /**
     * Returns -1 without calling native code when either list is null. Otherwise it returns the
     * native result code unchanged, after removing from items every entry whose URL MediaUtil does
     * not report as a supported media file. Containers are never filtered.
     */
    public int getPlayableContentList(String url,
        ArrayList<MediaObject> containers, ArrayList<MediaObject> items) {
        
        if (containers == null || items == null){
            return -1;
        }
        
        int rtn = getContentList(url, containers, items);

        // remove unplayable media from list.
        for (Iterator<MediaObject> it = items.iterator(); it.hasNext(); ) {
            MediaObject media = it.next();
            
            if (!MediaUtil.isSupportedMediaFile(media.getUrl())){
                it.remove();
            }
        }
        
        return rtn;
    }

    public native long getFileSize(String url);

    public native int deleteFile(String path);

    public native int deleteDir(String path);

    public int init() {
        return nativeInit();
    }
}
