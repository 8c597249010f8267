/*
 * Robolectric applies this shadow to BratetixMediaPlayer, so each @Implementation method runs in
 * place of the player's method with the same name and signature, and mRealPlayer is the player
 * instance being shadowed. Preparation runs on a new thread, while the playback clock, cue
 * delivery and item changes run as mTick on the main looper. The position comes from
 * SystemClock.uptimeMillis, which under Robolectric moves only when a test idles the main looper
 * for a time, as PlayerTestBase.advance does. Bookmarks are kept in a static map, so players in
 * the same test process share them by content key.
 */
package com.bratetix.stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.bratetix.sdk.media.MediaPlayerBase.TrackInfo;
import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.os.Parcel;
import com.bratetix.sdk.media.util.LibraryChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native player engine (libBratetixPlayer*) behind BratetixMediaPlayer. It plays
 * the items of the media info it is given in order, on a clock: no frame is decoded. Media URLs are
 * opened (over HTTP for http URLs) when preparing; each item's duration and video size come from
 * its "file" entry, the content info from "result.content" (see ShadowBratetixStorage). Events go
 * to the Java side through postEventFromNative, as the engine's would.
 */
@Implements(className = "com.bratetix.sdk.media.BratetixMediaPlayer", isInAndroidSdk = false)
public class ShadowBratetixMediaPlayer {

    private static final String MEDIA_INFO_SCHEME = "media_info_d://";
    private static final int OK = 0;
    private static final int BAD_VALUE = -22;
    private static final int INVALID_OPERATION = -38;
    private static final int MEDIA_ERROR_IO = -1004;

    /** Bookmarks in seconds by content key, kept as the engine keeps them for the content. */
    private static final Map<String, TreeSet<Integer>> sBookmarks = new HashMap<>();
    private static long sNextContext = 1;

    @RealObject
    private Object mRealPlayer;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = this::onTick;

    private Object mPlayerRef;
    private String mDataSource;
    private int mDataSourceIndex = -1;
    private ShadowBratetixStorage mStorage;
    private Surface mSurface;
    private boolean mVideoRendering;

    private JSONObject mMediaInfo;
    private JSONArray mItems;
    private int mItemIndex;
    private BratetixContent mContent;
    private final List<TrackInfo> mTracks = new ArrayList<>();
    private final List<String> mTrackSources = new ArrayList<>();
    private volatile boolean mPrepared;
    private boolean mPlaying;
    private boolean mLooping;
    private int mDuration;
    private int mBasePosition;
    private int mPlayAt;
    private long mStartedAt;
    private float mRate = 1.0f;

    private List<Object[]> mCues;
    private int mSelectedText = -1;
    private int mNextCue;

    private int mCodecFlags;
    private int mSwPreferUser;
    private int mMaxRate = 10;
    private int mNetworkTimeout = 10000;
    private int mBufferingRatio;
    private int mRenderMode;
    private boolean mMuted;
    private boolean mLmsOffDownload;
    private String mFfmpegPath;
    private String mExternalPath;
    private String mAppVersion;
    private String[] mDeviceIds;
    private String[] mCaptureReport;

    @Implementation
    protected void native_init(Object videoWindow, Object ref) {
    }

    @Implementation
    protected void native_setup(Object playerRef) {
        mPlayerRef = playerRef;
        synchronized (ShadowBratetixMediaPlayer.class) {
            ReflectionHelpers.setField(mRealPlayer, "mNativeContext", sNextContext++);
        }
    }

    @Implementation
    protected void native_finalize() {
        ReflectionHelpers.setField(mRealPlayer, "mNativeContext", 0L);
    }

    @Implementation
    protected void _release() {
        mPlaying = false;
        mPrepared = false;
        mMainHandler.removeCallbacks(mTick);
        ReflectionHelpers.setField(mRealPlayer, "mNativeContext", 0L);
    }

    @Implementation
    protected String _getVersion() {
        return LibraryChecker.PLAYER_VERSION;
    }

    @Implementation
    protected void _setDataSource(String path) {
        mDataSource = path;
    }

    @Implementation
    protected void _setDataSource(int index) {
        mDataSourceIndex = index;
    }

    @Implementation
    protected void _setStorageManager(long storage) {
        mStorage = ShadowBratetixStorage.fromNativeContext(storage);
    }

