/*
 * Declares the whole player contract as abstract methods, together with the listener interfaces
 * and the parcelable TrackInfo those methods use. Apps hold only this type, and every listener
 * callback hands the player back as a MediaPlayerBase, so app code does not depend on which
 * subclass it got. A subclass such as NativeMediaPlayer must implement every method. It answers
 * features it lacks with false, null, 0 or no action, so callers should read those results as not
 * available rather than as data.
 */
package com.bratetix.sdk.media;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.bratetix.sdk.media.content.BratetixBookmark;
import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.os.Parcel;

import java.io.IOException;
import java.util.List;

/**
 * The player API that MediaPlayerFactory hands to the app: BratetixMediaPlayer over the SDK's
 * engine, or NativeMediaPlayer over android.media.MediaPlayer below API 14.
 */
public abstract class MediaPlayerBase {

    /**
     * Render modes passed to initialize; each constant carries an int read through getValue, so
     * RENDER_2_MULTIPLE gives 2.
     */
    public enum RENDER_MODE {
        RENDER_2_MULTIPLE(2);

        private final int mValue;

        RENDER_MODE(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * A track of the media playing, as the engine lists it.
     */
    public static class TrackInfo implements Parcel.Parcelable {
        /**
         * Possible values of mTrackType; the constructor does not check that a given type is one
         * of them.
         */
        public static final int MEDIA_TRACK_TYPE_UNKNOWN = 0;
        public static final int MEDIA_TRACK_TYPE_VIDEO = 1;
        public static final int MEDIA_TRACK_TYPE_AUDIO = 2;
        public static final int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;

        private final int mTrackType;
        private final String mLanguage;

        public TrackInfo(int trackType, String language) {
            mTrackType = trackType;
            mLanguage = language;
        }

        public int getTrackType() {
            return mTrackType;
        }

        public String getLanguage() {
            return mLanguage;
        }

        /**
         * Writes the type, then the language; createFromParcel reads them back in that same order,
         * so the two methods must change together.
         */
        @Override
        public void writeToParcel(Parcel dest) {
            dest.writeInt(mTrackType);
            dest.writeString(mLanguage);
        }

        public static final Parcel.Creator<TrackInfo> CREATOR = new Parcel.Creator<TrackInfo>() {
            @Override
            public TrackInfo createFromParcel(Parcel in) {
                // Argument order matters here: readInt runs first and matches the int that
                // writeToParcel wrote first.
                return new TrackInfo(in.readInt(), in.readString());
            }

            @Override
            public TrackInfo[] newArray(int size) {
                return new TrackInfo[size];
            }
        };
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayerBase mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayerBase mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayerBase mp, int percent);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayerBase mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayerBase mp, int width, int height);
    }

    public interface OnTimedTextDetectListener {
        void onTimedTextDetect(MediaPlayerBase mp, int index);
    }

    public interface OnTimedTextListener {
        void onTimedText(MediaPlayerBase mp, String text);
    }

    public interface OnExternalDisplayDetectListener {
        void onExternalDisplayDetect(int type, boolean connected);
    }

    /**
     * The boolean is the app's answer on whether it handled the error; NativeMediaPlayer passes it
     * straight back to android.media.MediaPlayer.
     */
    public interface OnErrorListener {
        boolean onError(MediaPlayerBase mp, int what, int extra);
    }

    /**
     * NativeMediaPlayer routes the buffering start and end codes to their own methods and
     * everything else to onInfo; it never calls onFrameDrop.
     */
    public interface OnInfoListener {
        void onBufferingStart(MediaPlayerBase mp);
        void onBufferingEnd(MediaPlayerBase mp);
        void onFrameDrop(MediaPlayerBase mp);
        void onInfo(MediaPlayerBase mp, int what, int extra);
    }

    public interface BratetixPlayerBookmarkListener {
        void onBookmark(List<BratetixBookmark> bookmarks, boolean flag);
        void onGetBookmarkError(int error);
        void onBookmarkUpdated(int time, boolean flag);
        void onBookmarkDeleted(int time, boolean flag);
    }

    public interface BratetixPlayerLMSListener {
        void onLMS(String first, String second);
    }

    public interface CaptureDetectLister {
        void onCaptureDetected(String appName, String packageName);
    }

    /**
     * Protected, so only this package and subclasses can call these two setup methods.
     */
    protected abstract void initialize(RENDER_MODE renderMode, boolean enableSoftwareCodec);
    protected abstract void setBratetixStorage(BratetixStorage storage);

