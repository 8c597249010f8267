package com.bratetix.sdk.media;

import android.content.Context;
import android.net.Uri;

import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Java side of the native storage manager (libStorageMgr): it looks media info up for a URI and
 * keeps the downloaded contents in the app's storage folder. Its native context is handed to the
 * player's engine.
 */
public class BratetixStorage {

    private long mNativeContext; // set by native_setup

    public BratetixStorage(Context context) {
        System.loadLibrary("StorageMgr");
        native_setup(Utils.getStoragePath(context));
    }

    public long getNativeInstance() {
        return mNativeContext;
    }

    /**
     * Blocks until the media info JSON for the URI is loaded. A failure gives the storage's
     * negative code as text.
     */
    public String getMediaInfoJson(Uri uri) {
        return native_getMediaInfoJson(uri.toString());
    }

    /**
     * Fills the content with the downloaded content of that key.
     */
    public void getBratetixContent(BratetixContent content, String mediaContentKey) {
        native_getBratetixContent(content, mediaContentKey);
    }

    /**
     * The downloaded contents, each with its uriIndex in this list.
     */
    public List<BratetixContent> getDownloadContentList() {
        List<BratetixContent> list = new ArrayList<BratetixContent>();
        native_getDownloadContentList(list);
        return list;
    }

    public void cancelLoad() {
        native_cancelLoad();
    }

    private native void native_setup(String storagePath);
    private native String native_getMediaInfoJson(String uri);
    private native void native_getBratetixContent(BratetixContent content, String mediaContentKey);
    private native void native_getDownloadContentList(List<BratetixContent> list);
    private native void native_cancelLoad();
}