    @Implementation
    protected void _setVideoSurface(Surface surface, boolean force) {
        mSurface = surface;
    }

    @Implementation
    protected void _destroyVideoSurface() {
        mSurface = null;
    }

    /** Opens every item's media on a thread of its own, then reports prepared or the error. */
    @Implementation
    protected void prepareAsync() {
        if (mDataSource == null && mStorage == null) {
            throw new IllegalStateException("no data source");
        }
        new Thread(() -> {
            try {
                String info = mDataSource != null ? mDataSource : mStorage.downloadedMediaInfo(mDataSourceIndex);
                if (info == null) {
                    throw new IOException("no downloaded content at index " + mDataSourceIndex);
                }
                if (info.startsWith(MEDIA_INFO_SCHEME)) {
                    mMediaInfo = new JSONObject(info.substring(MEDIA_INFO_SCHEME.length()));
                } else if (mDataSource != null) {
                    mMediaInfo = new JSONObject().put("result", new JSONObject().put("items",
                            new JSONArray().put(new JSONObject().put("file", new JSONObject().put("media_url", info)))));
                } else {
                    mMediaInfo = new JSONObject(info);
                }
                mItems = mMediaInfo.getJSONObject("result").getJSONArray("items");
                for (int i = 0; i < mItems.length(); i++) {
                    open(mItems.getJSONObject(i).getJSONObject("file").getString("media_url"));
                }
            } catch (IOException | JSONException e) {
                post(100, 1, MEDIA_ERROR_IO, null);
                return;
            }
            loadItem(0);
            mTracks.clear();
            mTrackSources.clear();
            addTrack(TrackInfo.MEDIA_TRACK_TYPE_VIDEO, "und", null);
            addTrack(TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "und", null);
            for (BratetixContent.SubtitleInfo subtitle : mContent.getSubtitleInfo()) {
                addTrack(TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, subtitle.languageCode, subtitle.url);
            }
            mPrepared = true;
            post(1, 0, 0, null);
            post(5, width(), height(), null);
            post(3, 100, 0, null);
            String key = mContent.getMediaContentKey();
            post(200, 4, key.isEmpty() ? BAD_VALUE : (bookmarks().isEmpty() ? 0 : 1), null);
        }).start();
    }

    @Implementation
    protected void _start() {
        if (!mPrepared) {
            throw new IllegalStateException("not prepared");
        }
        if (!mPlaying) {
            if (mBasePosition >= mDuration) {
                mBasePosition = 0;
                mNextCue = 0;
            }
            mPlaying = true;
            mStartedAt = SystemClock.uptimeMillis();
            mPlayAt = mBasePosition;
            schedule();
        }
    }

    @Implementation
    protected void _pause() {
        if (mPlaying) {
            mBasePosition = getCurrentPosition();
            mPlaying = false;
            mMainHandler.removeCallbacks(mTick);
            reportLms();
        }
    }

    @Implementation
    protected void _stop() {
        if (mPrepared) {
            mBasePosition = getCurrentPosition();
            mPlaying = false;
            mMainHandler.removeCallbacks(mTick);
            reportLms();
        }
        mPrepared = false;
        mBasePosition = 0;
    }

    @Implementation
    protected boolean isPlaying() {
        return mPlaying;
    }

    @Implementation
    protected void seekTo(int msec) {
        if (!mPrepared) {
            throw new IllegalStateException("not prepared");
        }
        mBasePosition = Math.max(0, Math.min(msec, mDuration));
        mStartedAt = SystemClock.uptimeMillis();
        mPlayAt = mBasePosition;
        mNextCue = firstCueFrom(mBasePosition);
        post(4, 0, 0, null);
        schedule();
    }

    @Implementation
    protected void seekToExact(int msec) {
        seekTo(msec);
    }

    @Implementation
    protected void setLooping(boolean looping) {
        mLooping = looping;
    }

    @Implementation
    protected boolean isLooping() {
        return mLooping;
    }

    /** The whole media was read when it was opened. */
    @Implementation
    protected int getCachedDuration() {
        return mPrepared ? mDuration : 0;
    }

    @Implementation
    protected int getCurrentPosition() {
        if (!mPlaying) {
            return mBasePosition;
        }
        long played = (long) ((SystemClock.uptimeMillis() - mStartedAt) * mRate);
        return (int) Math.min(mDuration, mBasePosition + played);
    }

