/*
 * Drives the SDK end to end inside one Robolectric test. A temporary folder served by
 * StubFileServer holds the engine libraries, a media file and a JSON description that points back
 * at the server. A LibraryChecker, a MediaPlayerFactory and the player it creates are then used in
 * turn. SDK callbacks either print a line or, through say, store a state word in mState, which
 * waitFor polls while idling the main looper. The steps depend on each other: check before
 * download, storage path before BratetixStorage is built, and listeners before prepareAsync.
 */
package com.bratetix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.bratetix.sdk.media.BratetixStorage;
import com.bratetix.sdk.media.MediaPlayerBase;
import com.bratetix.sdk.media.MediaPlayerFactory;
import com.bratetix.sdk.media.VideoWindowImpl;
import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.util.LibraryChecker;
import com.bratetix.sdk.media.util.Utils;
import com.bratetix.stubs.StubFileServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the SDK, run under Robolectric with the stand-ins of stubs/: check and
 * download the engine's libraries, create a player for a URI, then prepare, play, seek, read the
 * content info, pause and release, printing each callback and value as it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    /**
     * Latest state word written by say. It is empty until the first such callback, and each new
     * word replaces the old one, so a wait only ever sees the most recent state.
     */
    private final AtomicReference<String> mState = new AtomicReference<>("");

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Folder handed to StubFileServer. The libraries, lecture.mp4 and lecture.json are written
        // into it, and later URLs are built as server.url() plus one of these file names.
        File www = Files.createTempDirectory("bratetix-www").toFile();
        StubFileServer server = new StubFileServer(www);
        // The system property bratetix.stub_library must be set when the test runs, because new
        // File(null) throws NullPointerException and the test stops here.
        StubFileServer.publishLibraries(www, new File(System.getProperty("bratetix.stub_library")));
        Files.write(new File(www, "lecture.mp4").toPath(), "stand-in media".getBytes(StandardCharsets.UTF_8));
        // The media_url of the single item is built from server.url(), so the server has to exist
        // before this JSON is written.
        Files.write(new File(www, "lecture.json").toPath(), ("{\"error\":false,\"result\":{"
                + "\"content\":{\"company\":\"Bratetix\",\"course\":\"Physics\",\"teacher\":\"Kim\",\"media_content_key\":\"lecture-1\"},"
                + "\"items\":[{\"attr\":{\"is_intro\":false},\"xhttp\":{},\"file\":{\"media_url\":\"" + server.url()
                + "/lecture.mp4\",\"duration\":10000,\"width\":1280,\"height\":720}}]}}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("bratetix.file_server", server.url());

        LibraryChecker checker = new LibraryChecker(context, new LibraryChecker.OnCheckerListener() {
            public void onDownloadChecking() { print("onDownloadChecking"); }
            public void onDownloadCheckComplete(int count, int size) { say("found", "onDownloadCheckComplete " + count + " libraries, " + size + " bytes"); }
            public void onDownloadError() { say("error", "onDownloadError"); }
            public void onDownloadStart() { print("onDownloadStart"); }
            public void onDownloadProgress(int index, int progress) {
                // Only the 100% step of each library is printed; lower progress values are
                // dropped.
                if (progress == 100) {
                    print("onDownloadProgress library " + index + " 100%");
                }
            }
            public void onDownloadComplete() { say("complete", "onDownloadComplete"); }
            public void onUnSupportDevice() { say("error", "onUnSupportDevice"); }
        });
        checker.check(true);
        // Any stored state ends this wait, found, error or complete alike, since it only checks
        // that the state is no longer empty; download is then called either way.
        waitFor(() -> !mState.get().isEmpty());
        checker.download();
        // An error leaves the state at error, so this wait only ends when waitFor runs out its
        // rounds.
        waitFor(() -> mState.get().equals("complete"));

        // Must come before new BratetixStorage below, whose constructor reads the path back
        // through Utils.getStoragePath.
        Utils.setStoragePath(context, Files.createTempDirectory("bratetix-storage").toString());
        AtomicReference<MediaPlayerBase> created = new AtomicReference<>();
        MediaPlayerFactory factory = new MediaPlayerFactory(0, new MediaPlayerFactory.OnCreateListener() {
            public void onCreate(MediaPlayerBase player) { print("onCreate " + player.getPlayerName()); created.set(player); }
            public void onError(int error) { say("error", "onError " + error); }
        });
        factory.createMediaPlayer(context, new VideoWindowImpl(), MediaPlayerBase.RENDER_MODE.RENDER_2_MULTIPLE, true,
                new BratetixStorage(context), Uri.parse(server.url() + "/lecture.json"));
        // Ends on either a created player or a factory error; after an error, created and
        // therefore player stay null.
        waitFor(() -> created.get() != null || mState.get().equals("error"));
        MediaPlayerBase player = created.get();

        // The prepared state is only set by this listener, so it has to be installed before
        // prepareAsync or the wait below cannot end early.
        player.setOnPreparedListener(mp -> say("prepared", "onPrepared codec " + mp.getVideoCodecName() + ", duration " + mp.getDuration() + " ms"));
        player.setOnVideoSizeChangedListener((mp, width, height) -> print("onVideoSizeChanged " + width + "x" + height));
        player.setOnBufferingUpdateListener((mp, percent) -> print("onBufferingUpdate " + percent + "%"));
        player.setOnSeekCompleteListener(mp -> say("seeked", "onSeekComplete at " + mp.getCurrentPosition() + " ms"));
        player.setOnErrorListener((mp, what, extra) -> {
            say("error", "onError " + what + " " + extra);
            return true;
        });
        player.setOnCompletionListener(mp -> print("onCompletion"));
        player.setBratetixPlayerLMSListener((key, position) -> print("onLMS " + key + " " + position + " ms"));
        player.prepareAsync();
        waitFor(() -> mState.get().equals("prepared"));

        player.start();
        // Advances the main looper clock by two seconds and runs whatever falls due, so playback
        // time passes without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        print("playing " + player.isPlaying() + ", position " + player.getCurrentPosition() + " ms");
        player.seekTo(5000);
        // The state was prepared before the seek, so this wait cannot end early on an old value;
        // only onSeekComplete writes seeked.
        waitFor(() -> mState.get().equals("seeked"));
        // A fresh object starts with null strings and uriIndex -1; the boolean that
        // getBratetixContent returns is not checked before printing.
        BratetixContent content = new BratetixContent();
        player.getBratetixContent(content);
        print("content " + content.getCompany() + " / " + content.getCourse() + " / " + content.getTeachar() + ", key " + content.getMediaContentKey());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        player.pause();
        print("paused at " + player.getCurrentPosition() + " ms");
        player.release();
        shadowOf(Looper.getMainLooper()).idle();
        print("released");
        server.stop();
    }

    private static void print(String line) {
        System.out.println("[PlayerExample] " + line);
    }

    /**
     * Prints before storing the state, so when a waitFor loop sees the new state the matching line
     * is already in the output.
     */
    private void say(String state, String line) {
        print(line);
        mState.set(state);
    }

    /**
     * Each round idles the main looper so posted tasks run, then sleeps 5 ms so other threads can
     * progress. After 2000 rounds, about 10 s of sleep, it returns whether or not the condition
     * holds, and the caller carries on.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
