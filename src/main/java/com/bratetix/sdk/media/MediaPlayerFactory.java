/*
 * Builds a media player in the background from either a URI or a media content key, and reports
 * the result through an OnCreateListener. Each createMediaPlayer call copies its arguments into
 * fields and then queues a creator on a single worker thread. The URI path fetches a media-info
 * JSON string on the worker and posts it to the handler, which checks it and builds the player
 * there. The key path builds the player on the worker and posts only the listener call. The player
 * class depends on the SDK level, and mCreatingMediaPlayer marks a creation in progress so that
 * cancel can ask the storage to stop loading.
 */
package com.bratetix.sdk.media;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayerFactory {
    
    private static final String TAG = MediaPlayerFactory.class.getSimpleName();

    /**
     * Message code for the media-info string that CreatorByURI sends to the handler; messages with
     * any other code are passed to the superclass.
     */
    private static final int RECEIVED_MEDIA_INFO = 100;
    
    private BratetixStorage mBratetixStorage;

    private Context mContext;

    /**
     * Creation settings are overwritten by each createMediaPlayer call and read later by the
     * creators or the handler, so they reflect the most recent call.
     */
    private MediaPlayerBase.RENDER_MODE mRenderMode;
    private boolean mAutoUpdate;
    private String mMediaContentKey;
    private Uri mUri;
    
    private VideoWindowImpl mVideoWindowImpl;
    
    private Handler mHandler;
    
    private ExecutorService mExecutor;
    
    /**
     * Passed only to NativeMediaPlayer.
     */
    private int mServerPort;
    /**
     * Written on the worker and handler threads and read by cancel on the caller's thread, so it
     * is volatile to keep writes visible across threads.
     */
    private volatile boolean mCreatingMediaPlayer;
    
    private static final boolean USE_NATIVE_PLAYER = false;
    private static final boolean USE_NATIVE_PLAYER_OVER_HLS = false;
    private static final boolean USE_NATIVE_PLAYER_OVER_M = false;

    private static final boolean USE_EXO_PLAYER = false;
    private static final boolean USE_EXO_PLAYER_OVER_DASH = false;
    
    /**
     * Required: both createMediaPlayer overloads throw if it is null.
     */
    private OnCreateListener mOnCreateListener;
    
    public MediaPlayerFactory(int serverPort, OnCreateListener listener) {
        
        mServerPort = serverPort;
        mOnCreateListener = listener;
        // A single worker thread, so lookups run one at a time and off the calling thread. It ends
        // when idle, so a factory no longer used keeps no thread.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        mExecutor = executor;
        // A Handler built without a Looper binds to the constructing thread. The factory must be
        // created on a Looper thread, and the results of both creators are delivered there.
        mHandler = new Handler() {
            
            @Override
            public void handleMessage(Message msg) {
                
                if (msg.what == RECEIVED_MEDIA_INFO) {

                    String mediaInfo = (String)msg.obj;

                    try {

                        JSONObject jsonMediaInfo = new JSONObject(mediaInfo);

                        // A missing "error" or "result" key throws JSONException and ends in the
                        // catch below.
                        boolean error = jsonMediaInfo.getBoolean("error");

                        if (error) {
                            
                            JSONObject jsonResult = jsonMediaInfo.getJSONObject("result");
                            
                            // Used when the error result has no "error_code".
                            int code = -8900;
                            
                            if (jsonResult.has("error_code")) {
                                code = jsonResult.getInt("error_code");
                            }
                            
                            Log.e(TAG, "getMediaInfo Error received : " + mediaInfo);
                            
                            mOnCreateListener.onError(code);
                            
                        } else {
                            
                            JSONObject jsonResult = jsonMediaInfo.getJSONObject("result");

                            JSONArray jsonItems = jsonResult.getJSONArray("items");

                            MediaPlayerBase player = null;

                            // Validates that the first item carries a media url
                            jsonItems.getJSONObject(0).getJSONObject("file").getString("media_url");

                            // Validates the attr/xhttp entries of every non-intro item
                            for (int itemIdx = 0; itemIdx < jsonItems.length(); itemIdx++) {

                                // If an item lacks attr, is_intro or a non-intro xhttp object,
                                // JSONException is thrown; an empty items array already throws at
                                // index 0. Since JSON text does not parse as an int, both cases
                                // report -8900.
                                if (!jsonItems.getJSONObject(itemIdx).getJSONObject("attr").getBoolean("is_intro")) {
                                    jsonItems.getJSONObject(itemIdx).getJSONObject("xhttp").isNull("wm");
                                }
                            }

                            String url = "media_info_d://" + mediaInfo;

                            // Below API 14 the native player is used and is given the server port.
                            if (Build.VERSION.SDK_INT < 14) {
                                player = new NativeMediaPlayer(mContext, mVideoWindowImpl, mServerPort);
                            } else {
                                player = new BratetixMediaPlayer(mContext, mVideoWindowImpl);
                            }

                            // The same setup order as CreatorByMCK: storage first, then
                            // initialize, then the data source.
                            player.setBratetixStorage(mBratetixStorage);
                            player.initialize(mRenderMode, mAutoUpdate);
                            
                            // A data source that can't be set is reported with the default code.
                            try {
                                
                                player.setDataSourceByUrl(url);
                                
                                mOnCreateListener.onCreate(player);
                                
                            } catch (IOException e) {
                                e.printStackTrace();
                                mOnCreateListener.onError(-8900);
                            }
                        }
                        
                    } catch (JSONException e1) {

                        e1.printStackTrace();
                        // Storage may return a bare number instead of JSON. For example, "8123"
                        // gives 8123 - 8000 = 123. Text that is not numeric keeps -8900.
                        int gError = -8900;
                        
                        try {
                            int errorCode = Integer.parseInt(mediaInfo);
                            gError = errorCode - 8000;
                        } catch (NumberFormatException e2) {
                        }

                        Log.e(TAG, "getMediaInfo Error : " + gError);

                        mOnCreateListener.onError(gError);
                    }
                    
                    // For the URI path, the flag is cleared here on the handler thread after the
                    // listener has been told the outcome, not on the worker.
                    mCreatingMediaPlayer = false;
                    
                } else {
                    super.handleMessage(msg);
                }
            }
        };
    }
    
    /**
     * Returns at once. The listener is called later on the thread that constructed the factory,
     * with a player or an error code.
     */
    public void createMediaPlayer(Context context, VideoWindowImpl videoWindowImpl, MediaPlayerBase.RENDER_MODE renderMode, boolean autoUpdate,
            BratetixStorage bratetixStorage, Uri uri) {

        Log.d(TAG, "createMediaPlayer By URI");

        if (mOnCreateListener == null) {
            throw new NullPointerException("You must set to OnCreateListener.");
        }
        
        mContext = context;
        mVideoWindowImpl = videoWindowImpl;
        mRenderMode = renderMode;
        mAutoUpdate = autoUpdate;
        mBratetixStorage = bratetixStorage;
        mUri = uri;
        
        mExecutor.execute(new CreatorByURI());
    }
    
    /**
     * Works like the URI overload but looks content up by key; the player is built on the worker
     * thread.
     */
    public void createMediaPlayer(Context context, VideoWindowImpl videoWindowImpl, MediaPlayerBase.RENDER_MODE renderMode, boolean autoUpdate, 
            BratetixStorage bratetixStorage, String mediaContentKey) {

        Log.d(TAG, "createMediaPlayer By MCK");

        if (mOnCreateListener == null) {
            throw new NullPointerException("OnCreateListener is null.");
        }

        mContext = context;
        mVideoWindowImpl = videoWindowImpl;
        mRenderMode = renderMode;
        mAutoUpdate = autoUpdate;
        mBratetixStorage = bratetixStorage;
        mMediaContentKey = mediaContentKey;
        
        // Runs on the worker thread, so the content load blocks neither this thread nor cancel.
        mExecutor.execute(new CreatorByMCK());
    }
    
    /**
     * Does nothing unless a creation is flagged. When no create has run, the flag is false, so the
     * storage field is never read. It uses the storage from the most recent create call.
     */
    public void cancel() {
        
        if (mCreatingMediaPlayer) {
            mBratetixStorage.cancelLoad();
            mCreatingMediaPlayer = false;
        }
    }
    
    /**
     * Does all the work on the worker thread, including player construction, and hands only the
     * listener calls to the handler.
     */
    private class CreatorByMCK implements Runnable {

        @Override
        public void run() {

            mCreatingMediaPlayer = true;
            
            BratetixContent content= new BratetixContent();

            mBratetixStorage.getBratetixContent(content, mMediaContentKey);

            MediaPlayerBase player = null;

            if (Build.VERSION.SDK_INT < 14) {
                player = new NativeMediaPlayer(mContext, mVideoWindowImpl, mServerPort);
            } else {
                player = new BratetixMediaPlayer(mContext, mVideoWindowImpl);
            }

            player.setBratetixStorage(mBratetixStorage);
            player.initialize(mRenderMode, mAutoUpdate);

            // The result is delivered on the handler's thread; a data source that can't be set is
            // an error.
            final MediaPlayerBase created = player;
            try {
                player.setDataSourceByKey(mMediaContentKey);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mOnCreateListener.onCreate(created);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mOnCreateListener.onError(-8900);
                    }
                });
            }
            
            // Cleared on the worker right after posting, so the flag can be false before the
            // posted listener call runs.
            mCreatingMediaPlayer = false;
            
        }
    }

    /**
     * Only the storage lookup runs here. The flag stays set until the handler has processed the
     * message.
     */
    private class CreatorByURI implements Runnable {

        @Override
        public void run() {

            mCreatingMediaPlayer = true;
            
            String mediaInfo = mBratetixStorage.getMediaInfoJson(mUri);
            
            // arg1 and arg2 are unused; obj carries the media-info string.
            Message msg = mHandler.obtainMessage(RECEIVED_MEDIA_INFO, 0, 0, mediaInfo);
            mHandler.sendMessage(msg);
        }
    }
    
    /**
     * onCreate receives a player that is already initialized and has its data source set. onError
     * receives either a code taken from the server result or one derived in the handler.
     */
    public interface OnCreateListener {
        public void onCreate(MediaPlayerBase player);
        public void onError(int error);
    }
}