    @Implementation
    protected int getDuration() {
        return mPrepared ? mDuration : 0;
    }

    @Implementation
    protected int getVideoWidth() {
        return mPrepared ? width() : 0;
    }

    @Implementation
    protected int getVideoHeight() {
        return mPrepared ? height() : 0;
    }

    @Implementation
    protected String getErrorString(int errcode) {
        switch (errcode) {
            case MEDIA_ERROR_IO:
                return "media could not be opened";
            case -1103:
                return "codec failed";
            case BAD_VALUE:
                return "bad value";
            default:
                return "unknown error " + errcode;
        }
    }

    /** Where the current run of playback began: the last start or seek. */
    @Implementation
    protected int getPlayAt() {
        return mPlayAt;
    }

    @Implementation
    protected int native_invoke(Parcel request, Parcel reply) {
        int cmd = request.readInt();
        switch (cmd) {
            case 1: // track info
                if (!mPrepared) {
                    return INVALID_OPERATION;
                }
                reply.writeTypedArray(mTracks.toArray(new TrackInfo[0]));
                return OK;
            case 2: // add timed text source
                if (!mPrepared) {
                    return INVALID_OPERATION;
                }
                addTrack(TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, "und", request.readString());
                post(6, mTracks.size() - 1, 0, null);
                return OK;
            case 4: // select track
            case 5: // deselect track
                return selectTrack(request.readInt(), cmd == 4);
            case 7: // playing rate
                float rate = request.readFloat();
                if (rate <= 0 || rate > mMaxRate || (mContent != null && mContent.getDisablePlayRate())) {
                    return BAD_VALUE;
                }
                mBasePosition = getCurrentPosition();
                mStartedAt = SystemClock.uptimeMillis();
                mRate = rate;
                schedule();
                return OK;
            case 8: // external storage path
                mExternalPath = request.readString();
                return OK;
            case 9: // device ids
                mDeviceIds = new String[] {request.readString(), request.readString()};
                return OK;
            case 10: // content info
                writeContent(reply);
                return OK;
            case 12: // bookmarks
                JSONArray list = new JSONArray();
                try {
                    for (int time : bookmarks()) {
                        list.put(new JSONObject().put("time", time));
                    }
                } catch (JSONException e) {
                    return BAD_VALUE;
                }
                reply.writeInt(1);
                reply.writeByteArray(list.toString().getBytes(StandardCharsets.UTF_8));
                return OK;
            case 13: // update bookmark
                int added = request.readInt();
                post(200, 5, added | (bookmarks().add(added) ? 0x8000000 : 0), null);
                return OK;
            case 14: // delete bookmark
                int deleted = request.readInt();
                post(200, 6, deleted | (bookmarks().remove(deleted) ? 0x8000000 : 0), null);
                return OK;
            case 16: // codec name
                reply.writeInt(1);
                reply.writeByteArray(codecName().getBytes(StandardCharsets.UTF_8));
                return OK;
            case 17: // mute
                mMuted = request.readInt() == 1;
                return OK;
            case 18: // set options
                return setOptions(request);
            case 19: // app version
                mAppVersion = request.readString();
                return OK;
            case 21: // skip the intro
                if (mItems == null || mItemIndex + 1 >= mItems.length() || !mContent.isIntro()) {
                    return INVALID_OPERATION;
                }
                nextItem();
                return OK;
            case 22: // capture app running
                request.readInt();
                mCaptureReport = new String[] {request.readString(), request.readString()};
                return OK;
            case 23: // video rendering
                mVideoRendering = request.readInt() == 1;
                return OK;
            case 24: // render mode
                mRenderMode = request.readInt();
                return OK;
            case 25: // no LMS reports for downloaded content
                mLmsOffDownload = request.readInt() == 1;
                return OK;
            default:
                return INVALID_OPERATION;
        }
    }

    private int setOptions(Parcel request) {
        while (request.dataAvail() > 0) {
            int option = request.readInt();
            switch (option) {
                case 1:
                    mCodecFlags = request.readInt();
                    mSwPreferUser = request.readInt();
                    break;
                case 2:
                    mMaxRate = request.readInt();
                    break;
                case 3:
                    int timeout = request.readInt();
                    if (timeout <= 0) {
                        return BAD_VALUE;
                    }
                    mNetworkTimeout = timeout;
                    break;
                case 4:
                    int ratio = request.readInt();
                    if (ratio < 0 || ratio > 100) {
                        return BAD_VALUE;
                    }
                    mBufferingRatio = ratio;
                    break;
                case 5:
                    mFfmpegPath = request.readString();
                    break;
                case 7:
                    mRenderMode = request.readInt();
                    break;
                default:
                    return BAD_VALUE;
            }
        }
        return OK;
    }

