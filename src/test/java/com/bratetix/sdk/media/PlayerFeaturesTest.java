/*
 * Robolectric tests of the player's extra features: each builds a player from a media-info JSON
 * string and checks what its listeners, its engine fields or the shared preferences show
 * afterwards. They cover content details after prepare, timed-text sources and track selection,
 * skipping an intro, engine options and the network timeout, bookmarks kept by the engine,
 * progress reports to the LMS listener, external-display broadcasts, spotting a screen-capture
 * process, the saved hardware-codec preference, and what release drops and what it refreshes.
 */
package com.bratetix.sdk.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.bratetix.sdk.media.content.BratetixBookmark;
import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.util.LibraryChecker;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class PlayerFeaturesTest extends PlayerTestBase {

    /**
     * Builds a player whose media info carries the given content key and one item per argument, in
     * order.
     */
    private BratetixMediaPlayer player(String key, JSONObject... items) throws Exception {
        return createPlayer(mediaInfo(new JSONObject().put("media_content_key", key), items));
    }

    @Test
    public void contentInfoIsFilledAfterPrepared() throws Exception {
        JSONObject content = new JSONObject().put("company", "Co").put("teacher", "T").put("thumbnail_path", "thumb")
                .put("screenshot_path", "shot").put("media_content_key", "key-c").put("media_content_key_md5", "md5")
                .put("playtime", 12).put("vm_check", true).put("seekable_end", 99).put("skin", "dark")
                .put("subtitles", new JSONArray().put(new JSONObject().put("name", "Korean").put("url", "ko.srt").put("language_code", "ko")));
        String url = media("a.mp4");
        BratetixMediaPlayer player = createPlayer(mediaInfo(content, item(url, false, 4000)));
        BratetixContent target = new BratetixContent();
        target.addSubtitleInfo("mine", "mine.srt", "en");
        // Before prepare the content cannot be read: the call returns false and leaves the
        // target's fields empty.
        assertFalse(player.getBratetixContent(target));
        assertNull(target.getCompany());

        prepare(player);
        assertTrue(player.getBratetixContent(target));
        assertEquals("Co", target.getCompany());
        assertEquals("T", target.getTeachar());
        assertEquals("thumb", target.getThumbnailPath());
        assertEquals("shot", target.getScreenShotPath());
        assertEquals("key-c", target.getMediaContentKey());
        assertEquals("md5", target.getMediaContentKeyMD5());
        assertEquals(url, target.getMediaUrl());
        assertEquals(12, target.getPlaytime());
        assertEquals(4000, target.getDuration());
        assertEquals(99, target.getSeekableEnd());
        assertTrue(target.isVmCheck());
        assertFalse(target.isIntro());
        assertEquals("dark", target.getSkinString());
        // The subtitle added to the target beforehand is kept and the one from the media info is
        // appended after it, so there are two with ko at index 1.
        assertEquals(2, target.getSubtitleInfo().size());
        assertEquals("ko", target.getSubtitleInfo().get(1).languageCode);
    }

    @Test
    public void timedTextSourcesAreListedAndTheirCuesPlayed() throws Exception {
        File srt = mTemp.newFile("a.srt");
        // Two cues: Hello from 1000 to 2000 ms, and a two-line World cue from 3500 to 4000 ms.
        write(srt, "1\n00:00:01,000 --> 00:00:02,000\nHello\n\n2\n00:00:03,500 --> 00:00:04,000\nWorld\nagain\n");
        BratetixMediaPlayer player = prepare(player("key-t", item(media("a.mp4"), false, 5000)));
        player.setOnTimedTextDetectListener((mp, index) -> mEvents.add("detect " + index));
        player.setOnTimedTextListener((mp, text) -> mEvents.add(text));
        // The same file is added once by path and once by content URI; each addition is detected
        // as its own track, at indices 2 and 3 after the two media tracks, the first of which is
        // video.
        player.addTimedTextSource(srt.getPath());
        player.addTimedTextSource(mContext, Uri.fromFile(srt));
        advance(0);
        MediaPlayerBase.TrackInfo[] tracks = player.getTrackInfo();
        assertEquals(4, tracks.length);
        assertEquals(MediaPlayerBase.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, tracks[0].getTrackType());
        assertEquals(MediaPlayerBase.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, tracks[3].getTrackType());
        // A timed-text source with no language is reported as und.
        assertEquals("und", tracks[3].getLanguage());

        // Only Hello is delivered: the track is selected before 2000 ms of play and deselected
        // before the World cue at 3500 ms.
        player.selectTrack(3);
        player.start();
        advance(2000);
        player.deselectTrack(3);
        advance(3000);
        assertEquals("[prepared, detect 2, detect 3, Hello]", mEvents.toString());
        // Selecting index 9, past the four tracks, throws.
        try {
            player.selectTrack(9);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void skipMovesFromTheIntroToTheMainItem() throws Exception {
        // The intro item plays first; skip switches to the main item, restarting at 0 with its
        // 9000 ms duration, and a second skip stays on the main item.
        BratetixMediaPlayer player = prepare(player("key-s", item(media("intro.mp4"), true, 2000), item(media("main.mp4"), false, 9000)));
        assertEquals(2000, player.getDuration());
        player.start();
        player.skip();
        assertEquals(9000, player.getDuration());
        assertEquals(0, player.getCurrentPosition());
        player.skip();
        assertEquals(9000, player.getDuration());
    }

    @Test
    public void optionsReachTheEngine() throws Exception {
        BratetixMediaPlayer player = prepare(player("key-o", item(media("a.mp4"), false, 9000)));
        // A rate of 2.0 is accepted and 11.0 refused, so 2.0 stays in force and 1000 ms of play
        // moves the position to 2000.
        assertTrue(player.setPlayingRate(2.0f));
        assertFalse(player.setPlayingRate(11.0f));
        player.start();
        advance(1000);
        assertEquals(2000, player.getCurrentPosition());
        player.setMute(true);
        assertTrue((Boolean) engine(player, "mMuted"));
        // Buffering ratios above 100 are refused, while 30 is accepted and stored in the engine.
        assertFalse(player.setBufferingRatio(101));
        assertTrue(player.setBufferingRatio(30));
        assertEquals(30, (int) engine(player, "mBufferingRatio"));
        player.setLmsOffDownloadContent(true);
        assertTrue((Boolean) engine(player, "mLmsOffDownload"));
        assertEquals(LibraryChecker.PLAYER_VERSION, player.getVersion());
        // A zero network timeout is refused.
        assertFalse(player.setNetworkTimeout(0));

        // Against a server that accepts but never replies, a 200 ms timeout makes prepare fail
        // with extra -1004.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            BratetixMediaPlayer slow = player("key-o", item("http://127.0.0.1:" + silent.getLocalPort() + "/a.mp4", false, 9000));
            assertTrue(slow.setNetworkTimeout(200));
            slow.setOnErrorListener((mp, what, extra) -> mEvents.add("error " + extra));
            slow.prepareAsync();
            idleUntil(() -> mEvents.contains("error -1004"));
        }
    }

    @Test
    public void bookmarksAreKeptByTheEngine() throws Exception {
        BratetixMediaPlayer player = player("key-b", item(media("a.mp4"), false, 9000));
        player.setBratetixPlayerBookmarkListener(new MediaPlayerBase.BratetixPlayerBookmarkListener() {
            public void onBookmark(List<BratetixBookmark> list, boolean flag) {
                StringBuilder times = new StringBuilder("bookmarks " + flag);
                for (BratetixBookmark bookmark : list) {
                    times.append(" ").append(bookmark.getTime());
                }
                mEvents.add(times.toString());
            }
            public void onGetBookmarkError(int error) { mEvents.add("error " + error); }
            public void onBookmarkUpdated(int time, boolean flag) { mEvents.add("updated " + time + " " + flag); }
            public void onBookmarkDeleted(int time, boolean flag) { mEvents.add("deleted " + time + " " + flag); }
        });
        prepare(player);
        // Bookmarks are given in ms and reported in whole seconds: 125999 and 125000 both become
        // 125, and the second update reports false; deleting 60 twice reports true, then false.
        player.updateBratetixBookmark(125999);
        player.updateBratetixBookmark(125000);
        player.updateBratetixBookmark(60000);
        player.deleteBratetixBookmark(60000);
        player.deleteBratetixBookmark(60000);
        advance(0);
        // Info 4 with arg2 1 delivers the engine's list, now only 125 after the deletes; a
        // negative arg2 reaches the error callback as the error code. The first list, on prepare,
        // is empty and flagged false.
        post(player, 200, 4, 1, null);
        post(player, 200, 4, -5, null);
        assertEquals("[prepared, bookmarks false, updated 125 true, updated 125 false, updated 60 true, deleted 60 true, "
                + "deleted 60 false, bookmarks true 125, error -5]", mEvents.toString());
    }

    @Test
    public void progressGoesToTheLmsButNotForDownloadsWhenOff() throws Exception {
        BratetixMediaPlayer player = prepare(player("key-l", item(media("a.mp4"), false, 9000)));
        player.setBratetixPlayerLMSListener((a, b) -> mEvents.add(a + " " + b));
        player.start();
        // After 1500 ms of play, pause and release, the LMS listener gets the content key with
        // 1500 exactly once.
        advance(1500);
        player.pause();
        player.release();
        advance(0);
        assertEquals("[prepared, key-l 1500]", mEvents.toString());

        // For downloaded content only one report, key-d 0, arrives; nothing follows the start and
        // stop made after setLmsOffDownloadContent(true).
        write(new File(mStorageFolder, "key-d.json"), mediaInfo(new JSONObject(), item(media("d.mp4"), false, 9000)));
        MediaPlayerBase download = prepare(createByKey("key-d"));
        download.setBratetixPlayerLMSListener((a, b) -> mEvents.add(a + " " + b));
        download.start();
        download.pause();
        download.setLmsOffDownloadContent(true);
        download.start();
        download.stop();
        advance(0);
        assertEquals("[prepared, key-l 1500, prepared, key-d 0]", mEvents.toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void externalDisplaysAreDetected() throws Exception {
        BratetixMediaPlayer player = player("key-x", item(media("a.mp4"), false, 9000));
        player.setOnExternalDisplayDetectListener((type, connected) -> mEvents.add(type + " " + connected));
        // The HDMI plug broadcast and the vendor HDMI_EVENT in use both report type 1 connected,
        // while the vendor event with no state reports type 1 disconnected.
        mContext.sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
        mContext.sendBroadcast(new Intent("com.sonyericsson.intent.action.HDMI_EVENT")
                .putExtra("com.sonyericsson.intent.extra.HDMI_STATE", "HDMI_IN_USE"));
        mContext.sendBroadcast(new Intent("com.sonyericsson.intent.action.HDMI_EVENT"));
        // A wifi display status is built by reflection with display state 2 and then 1, which
        // report type 2 connected and then disconnected.
        for (int state : new int[] {2, 1}) {
            Parcelable status = (Parcelable) ReflectionHelpers.callConstructor((Class<Object>) Class.forName("android.hardware.display.WifiDisplayStatus"),
                    ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, state),
                    ClassParameter.from(Class.forName("android.hardware.display.WifiDisplay"), null),
                    ClassParameter.from(Class.forName("[Landroid.hardware.display.WifiDisplay;"),
                            java.lang.reflect.Array.newInstance(Class.forName("android.hardware.display.WifiDisplay"), 0)),
                    ClassParameter.from(Class.forName("android.hardware.display.WifiDisplaySessionInfo"), null));
            mContext.sendBroadcast(new Intent("android.hardware.display.action.WIFI_DISPLAY_STATUS_CHANGED")
                    .putExtra("android.hardware.display.extra.WIFI_DISPLAY_STATUS", status));
        }
        advance(0);
        assertEquals("[1 true, 1 true, 1 false, 2 true, 2 false]", mEvents.toString());
    }

    @Test
    public void aRunningCaptureAppIsReportedOnce() throws Exception {
        BratetixMediaPlayer player = player("key-cap", item(media("a.mp4"), false, 9000));
        player.setCaptureDetectLister((appName, packageName) -> mEvents.add(appName + " " + packageName));
        prepare(player);
        // Nothing is reported until a capture process is seen; afterwards the engine keeps its app
        // name and package.
        assertNull(engine(player, "mCaptureReport"));
        ActivityManager.RunningAppProcessInfo capture = new ActivityManager.RunningAppProcessInfo();
        capture.processName = "com.sonymobile.screenrecording";
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(capture));
        // The process is not reported within 29 s, is reported by 30 s, and is not reported again
        // in the following minute.
        advance(29000);
        assertEquals(1, mEvents.size());
        advance(1000);
        advance(60000);
        assertEquals("[prepared, unknown com.sonymobile.screenrecording]", mEvents.toString());
        assertArrayEquals(new String[] {"unknown", "com.sonymobile.screenrecording"}, engine(player, "mCaptureReport"));
    }

    @Test
    public void theCodecPreferenceIsSavedOnReleaseAndSentWithTheNextDataSource() throws Exception {
        android.content.SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        BratetixMediaPlayer player = prepare(player("key-p", item(media("a.mp4"), false, 9000)));
        // On the first run the engine gets codec flag 1 and the video decoder is ffmpeg.
        assertEquals(1, (int) engine(player, "mCodecFlags"));
        assertEquals("ffmpeg.h264", player.getVideoCodecName());
        // A hardware preference set before releaseWhenFinishing is overwritten with software and
        // sw_prefer_user, and the native context stays nonzero.
        pref.edit().putBoolean("is_hwcodec", true).commit();
        player.releaseWhenFinishing();
        assertFalse(pref.getBoolean("is_hwcodec", true));
        assertTrue(pref.getBoolean("sw_prefer_user", false));
        assertNotEquals(0L, (long) ReflectionHelpers.getField(player, "mNativeContext"));

        // With is_hwcodec true the next player gets flag 0 and the platform decoder; a plain
        // release keeps the preference true and zeroes the native context.
        pref.edit().putBoolean("is_hwcodec", true).commit();
        player = prepare(player("key-p", item(media("a.mp4"), false, 9000)));
        assertEquals(0, (int) engine(player, "mCodecFlags"));
        assertEquals("OMX.stub.h264.decoder", player.getVideoCodecName());
        player.release();
        assertTrue(pref.getBoolean("is_hwcodec", false));
        assertEquals(0L, (long) ReflectionHelpers.getField(player, "mNativeContext"));

        player = prepare(player("key-p", item(media("a.mp4"), false, 9000)));
        // An error with extra -1103 before release turns the saved preference back to software.
        post(player, 100, 1, -1103, null);
        player.release();
        assertFalse(pref.getBoolean("is_hwcodec", true));

        // With a stored version_code of 99, the next player gets flag 0 even though the saved
        // preference is software.
        pref.edit().putInt("version_code", 99).commit();
        player = player("key-p", item(media("a.mp4"), false, 9000));
        assertEquals(0, (int) engine(player, "mCodecFlags"));
    }

    @Test
    public void releaseDropsListenersAndReceiverAndRefreshesTheContent() throws Exception {
        // The stored content is rewritten after prepare with a new company, so a later read shows
        // whether release refreshes it.
        write(new File(mStorageFolder, "key-r.json"), mediaInfo(new JSONObject().put("company", "Old"), item(media("r.mp4"), false, 9000)));
        MediaPlayerBase player = prepare(createByKey("key-r"));
        player.setOnCompletionListener(mp -> mEvents.add("completion"));
        player.setOnExternalDisplayDetectListener((type, connected) -> mEvents.add("display"));
        write(new File(mStorageFolder, "key-r.json"), mediaInfo(new JSONObject().put("company", "New"), item(media("r.mp4"), false, 9000)));

        player.release();
        // A completion event and an HDMI broadcast after release reach no listener, leaving only
        // prepared; reading the content afterwards gives the rewritten company New.
        post(player, 2, 0, 0, null);
        mContext.sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
        advance(0);
        assertEquals("[prepared]", mEvents.toString());
        BratetixContent content = new BratetixContent();
        assertTrue(player.getBratetixContent(content));
        assertEquals("New", content.getCompany());
    }
}
