package com.bratetix.sdk.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.util.Log;
import com.bratetix.sdk.media.util.Utils;

import java.io.IOException;

/**
 * The player below API 14: android.media.MediaPlayer, fed by the SDK's local media server on
 * serverPort. What MediaPlayer can't do is reported as unsupported: false, null or no callback.
 */
class NativeMediaPlayer extends MediaPlayerBase {
    private static final String TAG = "NativeMediaPlayer";

    /**
     * Read only when building a data source URL; it is fixed for the life of the object.
     */
    private int mServerPort;
    /**
     * Created once per instance. release frees it and nothing here creates a new one, so the
     * object cannot be reused after release.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Set only by the wrapper installed in setOnBufferingUpdateListener, so it stays 0 until that
     * method has been called and a first update has arrived.
     */
    private int mBufferingPercent;

    protected NativeMediaPlayer(Context context, VideoWindowImpl videoWindow, int serverPort) {
        mServerPort = serverPort;
        mMediaPlayer = new MediaPlayer();
    }

    @Override
    protected void initialize(RENDER_MODE renderMode, boolean enableSoftwareCodec) {
        Log.d(TAG, "initialize " + renderMode + " software codec " + enableSoftwareCodec);
    }

    @Override
    protected void setBratetixStorage(BratetixStorage storage) {
        // The local media server reads the storage itself.
    }

    @Override
    public void setDataSourceByUrl(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        mMediaPlayer.setDataSource("http://127.0.0.1:" + mServerPort + "/" + Uri.encode(path));
    }

    @Override
    public void setDataSourceByKey(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // A content key is encoded and sent exactly like a URL, so the local server receives both
        // in the same form.
        setDataSourceByUrl(path);
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        mMediaPlayer.setDisplay(sh);
    }

    @Override
    public void setSurface(Surface surface) {
        mMediaPlayer.setSurface(surface);
    }