    /** Software preferred or only (flags 1, 8) gives the software decoder, otherwise OMX's. */
    private String codecName() {
        return (mCodecFlags & 9) != 0 ? "ffmpeg.h264" : "OMX.stub.h264.decoder";
    }

    private void writeContent(Parcel reply) {
        if (mContent == null) {
            reply.writeInt(0);
            return;
        }
        BratetixContent c = mContent;
        reply.writeInt(1);
        for (String s : new String[] {c.getCompany(), c.getCourse(), c.getSubCourse(), c.getTeachar(), c.getThumbnailPath(),
                c.getScreenShotPath(), c.getMediaContentKeyMD5(), c.getMediaContentKey(), c.getSynopsis()}) {
            reply.writeByteArray(s.getBytes(StandardCharsets.UTF_8));
        }
        reply.writeInt(c.getPlaytime());
        reply.writeInt(c.getDuration());
        reply.writeInt(c.getDownloadPercent());
        reply.writeInt(c.isVmCheck() ? 1 : 0);
        reply.writeByteArray(c.getMediaUrl().getBytes(StandardCharsets.UTF_8));
        for (int value : new int[] {c.getPlaySectionStart(), c.getPlaySectionEnd(), c.getDisablePlayRate() ? 1 : 0,
                c.getSeekableEnd(), c.getForceNScreen() ? 1 : 0, c.getMute() ? 1 : 0, c.getDisableTvOut() ? 1 : 0,
                c.isIntro() ? 1 : 0, c.getSeekable() ? 1 : 0, c.getSkipSec(), c.isLive() ? 1 : 0, c.getHasWaterMark() ? 1 : 0}) {
            reply.writeInt(value);
        }
        reply.writeByteArray(c.getSkinString().getBytes(StandardCharsets.UTF_8));
        reply.writeInt(c.getSubtitleInfo().size());
        for (BratetixContent.SubtitleInfo s : c.getSubtitleInfo()) {
            reply.writeByteArray(s.name.getBytes(StandardCharsets.UTF_8));
            reply.writeByteArray(s.url.getBytes(StandardCharsets.UTF_8));
            reply.writeByteArray(s.languageCode.getBytes(StandardCharsets.UTF_8));
        }
    }

    private int selectTrack(int index, boolean select) {
        if (index < 0 || index >= mTracks.size()) {
            return BAD_VALUE;
        }
        if (mTracks.get(index).getTrackType() != TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
            return OK;
        }
        if (!select) {
            if (mSelectedText == index) {
                mSelectedText = -1;
                mCues = null;
            }
            return OK;
        }
        try {
            mCues = readSrt(mTrackSources.get(index));
        } catch (IOException e) {
            return MEDIA_ERROR_IO;
        }
        mSelectedText = index;
        mNextCue = firstCueFrom(getCurrentPosition());
        schedule();
        return OK;
    }