    /**
     * Two ways into the media, by URL or by content key; NativeMediaPlayer sends both through its
     * local server in the same form.
     */
    public abstract void setDataSourceByUrl(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;
    public abstract void setDataSourceByKey(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    public abstract void setDisplay(SurfaceHolder sh);
    public abstract void setSurface(Surface surface);
    public abstract void destroyDisplay();
    public abstract void setScreenOnWhilePlaying(boolean screenOn);
    public abstract void setVideoRending(boolean isUserMode);

    public abstract void prepareAsync() throws IllegalStateException;
    public abstract void start() throws IllegalStateException;
    public abstract void stop() throws IllegalStateException;
    public abstract void pause() throws IllegalStateException;
    public abstract void release();
    /**
     * In the shown subclass this drops only the listeners and leaves the player alive, unlike
     * release.
     */
    public abstract void releaseWhenFinishing();
    public abstract boolean isPlaying() throws IllegalStateException;
    public abstract void seekTo(int msec) throws IllegalStateException;
    /**
     * NativeMediaPlayer maps this to the same MediaPlayer.seekTo that seekTo uses, so there the
     * two land on the same position.
     */
    public abstract void seekToExact(int msec) throws IllegalStateException;
    public abstract void setLooping(boolean looping);
    public abstract boolean isLooping();
    /**
     * Buffered span in ms; NativeMediaPlayer derives it from the last buffering percent and the
     * duration.
     */
    public abstract int getCachedDuration();
    public abstract int getCurrentPosition();
    public abstract int getDuration();
    public abstract int getVideoWidth();
    public abstract int getVideoHeight();
    public abstract String getErrorString(int errcode);
    public abstract int getPlayAt();
    public abstract String getVersion();

    public abstract void setMute(boolean enable);
    public abstract void skip();
    public abstract boolean setNetworkTimeout(int timeout);
    public abstract boolean setBufferingRatio(int ratio);
    public abstract boolean setPlayingRate(float rate) throws IllegalStateException;
    public abstract void setLmsOffDownloadContent(boolean mode);
    public abstract void setVolumeLevel(int volume);
    /**
     * Check this before setPlayingRate: NativeMediaPlayer answers false here and also returns
     * false from setPlayingRate without changing the rate.
     */
    public abstract boolean supportPlaybackrateControl();

    /**
     * May return null instead of an empty array, as NativeMediaPlayer does, so callers must check
     * for null.
     */
    public abstract TrackInfo[] getTrackInfo() throws IllegalStateException;
    public abstract void addTimedTextSource(String path) throws IOException, IllegalArgumentException, IllegalStateException, RuntimeException;
    public abstract void addTimedTextSource(Context context, Uri uri) throws IOException, IllegalArgumentException, IllegalStateException;
    public abstract void selectTrack(int index) throws IllegalStateException;
    public abstract void deselectTrack(int index) throws IllegalStateException;

    public abstract void updateBratetixBookmark(int time) throws IllegalStateException;
    public abstract void deleteBratetixBookmark(int time) throws IllegalStateException;
    /**
     * Fills the given object and reports success; on false the object may be left untouched, which
     * is what NativeMediaPlayer does.
     */
    public abstract boolean getBratetixContent(BratetixContent content);
    public abstract String getVideoCodecName();
    public abstract int getPlayerType();
    public abstract String getPlayerName();

    /**
     * In NativeMediaPlayer, passing null removes a callback. The buffering listener is the
     * exception: its internal wrapper stays installed.
     */
    public abstract void setOnPreparedListener(OnPreparedListener listener);
    public abstract void setOnCompletionListener(OnCompletionListener listener);
    public abstract void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);
    public abstract void setOnSeekCompleteListener(OnSeekCompleteListener listener);
    public abstract void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);
    public abstract void setOnTimedTextDetectListener(OnTimedTextDetectListener listener);
    public abstract void setOnTimedTextListener(OnTimedTextListener listener);
    public abstract void setOnExternalDisplayDetectListener(OnExternalDisplayDetectListener listener);
    public abstract void setBratetixPlayerBookmarkListener(BratetixPlayerBookmarkListener listener);
    public abstract void setBratetixPlayerLMSListener(BratetixPlayerLMSListener listener);
    public abstract void setOnErrorListener(OnErrorListener listener);
    public abstract void setOnInfoListener(OnInfoListener listener);
    public abstract void setCaptureDetectLister(CaptureDetectLister lister);
}
