/*
 * Wraps a native media engine for Android: it loads the native libraries for the chosen codec
 * path, forwards playback calls to native methods, and sends many other commands as integer-coded
 * requests in parcels through invoke. After a data source is set, setStoragePath and setPreference
 * push the codec library path, storage path, app version, render mode and codec preferences to the
 * native side. The codec preference is kept in default SharedPreferences across runs. Native
 * events enter through the static postEventFromNative, are queued on EventHandler, and become
 * listener callbacks; the prepared event also loads codec name and content metadata and starts a
 * periodic scan for listed capture apps. A receiver registered in the constructor reports HDMI and
 * wireless display changes, and release or releaseWhenFinishing must be called to unregister it
 * and clear listeners.
 */
package com.bratetix.sdk.media;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.bratetix.sdk.media.content.BratetixBookmark;
import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.os.Parcel;
import com.bratetix.sdk.media.util.CpuInfo;
import com.bratetix.sdk.media.util.LibraryChecker;
import com.bratetix.sdk.media.util.Log;
import com.bratetix.sdk.media.util.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class BratetixMediaPlayer extends MediaPlayerBase {
    static private final String TAG = "BratetixMediaPlayer";
	/**
	 * Filled in by initialize with the absolute path of the loaded libffmpeg.so, and later sent to
	 * the native side as the PREFERENCE_FFMPEG_LIBRARY_PATH option in setStoragePath.
	 */
	private String mCodecLibraryPath = null;
	
    /**
     * Told the app name and package of a detected capture process by mCaptureChecker; both release
     * paths set it to null.
     */
    private MediaPlayerBase.CaptureDetectLister mCaptureDetectLister;

    /**
     * Option keys written right after command 18, each followed by its value; setPreference puts
     * two key/value groups into a single request, and the codec flags group carries one extra int.
     */
    private static final int PREFERENCE_CODEC_FLAGS = 1;
    private static final int PREFERENCE_MAX_PLAY_RATE = 2;
    private static final int PREFERENCE_NETWORK_TIMEOUT = 3;
    private static final int PREFERENCE_BUFFERING_RATIO = 4;
    private static final int PREFERENCE_FFMPEG_LIBRARY_PATH = 5;
    private static final int PREFERENCE_STORAGE_LIBRARY_PATH = 6;
    private static final int PREFERENCE_RENDER_MODE = 7;

    /**
     * Codec preference bits; setPreference sends either 0 or kPreferSoftwareCodecs as the codec
     * flags value.
     */
    private static final int kPreferSoftwareCodecs = 1;
    private static final int kSoftwareCodecsOnly   = 8;
    private static final int kHardwareCodecsOnly   = 16;
    /**
     * Sent unchanged as the PREFERENCE_MAX_PLAY_RATE value in setPreference.
     */
    private static final int MAX_PLAYBACK_RATE = 10;

    /**
     * Keys in the default SharedPreferences: the last seen app version code, whether the last
     * codec used counted as hardware, and the user software preference sent with the codec flags.
     */
    private static final String VERSION_CODE_KEY = "version_code";
    private static final String HW_CODEC_KEY = "is_hwcodec";
    private static final String SW_PREFER_USER_KEY = "sw_prefer_user";

    /**
     * Passed to native_init in initialize, both directly and wrapped in a WeakReference.
     */
    private VideoWindowImpl			mVideoWindowImpl;
    private Context mContext;
    /**
     * Only setDisplay sets this; without it updateSurfaceScreenOn has nothing to act on, so
     * keep-screen-on needs a SurfaceHolder.
     */
    private SurfaceHolder mSurfaceHolder;
    private long mNativeSurfaceTexture;
    /**
     * Null when no looper was found; postEventFromNative then logs and drops every event.
     */
    private EventHandler mEventHandler;
    /**
     * Its native instance is handed to _setStorageManager after each data source is set, and
     * release passes the cached content back to it.
     */
    private BratetixStorage mStorage;
    /**
     * Built by getBratetixContent_l on the prepared event; null until then or after a failed
     * parse, which makes getBratetixContent return false.
     */
    private BratetixContent mBratetixContent;

    /**
     * The screen is kept on only while both flags are true and a SurfaceHolder is set; see
     * updateSurfaceScreenOn.
     */
    private boolean mScreenOnWhilePlaying;
    private boolean mStayAwake;
    /**
     * Default until initialize replaces it; its int value is sent as command 24 in setStoragePath.
     */
    private RENDER_MODE mRenderMode = RENDER_MODE.RENDER_2_MULTIPLE;

    /**
     * Creates the player and registers for external display events.
     * <p>
     * When done with the MediaPlayer, you should call {@link #release()}, to
     * free the resources.
     * </p>
     */
    @SuppressWarnings("unused")
	protected BratetixMediaPlayer(Context context, VideoWindowImpl videoWindow) {
    	// Events are handled on the creating thread's looper when that thread has one, otherwise
    	// on the main looper.
    	Looper looper;
        if ((looper = Looper.myLooper()) != null) {
        	mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
        	mEventHandler = new EventHandler(this, looper);
        } else {
        	mEventHandler = null;
        }
        // The capture checks run on the same looper as the events.
        mHandler = new Handler(looper);
        
        this.mContext = context;
    	this.mVideoWindowImpl = videoWindow;
    	
    	// dynamic register broadcast
    	IntentFilter intentFilter = new IntentFilter();
    	// One platform HDMI action, one vendor HDMI action and the wireless display status action;
    	// mReceiver tells them apart by the action string.
    	intentFilter.addAction("android.intent.action.HDMI_PLUGGED");
    	intentFilter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");
    	intentFilter.addAction("android.hardware.display.action.WIFI_DISPLAY_STATUS_CHANGED");
    	// This registration must be balanced by exactly one call to release or
    	// releaseWhenFinishing, because each of them unregisters the receiver and a second
    	// unregister throws IllegalArgumentException.
    	mContext.registerReceiver(mReceiver, intentFilter); 
    	
    	// Used only by mCaptureChecker, to list running processes and to look up the label of a
    	// matched package.
    	mAM = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    	mPM = mContext.getApplicationContext().getPackageManager();
    }

    /**
     * Must run before any method that reaches native code, since native methods called before
     * their library is loaded throw UnsatisfiedLinkError. The codec library comes either from the
     * app's own library directory (software codec) or from a separately installed package picked
     * by CPU, and then the player library, chosen by API level in the second case.
     */
    @SuppressWarnings("unused")
	@Override
    protected void initialize(RENDER_MODE renderMode, boolean enableSoftwareCodec) {
        mRenderMode = renderMode;

        // Loaded by name from the app's native library directory, in this fixed sequence, for both
        // codec paths.
        System.loadLibrary("sonic");
        System.loadLibrary("stlport_shared");
        System.loadLibrary("json");
        System.loadLibrary("sqlite3");
        System.loadLibrary("crypto");
        System.loadLibrary("ssl");
        System.loadLibrary("curl");

        // Only the software codec path uses this directory, for both libffmpeg.so and
        // libBratetixPlayer.so.
        final String libraryPath = LibraryChecker.getLibraryPath(mContext);

        // StorageMgr is loaded only on the separate-package codec path.
        if (enableSoftwareCodec == false) {
        	System.loadLibrary("StorageMgr");
        }

        System.loadLibrary("UniversalCharDetector");

        if (enableSoftwareCodec) {
            mCodecLibraryPath = libraryPath + "/libffmpeg.so";
        }
        else {
            String libName = "x86";

            final CpuInfo cpuInfo = CpuInfo.getInstance();

            // The first word of the lower-cased CPU name picks the package: "ARMv7 Processor rev
            // 10" gives "armv7", which matches neither "x86" nor "arm64", so the neon and then vfp
            // features decide.
            final String _arch = cpuInfo.getCpuName().toLowerCase();
            int index = 0;
            if ((index = _arch.indexOf(' ')) > 0) {
                libName = _arch.substring(0, index);
            } else
                libName = _arch;

            String libPackage;

            // When the CPU name has no space, the whole lower-cased name is compared; a name
            // starting with a space leaves indexOf at 0, so the whole name is used as well.
            if (libName.compareTo("x86") == 0) {
            	mCodecLibraryPath = "/data/data/com.bratetix.ffmpeg.x86/lib";
            	libPackage = "com.bratetix.ffmpeg.x86";
            } else if (libName.compareTo("arm64") == 0) {
            	mCodecLibraryPath = "/data/data/com.bratetix.ffmpeg.aarch64/lib";
            	libPackage = "com.bratetix.ffmpeg.aarch64";
            } else if (cpuInfo.hasFeature("neon")) {
            	mCodecLibraryPath = "/data/data/com.bratetix.ffmpeg.v7.neon/lib";
            	libPackage = "com.bratetix.ffmpeg.v7.neon";
            } else if (cpuInfo.hasFeature("vfp")) {
            	mCodecLibraryPath = "/data/data/com.bratetix.ffmpeg.v6.vfp/lib";
            	libPackage = "com.bratetix.ffmpeg.v6.vfp";
            } else {
            	mCodecLibraryPath = "/data/data/com.bratetix.ffmpeg.v6/lib";
            	libPackage = "com.bratetix.ffmpeg.v6";
            }

            // The /data/data path is only a fallback; it is replaced below when the package is
            // installed.
            mCodecLibraryPath += "/libffmpeg.so";
            
            PackageManager manager = mContext.getPackageManager();
            try {
             	// The installed package's nativeLibraryDir replaces the fallback path.
             	ApplicationInfo appInfo = manager.getApplicationInfo(libPackage, PackageManager.GET_META_DATA);
             	mCodecLibraryPath = appInfo.nativeLibraryDir + "/libffmpeg.so";
            } catch (PackageManager.NameNotFoundException e) {
             	// If the package is missing, the fallback path stays and System.load below throws
             	// UnsatisfiedLinkError when no file exists there.
             	e.printStackTrace();
            }
        }

        // System.load needs an absolute file path, unlike System.loadLibrary, which takes a bare
        // name.
        System.load(mCodecLibraryPath);

        if (enableSoftwareCodec) {
            System.load(libraryPath + "/libBratetixPlayer.so");
        }
        else {
            String pLibraryName = null;

            // API 17 or lower gives BratetixPlayer_ICS, 18 gives _JB, 19 gives _KK, and any higher
            // level gives _L; for example API 23 loads BratetixPlayer_L.
            int currentapiVersion = Build.VERSION.SDK_INT;

            if (currentapiVersion <= 17) {
                pLibraryName = "BratetixPlayer_ICS";
            } else if (currentapiVersion == 18) {
                pLibraryName = "BratetixPlayer_JB";
            } else if (currentapiVersion == 19) {
                pLibraryName = "BratetixPlayer_KK";
            } else {
                pLibraryName = "BratetixPlayer_L";
            }

            Log.d(TAG, pLibraryName + " load");
            System.loadLibrary(pLibraryName);
        }

        // native_setup gets a WeakReference to this player, the same kind of reference that
        // postEventFromNative unwraps, so pending native events cannot keep the player alive.
        native_init(mVideoWindowImpl, new WeakReference<VideoWindowImpl>(mVideoWindowImpl));
        native_setup(new WeakReference<BratetixMediaPlayer>(this));
    }

    /**
     * Sends five settings in sequence through one request parcel: codec library path, the two
     * Utils strings, external storage path, app version and render mode. Each step rewinds the
     * request to 0 so the new command overwrites the previous one from the start. A failing invoke
     * throws RuntimeException, which skips every later step; the error is only printed, and both
     * parcels are recycled in finally.
     */
    private void setStoragePath() {
		Parcel request = Parcel.obtain();
		Parcel reply = Parcel.obtain();

    	try {
    		request.setDataPosition(0);
    		request.writeInt(18); // set option
    		request.writeInt(PREFERENCE_FFMPEG_LIBRARY_PATH);
            request.writeString(mCodecLibraryPath);
            invoke(request, reply);
            
	    	// Both strings come from Utils helpers and are sent as they are, in this order, with
	    	// command 9.
	    	String mac1 = Utils.createUUIDMD5(mContext);
	    	String mac2 = Utils.createUUIDSHA1(mContext);
	    	request.setDataPosition(0);
            request.writeInt(9);
            request.writeString(mac1);
            request.writeString(mac2);
            invoke(request, reply);
            
            // For a package named a.b this becomes <external storage root>/Android/data/a.b.
            String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            extPath += "/Android/data/" + mContext.getPackageName();
            
            request.setDataPosition(0);
    		request.writeInt(8); // external storage path
            request.writeString(extPath);
            invoke(request, reply);
            
            String appver;
            request.setDataPosition(0);
            request.writeInt(19); // app version
            String pkg = mContext.getPackageName();
            // When the package lookup fails, "unknown" is sent instead, so command 19 is still
            // issued.
            try {
            	appver = mContext.getPackageManager().getPackageInfo(pkg, 0).versionName;
            	request.writeString(appver);
            } catch (PackageManager.NameNotFoundException e) {
            	request.writeString("unknown");
            } 
            invoke(request, reply);
            
            request.setDataPosition(0);
            request.writeInt(24); // render mode
            request.writeInt(mRenderMode.getValue());
            invoke(request, reply);
            
    	} catch (RuntimeException e) {
    		e.printStackTrace();
    	} finally {
    		request.recycle();
    		reply.recycle();
    	}
    }

    /**
     * Create a request parcel which can be routed to the native media
     * player using {@link #invoke(Parcel, Parcel)}.
     *
     * @return A parcel suitable to hold a request for the native
     * player.
     */
    public Parcel newRequest() {
        // The caller owns the returned parcel and must recycle it after use.
        return Parcel.obtain();
    }

    /**
     * Invoke a generic method on the native player using opaque
     * parcels for the request and reply. On failure,
     * a RuntimeException is thrown.
     *
     * @param request Parcel with the data for the extension.
     *
     * @param reply Output parcel with the data returned by the
     * native player.
     */
    public void invoke(Parcel request, Parcel reply) {
        // The request is rewound so native code reads it from the start, and the reply is rewound
        // so callers can read results in order. Any nonzero native return code becomes a
        // RuntimeException, so callers recycle their parcels in finally.
        request.setDataPosition(0);
        int retcode = native_invoke(request, reply);
        reply.setDataPosition(0);
        if (retcode != 0) {
            throw new RuntimeException("failure code: " + retcode);
        }
    }

    /**
     * Sets the {@link SurfaceHolder} to use for displaying the video
     * portion of the media.
     *
     * @param sh the SurfaceHolder to use for video display
     */
    @Override
	public void setDisplay(SurfaceHolder sh) {
        // Storing the holder is what lets setScreenOnWhilePlaying and stayAwake take effect for
        // this surface.
        mSurfaceHolder = sh;

        Surface surface = (sh != null ? sh.getSurface() : null);

        // A null holder passes a null surface to native code.
        _setVideoSurface(surface, false);
        // Rendering is turned on after the surface is handed over; setVideoRending swallows its
        // own failures.
        setVideoRending(true);
        updateSurfaceScreenOn();
    }

    /**
     * Sets the {@link Surface} to be used as the sink for the video portion of
     * the media. This is similar to {@link #setDisplay(SurfaceHolder)}, but
     * does not support {@link #setScreenOnWhilePlaying(boolean)}.
     *
     * @param surface The {@link Surface} to be used for the video portion of
     * the media.
     */
    @Override
	public void setSurface(Surface surface) {
        // Unlike setDisplay, the holder is not stored, so keep-screen-on has no effect here.
        _setVideoSurface(surface, false);
        setVideoRending(true);
    }

    @Override
	public void destroyDisplay() {
    	// Rendering is switched off before the native surface is destroyed.
    	setVideoRending(false);
    	_destroyVideoSurface();
    }
    
    @Override
    public String getVersion() {
    	// Returns null instead of throwing when the native call fails.
    	try {
    		return _getVersion();
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return null;
    }
    
    @Override
    protected void setBratetixStorage(BratetixStorage storage) {
        mStorage = storage;
    }

    /**
     * Stores which kind of codec was used, for setPreference on the next run. A known codec name
     * counts as hardware when it starts with "OMX.", so "OMX.x" stores is_hwcodec true and
     * sw_prefer_user false. With no name, the mHWCodec value loaded by setPreference is written
     * back. commit writes synchronously.
     */
    @SuppressWarnings("deprecation")
	private void savePreferenceVideoCodec() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();

        if (mVideoCodecName != null) {
            boolean is_hwcodec = mVideoCodecName.startsWith("OMX.");
            editor.putBoolean(HW_CODEC_KEY, is_hwcodec);
            editor.putBoolean(SW_PREFER_USER_KEY, !is_hwcodec);
        }
        else {
            editor.putBoolean(HW_CODEC_KEY, mHWCodec);
            editor.putBoolean(SW_PREFER_USER_KEY, !mHWCodec);
        }

        editor.commit();
    }

    /**
     * Chooses the codec flags from stored preferences and sends them, with the max play rate, as
     * one command 18. The stored hardware flag is honoured only when the stored version code
     * equals the current one. After an app update, or on first run when the stored value is the
     * default 0, the flags are 0. Any exception, including a failing invoke, is printed and leaves
     * the stored preferences unchanged.
     */
    @SuppressWarnings("deprecation")
	private void setPreference() {
    	try {
    		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
    		
    		PackageManager pkgMgr = mContext.getPackageManager();
    		PackageInfo pkgInfo = pkgMgr.getPackageInfo(mContext.getPackageName(), 0);
    		int last_version = pref.getInt(VERSION_CODE_KEY, 0);
    		
    		// Kept in mHWCodec so savePreferenceVideoCodec can write it back when no codec name is
    		// known.
    		mHWCodec = pref.getBoolean(HW_CODEC_KEY, false);
    		
    		int prefer_codec_flags;
    		
    		if (last_version == pkgInfo.versionCode) {
                // A stored true gives flags 0; false or a missing value gives
                // kPreferSoftwareCodecs, which is 1.
                prefer_codec_flags = pref.getBoolean(HW_CODEC_KEY, false) ? 0 : kPreferSoftwareCodecs;
            } else {
    			Log.w(TAG, String.format("setFlags >>> Version Upgrade(%d -> %d)", last_version, pkgInfo.versionCode));
    			prefer_codec_flags = 0;
    		}
    		
    		// Sent as the extra int that follows the codec flags value.
    		int sw_prefer_user = pref.getBoolean(SW_PREFER_USER_KEY, false) ? 1 : 0;

    		final Parcel request = Parcel.obtain();
    		final Parcel reply = Parcel.obtain();
    		try {
    			int maxPlayRate = MAX_PLAYBACK_RATE;

    			request.writeInt(18); // set option
    			request.writeInt(PREFERENCE_CODEC_FLAGS);
    			request.writeInt(prefer_codec_flags);
    			request.writeInt(sw_prefer_user);
    			request.writeInt(PREFERENCE_MAX_PLAY_RATE);
    			request.writeInt(maxPlayRate);
    			invoke(request, reply);
    		} finally {
    			request.recycle();
    			reply.recycle();
    		}

    		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
    		// The current version code is recorded and the hardware flag reset to false;
    		// savePreferenceVideoCodec writes the flag again on release.
    		editor.putInt(VERSION_CODE_KEY, pkgInfo.versionCode);

    		editor.putBoolean(HW_CODEC_KEY, false);

    		editor.commit();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * The options are sent only after the native data source is set; a failing _setStorageManager,
     * or a null mStorage, is printed rather than thrown.
     */
    @Override
    public void setDataSourceByUrl(String path) throws IOException,
    IllegalArgumentException, SecurityException,
    IllegalStateException {
        _setDataSource(path);
        setStoragePath();
        setPreference();
        try {
            _setStorageManager(mStorage.getNativeInstance());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDataSourceByKey(String path) throws IOException,
    IllegalArgumentException, SecurityException,
    IllegalStateException {
        // Stays -1 when no downloaded content has a matching key, and -1 is then passed to
        // _setDataSource.
        int index = -1;

        // mStorage must already be set by setBratetixStorage, since this call is outside any try.
        List<BratetixContent> listContent = mStorage.getDownloadContentList();
        Iterator<BratetixContent> iterator = listContent.iterator();
        
        while (iterator.hasNext()) {
            BratetixContent content = iterator.next();
            Log.d(TAG, String.format("setDataSourceByKey in mck '%s' list mck '%s' index %d", path, content.getMediaContentKey(), content.getUriIndex()));
            // The first matching key wins; getMediaContentKey must not return null, or equals
            // throws.
            if (content.getMediaContentKey().equals(path)) {
                index = content.getUriIndex();
                break;
            }
        }
        
        // The returned list is emptied once the index is found.
        listContent.clear();
        
        _setDataSource(index);
        setStoragePath();
        setPreference();
        
        try {
            _setStorageManager(mStorage.getNativeInstance());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Starts or resumes playback.
     *
     * @throws IllegalStateException if it is called in an invalid state
     */
    @Override
	public void start() throws IllegalStateException {
        // The keep-awake flag is set before native start, so the screen-on state is already
        // updated when playback begins.
        stayAwake(true);
        _start();
    }

    /**
     * Stops playback.
     *
     * @throws IllegalStateException if the internal player engine has not been
     * initialized.
     */
    @Override
	public void stop() throws IllegalStateException {
        // Stop and pause both clear keep-awake before calling native code.
        stayAwake(false);
        _stop();
    }

    /**
     * Pauses playback. Call start() to resume.
     *
     * @throws IllegalStateException if the internal player engine has not been
     * initialized.
     */
    @Override
	public void pause() throws IllegalStateException {
        stayAwake(false);
        _pause();
    }

    /**
     * Sets whether the screen should be kept on while playing.
     *
     * @param screenOn Supply true to keep the screen on, false to allow the
     * screen to turn off.
     */
    @Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
        // Does nothing when the value is unchanged; the warning is logged, but the flag is still
        // stored.
        if (mScreenOnWhilePlaying != screenOn) {
            if (screenOn && mSurfaceHolder == null) {
                Log.w(TAG, "setScreenOnWhilePlaying(true) is ineffective without a SurfaceHolder");
            }
            mScreenOnWhilePlaying = screenOn;
            updateSurfaceScreenOn();
        }
    }

    /**
     * The screen stays on only when screen-on was requested and playback is active; for example,
     * after pause mStayAwake is false, so the holder lets the screen turn off.
     */
    private void updateSurfaceScreenOn() {
        if (mSurfaceHolder != null) {
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
        }
    }

    /**
     * Releases resources associated with this MediaPlayer object.
     */
    @Override
	public void release() {
        // Keep-awake is cleared and the capture check is cancelled before the listeners are
        // dropped, so no further callbacks reach the app.
        stayAwake(false);
        updateSurfaceScreenOn();
        mHandler.removeCallbacks(mCaptureChecker);
    	mOnPreparedListener = null;
        mOnBufferingUpdateListener = null;
        mOnCompletionListener = null;
        mOnSeekCompleteListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnVideoSizeChangedListener = null;
        mOnTimedTextListener = null;
        mCaptureDetectLister = null;
        
        // The cached content and its key go to the storage before native release.
        if (mStorage != null && mBratetixContent != null)
        	mStorage.getBratetixContent(mBratetixContent, mBratetixContent.getMediaContentKey());
        
		// _release comes before native_finalize, and both come before the receiver is
		// unregistered.
		_release();
        native_finalize();
        
        mContext.unregisterReceiver(mReceiver);
        // The codec kind is saved last, after mVideoCodecName has had every chance to be set.
        savePreferenceVideoCodec();
    }

    @Override
    public void releaseWhenFinishing() {
        // The same clean-up as release, without the storage hand-off or any native release call.
        stayAwake(false);
        updateSurfaceScreenOn();
        mHandler.removeCallbacks(mCaptureChecker);
        
        // 실제 native 쪽에 release를 호출하지 않고 일부 리스너만 클리어 한다.
        mOnPreparedListener = null;
        mOnBufferingUpdateListener = null;
        mOnCompletionListener = null;
        mOnSeekCompleteListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnVideoSizeChangedListener = null;
        mOnTimedTextListener = null;
        mCaptureDetectLister = null;        
        // This unregisters the same receiver as release, so only one of the two may be called.
        mContext.unregisterReceiver(mReceiver);
        
        savePreferenceVideoCodec();
    }

    /**
     * Mutes or unmutes the audio.
     *
     * @param enable   true to mute.
     */
    @Override
	public void setMute(boolean enable) {
    	// Command 17 carries 1 to mute and 0 to unmute; a failing invoke throws RuntimeException
    	// after the parcels are recycled.
    	final Parcel request = Parcel.obtain();
    	final Parcel reply = Parcel.obtain();
    	try {
    		request.writeInt(17);
    		request.writeInt(enable ? 1 : 0);
            invoke(request, reply);
    	} finally {
    		request.recycle();
    		reply.recycle();
    	};
    }
    
    /**
     * Unlike most commands, this one bypasses invoke: it returns the native result code instead of
     * throwing, and passes no reply parcel.
     */
    public int saveSnapShot(String path) {
    	final Parcel request = Parcel.obtain();
    	try {
    		request.writeInt(20);
    		request.writeString(path);
    		// Rewound by hand because invoke, which would do it, is not used.
    		request.setDataPosition(0);
            return native_invoke(request, null);
    		
    	} finally {
    		request.recycle();
    	}
    }
    
    /**
     * Sends command 21 with no arguments; any failure is ignored, and the parcels are still
     * recycled.
     */
    @Override
    public void skip() {
    	final Parcel request = Parcel.obtain();
    	final Parcel reply = Parcel.obtain();
    	try {
    		request.writeInt(21);
            invoke(request, reply);
    	} catch (Exception e) {
    		;
    	}
    	finally {
    		request.recycle();
    		reply.recycle();
    	}
    }

    /**
     * Sends the timeout as the PREFERENCE_NETWORK_TIMEOUT option.
     */
    @Override
    public boolean setNetworkTimeout(int timeout) {
	    final Parcel request = Parcel.obtain();
	    final Parcel reply = Parcel.obtain();
    	try {
    		request.writeInt(18); // set option
    		request.writeInt(PREFERENCE_NETWORK_TIMEOUT);
    		request.writeInt(timeout);
		    invoke(request, reply);
    	} catch (Exception e) {
    		// The finally block still recycles both parcels before false is returned.
    		return false;
    	}
	    finally {
	    	request.recycle();
	    	reply.recycle();
	    }

    	return true;
    }

    /**
     * Sends the ratio as the PREFERENCE_BUFFERING_RATIO option; returns false on any exception.
     */
    @Override
    public boolean setBufferingRatio(int ratio) {
	    final Parcel request = Parcel.obtain();
	    final Parcel reply = Parcel.obtain();
    	try {
    		request.writeInt(18); // set option
    		request.writeInt(PREFERENCE_BUFFERING_RATIO);
    		request.writeInt(ratio);
		    invoke(request, reply);
    	} catch (Exception e) {
    		return false;
    	}
	    finally {
	    	request.recycle();
	    	reply.recycle();
	    }

    	return true;
    }

    /**
     * Command 23 carries 1 or 0; failures are ignored, so setDisplay, setSurface and
     * destroyDisplay go on regardless.
     */
    @Override
    public void setVideoRending(boolean isUserMode) {
    	final Parcel request = Parcel.obtain();
	    final Parcel reply = Parcel.obtain();
	    try {
		    request.writeInt(23);
		    request.writeInt(isUserMode ? 1 : 0);
		    invoke(request, reply);
	    }
	    catch (Exception e) {
	    }
	    finally {
	    	request.recycle();
	    	reply.recycle();
	    }
    }

    /** Returns an array of track information.
     *
     * @return Array of track info. The total number of tracks is the array length.
     * @throws IllegalStateException if it is called in an invalid state.
     */
    @Override
    public TrackInfo[] getTrackInfo() throws IllegalStateException {
    	// Command 1 makes the native player fill the reply with a typed array.
    	final Parcel request = Parcel.obtain();
	    final Parcel reply = Parcel.obtain();
	    try {
			request.writeInt(1);
	        invoke(request, reply);
			// The reply is already rewound by invoke, so the array is read from its start through
			// the TrackInfo CREATOR.
			return reply.createTypedArray(MediaPlayerBase.TrackInfo.CREATOR);
	    } finally {
	    	request.recycle();
	    	reply.recycle();
	    }
    }

    /**
     * Fetches bookmarks with command 12 and never returns null: on a failure, or when the reply
     * does not start with 1, an empty list is returned.
     */
    private List<BratetixBookmark> getBratetixBookmark() throws IllegalStateException {
    	final Parcel request = Parcel.obtain();
	    final Parcel reply = Parcel.obtain();
	    List<BratetixBookmark> parsingBookmarkInfo = null;
	    
	    try {
	    	request.writeInt(12);
	    	invoke(request, reply);
	    	
	        if (reply.readInt() == 1) {
	        	byte[] msg = reply.createByteArray();
	        	// Decoded with the platform default charset before it is parsed by
	        	// BratetixBookmark.getBookmarkInfo.
	        	String bookmarkInfo = new String(msg);
	        	
	        	parsingBookmarkInfo = BratetixBookmark.getBookmarkInfo(bookmarkInfo);
	        }
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	    finally {
	    	request.recycle();
	    	reply.recycle();
	    }
	    
	    if (parsingBookmarkInfo == null) {
	    	parsingBookmarkInfo = new ArrayList<BratetixBookmark>();
	    }
	    
	    return parsingBookmarkInfo;
    }
    
    /**
     * Called with a time value that is truncated by integer division before sending; for example
     * 90500 becomes 90.
     */
    @Override
    public void updateBratetixBookmark(int time) throws IllegalStateException {
    	Log.d(TAG, "updateBookmarkInfo");
    	final Parcel request = Parcel.obtain();
	    final Parcel reply = Parcel.obtain();
    	try {
    		request.writeInt(13);
    		request.writeInt(time / 1000);
		    invoke(request, reply);
    	} finally {
    		request.recycle();
    		reply.recycle();
    	}
    }

    @Override
    public void deleteBratetixBookmark(int time) throws IllegalStateException {
    	Log.d(TAG, "deleteBookmarkInfo");
    	final Parcel request = Parcel.obtain();
	    final Parcel reply = Parcel.obtain();
    	try {
    		request.writeInt(14);
    		// Same truncating division by 1000 as in updateBratetixBookmark.
    		request.writeInt(time / 1000);
		    invoke(request, reply);
    	} finally {
    		request.recycle();
    		reply.recycle();
    	}
    }

    /**
     * Copies the cached metadata field by field into the caller's object. It returns false until a
     * prepared event has filled the cache, or after a parse failure has cleared it.
     */
    @Override 
    public boolean getBratetixContent(BratetixContent content) {
        if (mBratetixContent == null) {
            return false;
        }

        content.setCompany(mBratetixContent.getCompany());
        content.setCourse(mBratetixContent.getCourse());
        content.setSubCourse(mBratetixContent.getSubCourse());
        content.setTeacher(mBratetixContent.getTeachar());
        content.setScreenShotPath(mBratetixContent.getScreenShotPath());
        content.setThumbnailPath(mBratetixContent.getThumbnailPath());
        content.setMediaContentKey(mBratetixContent.getMediaContentKey());
        content.setMediaContentKeyMD5(mBratetixContent.getMediaContentKeyMD5());
        content.setSynopsis(mBratetixContent.getSynopsis());
        content.setPlaytime(mBratetixContent.getPlaytime());
        content.setDuration(mBratetixContent.getDuration());
        content.setDownloadPercent(mBratetixContent.getDownloadPercent());
        content.setVmCheck(mBratetixContent.isVmCheck());
        content.setMediaUrl(mBratetixContent.getMediaUrl());

        content.setPlaySectionStart(mBratetixContent.getPlaySectionStart());
        content.setPlaySectionEnd(mBratetixContent.getPlaySectionEnd());
        content.setDisablePlayRate(mBratetixContent.getDisablePlayRate());
        content.setSeekableEnd(mBratetixContent.getSeekableEnd());
        content.setForceNScreen(mBratetixContent.getForceNScreen());
        content.setMute(mBratetixContent.getMute());
        content.setDisableTvOut(mBratetixContent.getDisableTvOut());
        content.setIntro(mBratetixContent.isIntro());
        content.setSeekable(mBratetixContent.getSeekable());
        content.setSkipSec(mBratetixContent.getSkipSec());
        content.setLive(mBratetixContent.isLive());
        content.setHasWaterMark(mBratetixContent.getHasWaterMark());
        content.setSkinString(mBratetixContent.getSkinString());

        List<BratetixContent.SubtitleInfo> list = mBratetixContent.getSubtitleInfo();

        // Subtitles are appended with addSubtitleInfo, so entries already in the caller's object
        // are kept.
        for (BratetixContent.SubtitleInfo subtitle : list) {
            content.addSubtitleInfo(subtitle.name, subtitle.url, subtitle.languageCode);
        }

        return true;
    }

	/**
	 * Reads content metadata with command 10 into a new mBratetixContent. Reply fields are read
	 * strictly in the order the native side writes them: nine byte-array strings, then ints with
	 * the media URL and skin string between them, then a subtitle count followed by that many
	 * name, URL and language triples. Any exception, including a short reply, leaves the cache
	 * null.
	 */
	private void getBratetixContent_l() {
		final Parcel request = Parcel.obtain();
	    final Parcel reply = Parcel.obtain();
		
		try {
			request.writeInt(10);
	        invoke(request, reply);

	        // A leading value other than 1 means no content follows; mBratetixContent is then not
	        // replaced.
	        boolean ok = (reply.readInt() == 1 ? true : false);
	        if (ok) {
	            mBratetixContent = new BratetixContent();

	            // Thumbnail is read before screenshot path, and key MD5 before key, matching the
	            // reply layout rather than the order of the setters below.
	            String company = new String(reply.createByteArray());
	            String course = new String(reply.createByteArray());
	            String subCourse = new String(reply.createByteArray());
	            String teacher = new String(reply.createByteArray());
	            String thumbnailPath = new String(reply.createByteArray());
	            String screenShotPath = new String(reply.createByteArray());
	            String mediaContentKeyMD5 = new String(reply.createByteArray());
	            String mediaContentKey = new String(reply.createByteArray());
	            String synopsis = new String(reply.createByteArray());

	            int infoPlaytime = reply.readInt();
	            int infoDuration = reply.readInt();
	            int infoDownloadPercent = reply.readInt();
	            int infoVmCheck = reply.readInt();
	            String infoUrl = new String(reply.createByteArray());
	            int infoSectionStart = reply.readInt();
	            int infoSectionEnd = reply.readInt();
	            int infoDisablePlayrate = reply.readInt();
	            int infoSeekableEnd = reply.readInt();
	            int infoForceNScreen = reply.readInt();
	            int infoMute = reply.readInt();
	            int infoDisableTvOut = reply.readInt();
	            int infoIsIntro = reply.readInt();
	            int infoSeekable = reply.readInt();
	            int infoSkipSec = reply.readInt();
	            int infoIsLiveMode = reply.readInt();
	            int infoHasWaterMark = reply.readInt();
	            String infoSkinString = new String(reply.createByteArray());

	            mBratetixContent.setCompany(company);
	            mBratetixContent.setCourse(course);
	            mBratetixContent.setSubCourse(subCourse);
	            mBratetixContent.setTeacher(teacher);
	            mBratetixContent.setScreenShotPath(screenShotPath);
	            mBratetixContent.setThumbnailPath(thumbnailPath);
	            mBratetixContent.setMediaContentKey(mediaContentKey);
	            mBratetixContent.setMediaContentKeyMD5(mediaContentKeyMD5);
	            mBratetixContent.setSynopsis(synopsis);

	            mBratetixContent.setPlaytime(infoPlaytime);
	            mBratetixContent.setDuration(infoDuration);
	            mBratetixContent.setDownloadPercent(infoDownloadPercent);
	            // An int flag counts as true only when it equals 1; for example 2 gives false.
	            mBratetixContent.setVmCheck((infoVmCheck == 1 ? true : false));
	            mBratetixContent.setMediaUrl(infoUrl);

	            mBratetixContent.setPlaySectionStart(infoSectionStart);
	            mBratetixContent.setPlaySectionEnd(infoSectionEnd);
	            mBratetixContent.setDisablePlayRate((infoDisablePlayrate == 1 ? true : false));
	            mBratetixContent.setSeekableEnd(infoSeekableEnd);
	            mBratetixContent.setForceNScreen((infoForceNScreen == 1 ? true : false));
	            mBratetixContent.setMute((infoMute == 1 ? true : false));
	            mBratetixContent.setDisableTvOut((infoDisableTvOut == 1 ? true : false));
	            mBratetixContent.setIntro((infoIsIntro == 1 ? true : false));
	            mBratetixContent.setSeekable((infoSeekable == 1 ? true : false));
	            mBratetixContent.setSkipSec(infoSkipSec);
	            mBratetixContent.setLive((infoIsLiveMode == 1 ? true : false));
	            mBratetixContent.setHasWaterMark((infoHasWaterMark == 1 ? true : false));
	            mBratetixContent.setSkinString(infoSkinString);

	            // A count of 0 or less adds no subtitles.
	            int count = reply.readInt();
	            for (int i = 0 ; i < count ; i++) {
	                String name = new String(reply.createByteArray());
	                String url = new String(reply.createByteArray());
	                String lang = new String(reply.createByteArray());

	                mBratetixContent.addSubtitleInfo(name, url, lang);
	            }
	        }
		} catch (Exception e) {
			e.printStackTrace();
			// A partly filled object is discarded, so getBratetixContent reports false rather than
			// returning half-read data.
			mBratetixContent = null;
		} finally {
			request.recycle();
			reply.recycle();
		}
	}

	/**
	 * Command 2 with the path; a native failure surfaces as RuntimeException.
	 */
	@Override
	public void addTimedTextSource(String path)
			throws IOException, IllegalArgumentException, IllegalStateException,
			RuntimeException {
		final Parcel request = Parcel.obtain();
		final Parcel reply = Parcel.obtain();
		try {
			request.writeInt(2);
			request.writeString(path);
			invoke(request, reply);
		} finally {
			request.recycle();
			reply.recycle();
		}
	}

	@Override
	public void addTimedTextSource(Context context, Uri uri)
			throws IOException, IllegalArgumentException, IllegalStateException {
		// Only the URI string is sent; the context is not used.
		this.addTimedTextSource(uri.toString());
	}

	@Override
	public void selectTrack(int index) throws IllegalStateException {
		selectOrDeselectTrack(index, true /* select */);
	}

	@Override
	public void deselectTrack(int index) throws IllegalStateException {
		selectOrDeselectTrack(index, false /* select */);
	}

	private void selectOrDeselectTrack(int index, boolean select)
			throws IllegalStateException {

		final Parcel request = Parcel.obtain();
		final Parcel reply = Parcel.obtain();
		// Command 4 selects and command 5 deselects the track at the given index.
		int cmd = select ? 4 : 5;
		try {
			request.writeInt(cmd);
			request.writeInt(index);
			invoke(request, reply);
		} finally {
			request.recycle();
			reply.recycle();
		}
	}

	/**
	 * Command 7 carries the rate as a float; any failure is printed and reported as false.
	 */
	@Override
	public boolean setPlayingRate(float rate) throws IllegalStateException {
		boolean ret = true;
		final Parcel request = Parcel.obtain();
		final Parcel reply = Parcel.obtain();
		try {
			request.writeInt(7);
			request.writeFloat(rate);
			invoke(request, reply);
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		} finally {
			request.recycle();
			reply.recycle();
		}

		return ret;
	}
	
	@Override
	public String getVideoCodecName() {
		return mVideoCodecName;
	}
	
	/**
	 * Pulls text out of a timed-text parcel. Key 102 must be followed by 7, a timestamp, 17, an
	 * encoding name and the text bytes, in that order; any other value at these points returns
	 * null. The text is decoded with the charset named in the parcel.
	 */
	private String getTextInParcel(Parcel parcel) {
		// Handle special timed text keys.
        int type;
        parcel.setDataPosition(0);
        // An empty parcel yields null.
        if (parcel.dataAvail() == 0) {
            return null;
        }

        type = parcel.readInt();
        String text = null;
        if (type == 102) {
            int cmd = parcel.readInt();
            if (cmd != 7) {
        		return null;
        	}
        	
            // The timestamp is read only to move past it to the next key.
            int timestamp = parcel.readInt();
            cmd = parcel.readInt();
            if (cmd != 17) {
            	return null;
            }
            
            byte[] encbyte = parcel.createByteArray();
            byte[] txtbyte = parcel.createByteArray();
            
            // Empty or missing text gives null before any decoding is tried.
            if(txtbyte == null || txtbyte.length == 0){
            	return null;
            }
            
            try {
            	// An unknown charset name is printed and leaves text null.
            	String enc = new String(encbyte);	
            	text = new String(txtbyte, enc);
            } catch (UnsupportedEncodingException e) {
            	e.printStackTrace();
            }

        } else if (type != 101) {
            // Key 101 falls through and returns null without logging; any other key is logged.
            Log.d(TAG, "Invalid timed text key found: " + type);
            return null;
        }
        
        return text;
	}
	
    /**
     * Entry point for native events. It unwraps the weak reference from native_setup and, for a
     * live player, queues the event on mEventHandler so listeners run on that handler's looper.
     */
    @SuppressWarnings("unused")
	private static void postEventFromNative(Object mediaplayer_ref,
            int what, int arg1, int arg2, Object obj)
    {
        BratetixMediaPlayer mp = (BratetixMediaPlayer) ((WeakReference<?>) mediaplayer_ref).get();
        if (mp == null) {
            Log.e(TAG, "MediaPlayer is null");
            return;
        }

        Log.d(TAG, String.format("postEventFromNative what %d arg1 %d arg2 %d", what, arg1, arg2));

        // info message asking for playback to restart
        if ((what == 200) && (arg1 == 2)) {
        	// Runs on the calling thread, before the event is queued; start also sets keep-awake.
        	mp.start();
        }
        
        EventHandler handler = mp.mEventHandler;
        
        if (handler != null) {
        	// Message fields carry what, arg1, arg2 and obj unchanged into handleMessage.
        	Message m = handler.obtainMessage(what, arg1, arg2, obj);
        	handler.sendMessage(m);
        } else {
        	Log.w(TAG, "EventHandler is null");
        }
        
    }
   
    /**
     * Turns queued native events into listener calls. It reads the listener fields of the
     * enclosing player at handling time, so a listener cleared by release gets nothing even for
     * events already queued.
     */
    private class EventHandler extends Handler {
        private BratetixMediaPlayer mMediaPlayer;

        public EventHandler(BratetixMediaPlayer mp, Looper looper) {
            super(looper);
            mMediaPlayer = mp;
        }

        @Override
        public void handleMessage(Message msg) {

            // A zero native context means the native side has gone away; only message 300 is still
            // delivered, and everything else is dropped.
            if (mMediaPlayer.mNativeContext == 0) {
                Log.w(TAG, "mediaplayer went away with unhandled events");
                if (msg.what == 300) { // LMS
	            	if ((msg.obj != null) && (msg.obj instanceof Parcel)) {
	            		Parcel parcel = (Parcel) msg.obj;
	            		parcel.setDataPosition(0);
	            		// The parcel holds two byte arrays, delivered to onLMS as two strings in
	            		// order.
	            		if (mBratetixPlayerLMSListener == null) {
	            			Log.w(TAG, "LMS Listener is null");
	            		} else {
	            			mBratetixPlayerLMSListener.onLMS(
	            			        new String(parcel.createByteArray()),
	            			        new String(parcel.createByteArray()));
	            		}
	            		// The handler recycles the event parcel once it has read it.
	            		parcel.recycle();
	            	} else {
	            		Log.w(TAG, "LMS Callback data Error");
	            	}
                }
                return;
            }

            switch(msg.what) {
                case 1: // prepared
                    // All of this runs only when a prepared listener is set, so mVideoCodecName
                    // and mBratetixContent are filled only in that case.
                    if (mOnPreparedListener != null) {
                        final Parcel request = Parcel.obtain();
                        final Parcel reply = Parcel.obtain();
                        try {
                            // A leading 1 in the reply means a codec name follows; failures are
                            // printed and the name is left as it was.
                            request.writeInt(16); // get codec name
                            invoke(request, reply);
                            boolean ok = (reply.readInt() == 1 ? true : false);
                            if (ok) {
                                mVideoCodecName = new String(reply.createByteArray());
                            }	    		
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            request.recycle();
                            reply.recycle();
                        }
                        
                        // Metadata is loaded before onPrepared, so the listener can already call
                        // getBratetixContent.
                        getBratetixContent_l();
                        mOnPreparedListener.onPrepared(mMediaPlayer);
                        
                        // Removing before posting keeps at most one capture check pending, even
                        // after repeated prepared events.
                        mHandler.removeCallbacks(mCaptureChecker);
                        mHandler.post(mCaptureChecker);
                    }
                    return;

                case 2: // playback complete
                    if (mOnCompletionListener != null) {
                        mOnCompletionListener.onCompletion(mMediaPlayer);
                    }
                    // Keep-awake is cleared whether or not a completion listener is set.
                    stayAwake(false);
                    return;
                    
                case 300: // LMS
	            	if ((msg.obj != null) && (msg.obj instanceof Parcel)) {
	            		Parcel parcel = (Parcel) msg.obj;
	            		parcel.setDataPosition(0);
	            		
	            		if (mBratetixPlayerLMSListener == null) {
	            			Log.w(TAG, "LMS Listener is null");
	            		} else {
	            			mBratetixPlayerLMSListener.onLMS(
	            			        new String(parcel.createByteArray()),
	            			        new String(parcel.createByteArray()));
	            		}
	            		parcel.recycle();
	            	} else {
	            		Log.e(TAG, "LMS Callback data Error");
	            	}
                    return;

                case 3: // buffering update
                    if (mOnBufferingUpdateListener != null)
                        mOnBufferingUpdateListener.onBufferingUpdate(mMediaPlayer, msg.arg1);
                    return;

                case 4: // seek complete
                    if (mOnSeekCompleteListener != null)
                        mOnSeekCompleteListener.onSeekComplete(mMediaPlayer);
                    return;

                case 5: // video size changed
                    if (mOnVideoSizeChangedListener != null)
                        mOnVideoSizeChangedListener.onVideoSizeChanged(mMediaPlayer, msg.arg1, msg.arg2);
                    return;

                case 6: // timed text detected
                    if (mOnTimedTextDetectListener != null)
                        mOnTimedTextDetectListener.onTimedTextDetect(mMediaPlayer, msg.arg1);
                    return;

                case 99: // timed text
                	if (mOnTimedTextListener == null) {
                        return;
                    }
                    if (msg.obj == null) {
                    	mOnTimedTextListener.onTimedText(mMediaPlayer, null);
                    } else {
                        if (msg.obj instanceof Parcel) {
                            Parcel parcel = (Parcel)msg.obj;
                            String text = getTextInParcel(parcel); 

                            // The parcel is recycled before the listener runs, so only the
                            // extracted string reaches it; a non-Parcel obj is ignored.
                            parcel.recycle();                        
                            mOnTimedTextListener.onTimedText(mMediaPlayer, text);
                        }
                    }
                    return;

                case 200: // info
                    // Info code 700 is passed on but not logged.
                    if (msg.arg1 != 700) {
                        Log.i(TAG, "Info (" + msg.arg1 + "," + msg.arg2 + ")");
                    }

                    switch (msg.arg1) {
                        case 4: // get bookmark
                        case 5: // update bookmark
                        case 6: // delete bookmark
                            if (mBratetixPlayerBookmarkListener != null) {
                                switch (msg.arg1) {
                                    case 4:
                                        // A non-negative arg2 fetches the bookmark list with
                                        // command 12, and arg2 equal to 1 becomes the boolean
                                        // argument; a negative arg2 is passed to
                                        // onGetBookmarkError unchanged.
                                        if (msg.arg2 >= 0) {
                                            this.mMediaPlayer.mBratetixPlayerBookmarkListener.onBookmark(
                                                getBratetixBookmark(), 
                                                (msg.arg2 == 1 ? true : false));
                                        } else {
                                            this.mMediaPlayer.mBratetixPlayerBookmarkListener.onGetBookmarkError(msg.arg2);
                                        }
                                        break;
                                    case 5:
                                        boolean updatetype = false;
                                        // Bit 0x8000000 of arg2 becomes the boolean argument and
                                        // the low 27 bits the value; for example 0x800003C gives
                                        // 60 with true, and 0x3C gives 60 with false.
                                        if ((msg.arg2 & 0x8000000) == 0x8000000) {
                                            updatetype = true;
                                        }
                                        mBratetixPlayerBookmarkListener.onBookmarkUpdated(msg.arg2&0x7ffffff, updatetype);
                                        break;
                                    case 6:
                                        boolean deletetype = false;
                                        if ((msg.arg2 & 0x8000000) == 0x8000000) {
                                            deletetype = true;
                                        }
                                        mBratetixPlayerBookmarkListener.onBookmarkDeleted(msg.arg2&0x7ffffff, deletetype);
                                        break;
                                }
                            }
                            break;
                        default:
                            if (mOnInfoListener != null) {
                                switch (msg.arg1) {
                                    case 701: // buffering start
                                        Log.w(TAG, "mediaplayer buffering start");
                                        this.mMediaPlayer.mOnInfoListener.onBufferingStart(mMediaPlayer);
                                        break;
                                    case 702: // buffering end
                                        Log.w(TAG, "mediaplayer buffering end");
                                        this.mMediaPlayer.mOnInfoListener.onBufferingEnd(mMediaPlayer);
                                        break;
                                    case 704: // frame drop
                                        Log.w(TAG, "mediaplayer frame drop");
                                        this.mMediaPlayer.mOnInfoListener.onFrameDrop(mMediaPlayer);
                                        break;
                                    default:
                                        this.mMediaPlayer.mOnInfoListener.onInfo(mMediaPlayer, msg.arg1, msg.arg2);
                                }
                            }
                            break;
                    }
                    return;

                case 100: // error
                    Log.e(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
                    // After this error the codec name becomes empty, so savePreferenceVideoCodec
                    // stores is_hwcodec false and sw_prefer_user true.
                    if (msg.arg2 == -1103) {
                    	mVideoCodecName = "";
                    }
                    
                    boolean error_was_handled = false;
                    if (mOnErrorListener != null) {
                        error_was_handled = mOnErrorListener.onError(mMediaPlayer, msg.arg1, msg.arg2);
                    }
                    // Completion is also reported when no error listener is set or it returns
                    // false; a true return suppresses it.
                    if (mOnCompletionListener != null && ! error_was_handled) {
                        mOnCompletionListener.onCompletion(mMediaPlayer);
                    }
                    stayAwake(false);
                    return;
                    
                case 0: // interface test message - ignore
                    break;

                // These message codes are accepted and dropped without logging.
                case 7:
                case 8:
                case 9:
                case 10:
                    return;

                // Unknown codes are only logged.
                default:
                    Log.e(TAG, "Unknown message type " + msg.what);
            }
        }
    }

	@Override
	public void setLmsOffDownloadContent(boolean mode) {
		// Command 25 carries 1 for true and 0 for false; failures throw after the parcels are
		// recycled.
		final Parcel request = Parcel.obtain();
    	final Parcel reply = Parcel.obtain();
    	try {
    		request.writeInt(25);
    		if(mode){
    			request.writeInt(1);
    		}else{
    			request.writeInt(0);
    		}
            invoke(request, reply);
    	} finally {
    		request.recycle();
    		reply.recycle();
    	}
	}
	
	// 화면 capture를 주기적으로 확인하기 위한 변수
    private static final long CHECK_CAPTURE_PROCESS_INTERVAL = (30 * 1000);
    
    // HDMI and Wi-Fi display connection events
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Each action is mapped to a display kind, 1 for both HDMI actions and 2 for wireless
        // display, and a connected flag; nothing is reported when no listener is set.
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	Log.d(TAG, "BroadcastReceiver onReceive >>> " + action);
        	
        	if (action.equals("android.intent.action.HDMI_PLUGGED")) {
        		// A missing extra counts as unplugged.
        		boolean state = intent.getBooleanExtra("state", false);
                 
        		Log.d(TAG, "BroadcastReceiver onReceive >>> ACTION_HDMI_STATTE : " + state);
        		
        		if (mOnExternalDisplayDetectListener != null) {
        			mOnExternalDisplayDetectListener.onExternalDisplayDetect
        			(1, state);
        		}
        	} else if (action.equals("com.sonyericsson.intent.action.HDMI_EVENT")) { 
        		// Only the exact string "HDMI_IN_USE" counts as connected; a missing extra gives
        		// false.
        		String state = intent.getStringExtra("com.sonyericsson.intent.extra.HDMI_STATE");
        		Log.d(TAG, "BroadcastReceiver onReceive >>> ACTION_SONY_HDMI_STATE : " + state);

        		if (mOnExternalDisplayDetectListener != null) {
        			mOnExternalDisplayDetectListener.onExternalDisplayDetect
        			(1, "HDMI_IN_USE".equals(state));
        		}
        	} else if (action.equals("android.hardware.display.action.WIFI_DISPLAY_STATUS_CHANGED")) {
        		// The state is read by calling getActiveDisplayState reflectively through
        		// Utils.invoke, then unboxed from Integer.
        		int state = (Integer) Utils.invoke(intent.getParcelableExtra("android.hardware.display.extra.WIFI_DISPLAY_STATUS"),
        				"getActiveDisplayState", null);
        		
        		Log.d(TAG, "BroadcastReceiver onReceive >>> EXTRA_WIFI_DISPLAY_STATUS : " + state);
        		
        		if (mOnExternalDisplayDetectListener != null) {
        			// active display state 2 means connected
        			mOnExternalDisplayDetectListener.onExternalDisplayDetect
        			(2, 
        			(state == 2) ? true : false);
        		}
        	}
        }
    };
	
    /**
     * Process names compared exactly against each running process name by mCaptureChecker.
     */
    private String[] mCapturePackageList = {
    	"com.rsupport.mvagent", //뷰어폰
    	"com.sonymobile.screenrecording" //소니 Smart QuickBar
    };
    
    private ActivityManager mAM;
    private PackageManager mPM;
    
    /**
     * Scans running processes for the first entry in mCapturePackageList. On a match it reports
     * the app to the native side and the listener and does not reschedule itself, so scanning
     * stops after the first detection. Otherwise it runs again after
     * CHECK_CAPTURE_PROCESS_INTERVAL, which is 30000 ms. It is started on prepare and cancelled by
     * both release paths.
     */
    private Runnable mCaptureChecker = new Runnable() {
		@Override
		public void run() {
			// A null process list is treated as no match, so the check is rescheduled.
			List<ActivityManager.RunningAppProcessInfo> processes = mAM.getRunningAppProcesses();
			String packageName = null;
			if (processes != null) {
				for (ActivityManager.RunningAppProcessInfo info : processes) {
					// The inner break leaves only the package loop; the outer check then stops the
					// process loop at the first match.
					for (String pkg : mCapturePackageList) {
						if (info.processName.equals(pkg)) {
							packageName = pkg;
							break;
						}
					}
					if (packageName != null)
						break;
				}
			}
			
			if (packageName != null) {
				String appName = "unknown";
				ApplicationInfo appInfo = null;
				
				try {
					appInfo = mPM.getApplicationInfo(packageName, 0);
				} catch (PackageManager.NameNotFoundException e) {
				}
				
				// The label falls back to "unknown" when the package is not found.
				if (appInfo != null)
					appName = (String) mPM.getApplicationLabel(appInfo);
				
				final Parcel request = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					// A failing invoke throws out of run, which also skips the listener call.
					request.writeInt(22); // report capture app
					request.writeInt(1);
					request.writeString(appName);
					request.writeString(packageName);
					invoke(request, reply);
				} finally {
					request.recycle();
					reply.recycle();
				}
				
				if (mCaptureDetectLister != null)
					mCaptureDetectLister.onCaptureDetected(appName, packageName);
			} else {
                // Posted on mHandler, so the scan runs on the constructor's looper.
                mHandler.postDelayed(this, CHECK_CAPTURE_PROCESS_INTERVAL);
            }
		}
	};
	
	// JNI 호출용
	// c-api
	private native String _getVersion() throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;
    /**
     * Selects downloaded content by the index found in setDataSourceByKey; the String overload is
     * used by setDataSourceByUrl.
     */
    private native void _setDataSource(int index) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;
    private native void _setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;
    
    /**
     * Both display setters pass false for force.
     */
    private native void _setVideoSurface(Surface surface, boolean force);
    private native void _destroyVideoSurface();

    
    /**
     * Receives the storage's native instance as a raw long.
     */
    private native void _setStorageManager(long storageManagerNativeObj) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    private native void _start() throws IllegalStateException;
    private native void _stop() throws IllegalStateException;
    private native void _pause() throws IllegalStateException;
    private native void _release();
    
    /**
     * Declared native here; each of them is implemented in the libraries loaded by initialize.
     */
    @Override
	public native void prepareAsync() throws IllegalStateException;
    @Override
	public native boolean isPlaying() throws IllegalStateException;
    @Override
	public native void seekTo(int msec) throws IllegalStateException;
    @Override
	public native void seekToExact(int msec) throws IllegalStateException;
    @Override
	public native void setLooping(boolean looping);
    @Override
	public native boolean isLooping();
    @Override
	public native int getCachedDuration();
    @Override
	public native int getCurrentPosition();
    @Override
	public native int getDuration();
    @Override
	public native int getVideoWidth();
    @Override
	public native int getVideoHeight();
    @Override
	public native String getErrorString(int errcode);
    @Override
	public native int getPlayAt();
	
	// c++
	private native int native_invoke(Parcel request, Parcel reply);
	/**
	 * Called once from initialize, before native_setup.
	 */
	private native void native_init(Object videoWindow, Object ref);
	/**
	 * The weak reference given here is what postEventFromNative later receives as mediaplayer_ref.
	 */
	private native void native_setup(Object player_this);
    private native void native_finalize();

    /**
     * start sets this, and stop, pause, completion, error and release clear it; each change is
     * applied to the surface at once.
     */
    private void stayAwake(boolean awake) {
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }
	
	// listener and callback 들..
    @Override
	public void setOnPreparedListener(OnPreparedListener listener) {
        // Listener setters only store the reference; an event handled before the listener is set
        // is not replayed.
        mOnPreparedListener = listener;
    }

    @Override
	public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    @Override
	public void setOnVideoSizeChangedListener(
            OnVideoSizeChangedListener listener)
    {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
	public void setOnTimedTextDetectListener(OnTimedTextDetectListener listener)
    {
    	mOnTimedTextDetectListener = listener;
    }
    
	@Override
	public void setOnTimedTextListener(OnTimedTextListener listener) {
		mOnTimedTextListener = listener;
	}
	
	@Override
	public void setOnExternalDisplayDetectListener(OnExternalDisplayDetectListener listener) {
	    mOnExternalDisplayDetectListener = listener;
	}
	
    @Override
	public void setBratetixPlayerBookmarkListener(BratetixPlayerBookmarkListener listener) {
    	mBratetixPlayerBookmarkListener = listener;
    }

    @Override
	public void setBratetixPlayerLMSListener(BratetixPlayerLMSListener listener) {
    	mBratetixPlayerLMSListener = listener;
    }
	
    @Override
	public void setOnErrorListener(OnErrorListener listener)
    {
        mOnErrorListener = listener;
    }

    @Override
	public void setOnInfoListener(OnInfoListener listener)
    {
        mOnInfoListener = listener;
    }
    
    @Override
    public void setCaptureDetectLister(CaptureDetectLister lister) {
    	mCaptureDetectLister = lister;
    }
    
    @Override
	public void setVolumeLevel(int volume) {
        
    }
    
    @Override
	public boolean supportPlaybackrateControl()
    {
    	return true;
    }
    
    @Override
    public int getPlayerType() {
    		return 2;
    }
    
    @Override
    public String getPlayerName() {
    	return "BratetixMediaPlayer";
    }
    
    // private variable
    private long                        mNativeContext;                 // accessed by native methods
    private int                         mListenerContext;               // accessed by native methods
    /**
     * Loaded from the stored hardware flag in setPreference and written back by
     * savePreferenceVideoCodec when no codec name is known.
     */
    private boolean                     mHWCodec;
    /**
     * Set from command 16 on the prepared event and to an empty string on error -1103; null until
     * one of these happens.
     */
    private String                      mVideoCodecName;
    
    /**
     * Bound to the constructor's looper and used only to schedule mCaptureChecker.
     */
    private Handler			            mHandler;
    
    // callback listeners 
    private OnPreparedListener 			mOnPreparedListener;
    private OnCompletionListener 		mOnCompletionListener;
    private OnBufferingUpdateListener 	mOnBufferingUpdateListener;
    private OnSeekCompleteListener 		mOnSeekCompleteListener;
    private OnVideoSizeChangedListener 	mOnVideoSizeChangedListener;
    private OnTimedTextDetectListener 	mOnTimedTextDetectListener;
    private OnTimedTextListener 			mOnTimedTextListener;
    private OnExternalDisplayDetectListener 	mOnExternalDisplayDetectListener;
    private OnErrorListener 			mOnErrorListener;
    private OnInfoListener 				mOnInfoListener;
    /**
     * Receives bookmark results from info codes 4, 5 and 6.
     */
    private BratetixPlayerBookmarkListener mBratetixPlayerBookmarkListener;

    /**
     * Receives message 300 payloads, even after the native context is gone.
     */
    private BratetixPlayerLMSListener mBratetixPlayerLMSListener;
    
}
