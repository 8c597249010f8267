/*
 * Robolectric tests of the engine-backed player: each builds a player from a media-info JSON
 * string, prepares it, drives it with the test base's clock and event list, and checks what the
 * player reports and what its engine holds. They cover which ffmpeg library path is picked with
 * and without a codec package, position across start, pause, seek and completion, a media that
 * cannot be opened and whether a handled error suppresses completion, surface and keep-screen-on
 * handling, and how numeric engine events reach the listeners, including after release.
 */
package com.bratetix.sdk.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.bratetix.sdk.media.util.CpuInfo;

import java.io.File;
import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class BratetixMediaPlayerTest extends PlayerTestBase {

    /**
     * Builds one non-intro item of the given duration, adds completion and seek listeners that
     * append to mEvents, and prepares it, so mEvents already holds "prepared" when the test body
     * starts, as the event-order assertion later shows.
     */
    private BratetixMediaPlayer preparedPlayer(int duration) throws Exception {
        BratetixMediaPlayer player = createPlayer(mediaInfo(new JSONObject(), item(media("a.mp4"), false, duration)));
        player.setOnCompletionListener(mp -> mEvents.add("completion"));
        player.setOnSeekCompleteListener(mp -> mEvents.add("seek"));
        return prepare(player);
    }

    @Test
    public void initializesOnBothCodecPaths() throws Exception {
        MediaPlayerBase software = createPlayer(mediaInfo(new JSONObject(), item(media("a.mp4"), false, 1000)));
        String libs = mContext.getDir("libs", 0).getAbsolutePath();
        // With no codec package installed, the engine's ffmpeg path points into the app's private
        // "libs" directory.
        assertEquals(libs + "/libffmpeg.so", engine(software, "mFfmpegPath"));

        File codecDir = mTemp.newFolder("codec");
        copyStubLibrary(codecDir, "libffmpeg.so");
        PackageInfo codec = new PackageInfo();
        codec.packageName = "com.bratetix.ffmpeg.v6";
        codec.applicationInfo = new ApplicationInfo();
        codec.applicationInfo.packageName = codec.packageName;
        codec.applicationInfo.nativeLibraryDir = codecDir.getAbsolutePath();
        shadowOf(mContext.getPackageManager()).installPackage(codec);
        // an ARM CPU with neither neon nor vfp takes the v6 codec package
        ReflectionHelpers.setField(CpuInfo.getInstance(), "mFeatures", "swp half thumb");
        // The cached CpuInfo singleton is cleared in finally, so the fake feature string cannot
        // leak into later tests even when player creation throws.
        try {
            createByUri(mediaInfo(new JSONObject(), item(media("a.mp4"), false, 1000)), false);
        } finally {
            ReflectionHelpers.setStaticField(CpuInfo.class, "mInstance", null);
        }
        // Once the codec package is installed and chosen, ffmpeg is loaded from that package's
        // native library directory instead of the private one.
        assertEquals(codecDir.getAbsolutePath() + "/libffmpeg.so", engine(mCreated, "mFfmpegPath"));
    }

    @Test
    public void playsPausesSeeksAndCompletes() throws Exception {
        BratetixMediaPlayer player = preparedPlayer(5000);
        assertEquals(5000, player.getDuration());
        assertEquals(640, player.getVideoWidth());
        assertEquals(360, player.getVideoHeight());

        player.start();
        assertTrue(player.isPlaying());
        // 1000 ms of play puts the position at 1000; the second 1000 ms passes while paused, so
        // the position stays at 1000.
        advance(1000);
        assertEquals(1000, player.getCurrentPosition());
        player.pause();
        advance(1000);
        assertFalse(player.isPlaying());
        assertEquals(1000, player.getCurrentPosition());

        player.seekTo(3000);
        // The seek listener has only run once pending work is flushed, hence advance(0) before
        // checking for "seek".
        advance(0);
        assertTrue(mEvents.contains("seek"));
        player.start();
        // After the seek the play start is 3000; another 2000 ms reaches the 5000 ms duration, so
        // playback stops by itself and completion follows seek in the event order.
        assertEquals(3000, player.getPlayAt());
        advance(2000);
        assertFalse(player.isPlaying());
        assertEquals("[prepared, seek, completion]", mEvents.toString());
        player.stop();
        // Stopping resets the reported position to 0.
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void aMediaThatCannotBeOpenedIsAnError() throws Exception {
        // Runs twice: an error listener returning false lets completion follow the error, while
        // one returning true consumes it and no completion is delivered.
        for (boolean handled : new boolean[] {false, true}) {
            mEvents.clear();
            BratetixMediaPlayer player = createPlayer(mediaInfo(new JSONObject(), item(mServer.url() + "/missing.mp4", false, 1000)));
            // List.add returns true, so the listener's result is exactly the handled flag.
            player.setOnErrorListener((mp, what, extra) -> mEvents.add("error " + what + " " + extra) && handled);
            player.setOnCompletionListener(mp -> mEvents.add("completion"));
            player.prepareAsync();
            // The failure arrives asynchronously, so the test waits for the first event, then
            // flushes once more so a completion, if one follows, is also recorded.
            idleUntil(() -> !mEvents.isEmpty());
            advance(0);
            assertEquals(handled ? "[error 1 -1004]" : "[error 1 -1004, completion]", mEvents.toString());
        }
    }

    @Test
    public void displayReachesTheEngineAndKeepsTheScreenOnWhilePlaying() throws Exception {
        BratetixMediaPlayer player = preparedPlayer(5000);
        Surface surface = new Surface(new SurfaceTexture(false));
        boolean[] keepScreenOn = {false};
        // A dynamic proxy acts as the SurfaceHolder: it records every setKeepScreenOn argument,
        // answers getSurface with the test surface and returns null for anything else.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("setKeepScreenOn")) {
                        keepScreenOn[0] = (Boolean) args[0];
                    }
                    return method.getName().equals("getSurface") ? surface : null;
                });
        player.setDisplay(holder);
        assertSame(surface, engine(player, "mSurface"));
        assertTrue((Boolean) engine(player, "mVideoRendering"));
        // destroyDisplay clears both the engine surface and its video-rendering flag; setSurface
        // then hands the surface over directly, with no holder.
        player.destroyDisplay();
        assertNull(engine(player, "mSurface"));
        assertFalse((Boolean) engine(player, "mVideoRendering"));
        player.setSurface(surface);
        assertSame(surface, engine(player, "mSurface"));

        // Keeping the screen on follows playback: enabling it before start leaves the holder flag
        // off until start, and pause turns it off again.
        player.setScreenOnWhilePlaying(true);
        assertFalse(keepScreenOn[0]);
        player.start();
        assertTrue(keepScreenOn[0]);
        player.pause();
        assertFalse(keepScreenOn[0]);
    }

    @Test
    public void engineEventsReachTheListeners() throws Exception {
        BratetixMediaPlayer player = preparedPlayer(5000);
        player.setOnBufferingUpdateListener((mp, percent) -> mEvents.add("buffering " + percent));
        player.setOnVideoSizeChangedListener((mp, w, h) -> mEvents.add("size " + w + "x" + h));
        player.setOnErrorListener((mp, what, extra) -> mEvents.add("error " + what + " " + extra));
        player.setOnInfoListener(new MediaPlayerBase.OnInfoListener() {
            public void onBufferingStart(MediaPlayerBase mp) { mEvents.add("start"); }
            public void onBufferingEnd(MediaPlayerBase mp) { mEvents.add("end"); }
            public void onFrameDrop(MediaPlayerBase mp) { mEvents.add("drop"); }
            public void onInfo(MediaPlayerBase mp, int what, int extra) { mEvents.add("info " + what + " " + extra); }
        });
        mEvents.clear();
        // Each post sends the player one engine event with a what code and two int arguments; here
        // 3 is a buffering percentage and 5 a video size, as the expected listener calls show.
        post(player, 3, 42, 0, null);
        post(player, 5, 1280, 720, null);
        // Info codes 701, 702 and 704 go to the buffering-start, buffering-end and frame-drop
        // callbacks; any other info code, such as 800, reaches onInfo with its extra.
        post(player, 200, 701, 0, null);
        post(player, 200, 702, 0, null);
        post(player, 200, 704, 0, null);
        post(player, 200, 800, 3, null);
        // An error event passes its two arguments on as what and extra, giving "error 1 -110".
        post(player, 100, 1, -110, null);
        assertEquals("[buffering 42, size 1280x720, start, end, drop, info 800 3, error 1 -110]", mEvents.toString());

        // After release, further engine events reach no listener, so the count stays at the seven
        // recorded above.
        player.release();
        post(player, 3, 50, 0, null);
        assertEquals(7, mEvents.size());
    }
}