    /** SRT cues as {start ms, text}. */
    private List<Object[]> readSrt(String source) throws IOException {
        String text = new String(ShadowBratetixStorage.readAll(openStream(source)), StandardCharsets.UTF_8);
        List<Object[]> cues = new ArrayList<>();
        for (String block : text.replace("\r", "").trim().split("\n\\s*\n")) {
            String[] lines = block.split("\n");
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].contains("-->")) {
                    String[] t = lines[i].split("-->")[0].trim().split("[:,.]");
                    int start = ((Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1])) * 60 + Integer.parseInt(t[2])) * 1000
                            + Integer.parseInt(t[3]);
                    StringBuilder cue = new StringBuilder();
                    for (int j = i + 1; j < lines.length; j++) {
                        cue.append(j > i + 1 ? "\n" : "").append(lines[j]);
                    }
                    cues.add(new Object[] {start, cue.toString()});
                    break;
                }
            }
        }
        return cues;
    }

    private int firstCueFrom(int position) {
        int i = 0;
        while (mCues != null && i < mCues.size() && (Integer) mCues.get(i)[0] < position) {
            i++;
        }
        return i;
    }

    private InputStream openStream(String source) throws IOException {
        if (source.startsWith("http://") || source.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(mNetworkTimeout);
            connection.setReadTimeout(mNetworkTimeout);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + source);
            }
            return connection.getInputStream();
        }
        return new FileInputStream(source.startsWith("file:") ? new File(URI.create(source)) : new File(source));
    }

    private void open(String url) throws IOException {
        ShadowBratetixStorage.readAll(openStream(url));
    }

    private void addTrack(int type, String language, String source) {
        mTracks.add(new TrackInfo(type, language));
        mTrackSources.add(source);
    }

    private void loadItem(int index) {
        mItemIndex = index;
        JSONObject item = mItems.optJSONObject(index);
        mContent = new BratetixContent();
        ShadowBratetixStorage.readContent(mContent, mMediaInfo, item);
        if (mContent.getMediaContentKey().isEmpty() && mStorage != null && mDataSource == null) {
            mContent.setMediaContentKey(mStorage.downloadedKey(mDataSourceIndex));
        }
        mDuration = mContent.getDuration();
        mBasePosition = 0;
        mStartedAt = SystemClock.uptimeMillis();
    }

    private void nextItem() {
        loadItem(mItemIndex + 1);
        mPlayAt = 0;
        post(5, width(), height(), null);
        schedule();
    }

    private int width() {
        return mItems.optJSONObject(mItemIndex).optJSONObject("file").optInt("width");
    }

    private int height() {
        return mItems.optJSONObject(mItemIndex).optJSONObject("file").optInt("height");
    }

    private TreeSet<Integer> bookmarks() {
        synchronized (sBookmarks) {
            return sBookmarks.computeIfAbsent(mContent.getMediaContentKey(), k -> new TreeSet<>());
        }
    }

    /** Progress to the LMS: the content key and the position in ms. */
    private void reportLms() {
        if ((mLmsOffDownload && mDataSource == null) || mContent == null) {
            return;
        }
        Parcel parcel = Parcel.obtain();
        parcel.writeByteArray(mContent.getMediaContentKey().getBytes(StandardCharsets.UTF_8));
        parcel.writeByteArray(String.valueOf(getCurrentPosition()).getBytes(StandardCharsets.UTF_8));
        post(300, 0, 0, parcel);
    }

    /** Wakes the clock at the next cue or the end of the item playing. */
    private void schedule() {
        mMainHandler.removeCallbacks(mTick);
        if (!mPlaying) {
            return;
        }
        int position = getCurrentPosition();
        int next = mDuration;
        if (mCues != null && mNextCue < mCues.size()) {
            next = Math.min(next, (Integer) mCues.get(mNextCue)[0]);
        }
        mMainHandler.postDelayed(mTick, Math.max(0, (long) ((next - position) / mRate)));
    }

    private void onTick() {
        if (!mPlaying) {
            return;
        }
        int position = getCurrentPosition();
        while (mCues != null && mNextCue < mCues.size() && (Integer) mCues.get(mNextCue)[0] <= position) {
            Object[] cue = mCues.get(mNextCue++);
            Parcel parcel = Parcel.obtain();
            parcel.writeInt(102);
            parcel.writeInt(7);
            parcel.writeInt((Integer) cue[0]);
            parcel.writeInt(17);
            parcel.writeByteArray("UTF-8".getBytes(StandardCharsets.UTF_8));
            parcel.writeByteArray(((String) cue[1]).getBytes(StandardCharsets.UTF_8));
            post(99, 0, 0, parcel);
        }
        if (position < mDuration) {
            schedule();
        } else if (mLooping) {
            mBasePosition = 0;
            mStartedAt = SystemClock.uptimeMillis();
            mNextCue = 0;
            schedule();
        } else if (mItemIndex + 1 < mItems.length()) {
            nextItem();
        } else {
            mPlaying = false;
            mBasePosition = mDuration;
            reportLms();
            post(2, 0, 0, null);
        }
    }

    /** Posts an event to the Java side, as the engine does. */
    public void post(int what, int arg1, int arg2, Object obj) {
        ReflectionHelpers.callStaticMethod(mRealPlayer.getClass(), "postEventFromNative",
                ClassParameter.from(Object.class, mPlayerRef), ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, arg1), ClassParameter.from(int.class, arg2),
                ClassParameter.from(Object.class, obj));
    }
}