    @Override
    public void destroyDisplay() {
        // Detaches the surface by passing null; the player itself is kept.
        mMediaPlayer.setDisplay(null);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mMediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public void setVideoRending(boolean isUserMode) {
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        // Returns at once. onPrepared arrives later through the wrapper set by
        // setOnPreparedListener, so that listener should be set before this call.
        mMediaPlayer.prepareAsync();
    }

    @Override
    public void start() throws IllegalStateException {
        mMediaPlayer.start();
    }

    @Override
    public void stop() throws IllegalStateException {
        mMediaPlayer.stop();
    }

    @Override
    public void pause() throws IllegalStateException {
        mMediaPlayer.pause();
    }

    @Override
    public void release() {
        // After this, every other method still goes to the same released MediaPlayer.
        mMediaPlayer.release();
    }

    /**
     * Like BratetixMediaPlayer, leaves the player itself alone and only drops the listeners.
     */
    @Override
    public void releaseWhenFinishing() {
        // The buffering wrapper is removed too, so mBufferingPercent freezes at its last value.
        // The timed text, bookmark, LMS and capture setters install nothing, so there is nothing
        // more to clear.
        mMediaPlayer.setOnPreparedListener(null);
        mMediaPlayer.setOnCompletionListener(null);
        mMediaPlayer.setOnBufferingUpdateListener(null);
        mMediaPlayer.setOnSeekCompleteListener(null);
        mMediaPlayer.setOnVideoSizeChangedListener(null);
        mMediaPlayer.setOnErrorListener(null);
        mMediaPlayer.setOnInfoListener(null);
    }

    @Override
    public boolean isPlaying() throws IllegalStateException {
        return mMediaPlayer.isPlaying();
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        mMediaPlayer.seekTo(msec);
    }

    @Override
    public void seekToExact(int msec) throws IllegalStateException {
        // Uses plain MediaPlayer.seekTo, so an exact seek lands wherever seekTo would.
        mMediaPlayer.seekTo(msec);
    }

    @Override
    public void setLooping(boolean looping) {
        mMediaPlayer.setLooping(looping);
    }

    @Override
    public boolean isLooping() {
        return mMediaPlayer.isLooping();
    }

    /**
     * The part of the duration that the last buffering update reported as buffered.
     */
    @Override
    public int getCachedDuration() {
        // The long cast keeps the product from overflowing, since int would overflow past about
        // 21474836 ms at 100%. For example, a duration of 10000 at 40% gives 10000 * 40 / 100 =
        // 4000. Before any buffering update it returns 0.
        return (int) ((long) mMediaPlayer.getDuration() * mBufferingPercent / 100);
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public int getVideoWidth() {
        return mMediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mMediaPlayer.getVideoHeight();
    }

    @Override
    public String getErrorString(int errcode) {
        return null;
    }

    @Override
    public int getPlayAt() {
        return 0;
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public void setMute(boolean enable) {
        // Mute sets both channels to 0.0; unmute sets 1.0, full volume, not any level used before
        // muting.
        float volume = enable ? 0.0f : 1.0f;
        mMediaPlayer.setVolume(volume, volume);
    }

    @Override
    public void skip() {
    }

    @Override
    public boolean setNetworkTimeout(int timeout) {
        // false tells the caller the setting was not applied; the same holds for setBufferingRatio
        // and setPlayingRate below.
        return false;
    }

    @Override
    public boolean setBufferingRatio(int ratio) {
        return false;
    }

    @Override
    public boolean setPlayingRate(float rate) throws IllegalStateException {
        return false;
    }

    @Override
    public void setLmsOffDownloadContent(boolean mode) {
    }

    @Override
    public void setVolumeLevel(int volume) {
    }

    @Override
    public boolean supportPlaybackrateControl() {
        return false;
    }

    @Override
    public TrackInfo[] getTrackInfo() throws IllegalStateException {
        // Returns null rather than an empty array.
        return null;
    }

    @Override
    public void addTimedTextSource(String path) throws IOException, IllegalArgumentException, IllegalStateException, RuntimeException {
    }

    @Override
    public void addTimedTextSource(Context context, Uri uri) throws IOException, IllegalArgumentException, IllegalStateException {
    }

    @Override
    public void selectTrack(int index) throws IllegalStateException {
    }

    @Override
    public void deselectTrack(int index) throws IllegalStateException {
    }

    @Override
    public void updateBratetixBookmark(int time) throws IllegalStateException {
    }

    @Override
    public void deleteBratetixBookmark(int time) throws IllegalStateException {
    }

    @Override
    public boolean getBratetixContent(BratetixContent content) {
        // Leaves the given object untouched, so a fresh BratetixContent keeps uriIndex -1 and null
        // strings.
        return false;
    }

    @Override
    public String getVideoCodecName() {
        return null;
    }

    @Override
    public int getPlayerType() {
        return Utils.PLAYER_TYPE_NATIVE;
    }

    @Override
    public String getPlayerName() {
        return "NativeMediaPlayer";
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        // A null listener clears MediaPlayer's callback; otherwise the wrapper passes this object,
        // not the MediaPlayer, to the app.
        mMediaPlayer.setOnPreparedListener(listener == null ? null : new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared(NativeMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        mMediaPlayer.setOnCompletionListener(listener == null ? null : new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion(NativeMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        // The wrapper is installed even for a null listener, so mBufferingPercent keeps updating
        // for getCachedDuration while no app callback runs.
        mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                mBufferingPercent = percent;
                if (listener != null) {
                    listener.onBufferingUpdate(NativeMediaPlayer.this, percent);
                }
            }
        });
    }

    @Override
    public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
        mMediaPlayer.setOnSeekCompleteListener(listener == null ? null : new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                listener.onSeekComplete(NativeMediaPlayer.this);
            }
        });
    }

    @Override
    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
        mMediaPlayer.setOnVideoSizeChangedListener(listener == null ? null : new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                listener.onVideoSizeChanged(NativeMediaPlayer.this, width, height);
            }
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        mMediaPlayer.setOnErrorListener(listener == null ? null : new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The app's return value goes straight back to MediaPlayer, which decides from it
                // whether to also call onCompletion.
                return listener.onError(NativeMediaPlayer.this, what, extra);
            }
        });
    }

    @Override
    public void setOnInfoListener(final OnInfoListener listener) {
        mMediaPlayer.setOnInfoListener(listener == null ? null : new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Buffering start and end go to their own methods and every other code goes to
                // onInfo; onFrameDrop is never called here.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    listener.onBufferingStart(NativeMediaPlayer.this);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    listener.onBufferingEnd(NativeMediaPlayer.this);
                } else {
                    listener.onInfo(NativeMediaPlayer.this, what, extra);
                }
                // Always reports the info as handled, whatever the app listener did.
                return true;
            }
        });
    }

    /**
     * This setter and the four below store nothing, so their listeners are never called on this
     * player.
     */
    @Override
    public void setOnTimedTextDetectListener(OnTimedTextDetectListener listener) {
    }

    @Override
    public void setOnTimedTextListener(OnTimedTextListener listener) {
    }

    @Override
    public void setOnExternalDisplayDetectListener(OnExternalDisplayDetectListener listener) {
    }

    @Override
    public void setBratetixPlayerBookmarkListener(BratetixPlayerBookmarkListener listener) {
    }

    @Override
    public void setBratetixPlayerLMSListener(BratetixPlayerLMSListener listener) {
    }

    @Override
    public void setCaptureDetectLister(CaptureDetectLister lister) {
    }
}
