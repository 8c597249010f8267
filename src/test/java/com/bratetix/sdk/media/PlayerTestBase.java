/*
 * For every test that extends it, builds the app's surroundings in fresh temporary folders: a
 * "www" folder served by a StubFileServer, a storage folder registered with Utils, and copies of
 * the stub library in the folder LibraryChecker reports. Helpers build media-info JSON and ask a
 * MediaPlayerFactory for a player. The factory's callbacks store the player or the error code in
 * mCreated and mError, which the create helpers clear and then poll through idleUntil. The server
 * is stopped after each test.
 */
package com.bratetix.sdk.media;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.bratetix.sdk.media.util.LibraryChecker;
import com.bratetix.sdk.media.util.Utils;
import com.bratetix.stubs.ShadowBratetixMediaPlayer;
import com.bratetix.stubs.StubFileServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** The app's side around the player: a file server, a storage, libraries in place, a factory. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {

    /**
     * JUnit deletes this folder after each test, so every test starts with empty www and storage
     * folders.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    protected final Context mContext = RuntimeEnvironment.getApplication();
    protected File mWww;
    protected File mStorageFolder;
    protected StubFileServer mServer;
    protected BratetixStorage mStorage;
    protected MediaPlayerBase mCreated;
    /**
     * Null means the factory has not reported an error yet; onError in factory() sets it.
     */
    protected Integer mError;
    /**
     * Event names in the order they arrive; prepare adds "prepared" when the player reports it.
     */
    protected final List<String> mEvents = new ArrayList<>();

    @Before
    public void setUpHost() throws IOException {
        mWww = mTemp.newFolder("www");
        mServer = new StubFileServer(mWww);
        mStorageFolder = mTemp.newFolder("storage");
        // Points the storage path at the temporary folder before BratetixStorage is built on the
        // next line.
        Utils.setStoragePath(mContext, mStorageFolder.getPath());
        mStorage = new BratetixStorage(mContext);
        // The same stub file is copied under both library names.
        copyStubLibrary(new File(LibraryChecker.getLibraryPath(mContext)), "libffmpeg.so", "libBratetixPlayer.so");
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    protected static void copyStubLibrary(File dir, String... names) throws IOException {
        for (String name : names) {
            // If the bratetix.stub_library property is unset, new File(null) throws
            // NullPointerException; REPLACE_EXISTING lets a second copy overwrite the first.
            Files.copy(new File(System.getProperty("bratetix.stub_library")).toPath(), new File(dir, name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    protected static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves a media file and returns its URL. */
    protected String media(String name) throws IOException {
        // The body is only a marker text, e.g. media("a.mp4") writes "media a.mp4" and returns the
        // server URL plus "/a.mp4".
        write(new File(mWww, name), "media " + name);
        return mServer.url() + "/" + name;
    }

    /**
     * Width and height are fixed at 640x360; only non-intro items get an "xhttp" object whose "wm"
     * is JSON null.
     */
    protected static JSONObject item(String url, boolean intro, int duration) throws JSONException {
        JSONObject item = new JSONObject()
                .put("attr", new JSONObject().put("is_intro", intro))
                .put("file", new JSONObject().put("media_url", url).put("duration", duration).put("width", 640).put("height", 360));
        return intro ? item : item.put("xhttp", new JSONObject().put("wm", JSONObject.NULL));
    }

    /**
     * Gives {"error":false,"result":{"content":…,"items":[…]}} with the items in argument order.
     */
    protected static String mediaInfo(JSONObject content, JSONObject... items) throws JSONException {
        return new JSONObject().put("error", false).put("result",
                new JSONObject().put("content", content).put("items", new JSONArray(items))).toString();
    }

    /**
     * Each call makes a new factory on port 8081 whose listener writes into the shared mCreated
     * and mError fields.
     */
    protected MediaPlayerFactory factory() {
        return new MediaPlayerFactory(8081, new MediaPlayerFactory.OnCreateListener() {
            @Override
            public void onCreate(MediaPlayerBase player) {
                mCreated = player;
            }

            @Override
            public void onError(int error) {
                mError = error;
            }
        });
    }

    /** Serves the reply as the media info and asks the factory for a player on it. */
    protected void createByUri(String reply, boolean autoUpdate) throws IOException {
        write(new File(mWww, "info.json"), reply);
        // Cleared so that the wait below sees only the outcome of this request.
        mCreated = null;
        mError = null;
        factory().createMediaPlayer(mContext, new VideoWindowImpl(), MediaPlayerBase.RENDER_MODE.RENDER_2_MULTIPLE, autoUpdate,
                mStorage, Uri.parse(mServer.url() + "/info.json"));
        // Stops on either callback, so a failed creation returns with mError set instead of timing
        // out.
        idleUntil(() -> mCreated != null || mError != null);
    }

    /** Asks the factory for a player on the downloaded content with that key. */
    protected MediaPlayerBase createByKey(String key) {
        mCreated = null;
        // This wait checks only mCreated, so an error reported by the factory ends in a timeout
        // failure.
        factory().createMediaPlayer(mContext, new VideoWindowImpl(), MediaPlayerBase.RENDER_MODE.RENDER_2_MULTIPLE, true, mStorage, key);
        idleUntil(() -> mCreated != null);
        return mCreated;
    }

    protected BratetixMediaPlayer createPlayer(String mediaInfo) throws IOException {
        createByUri(mediaInfo, true);
        // When the factory reported an error, mCreated is null and the cast returns null.
        return (BratetixMediaPlayer) mCreated;
    }

    protected <T extends MediaPlayerBase> T prepare(T player) {
        boolean[] prepared = {false};
        // The one-element array lets the lambda set a flag; ArrayList.add returns true, so
        // recording the event also sets the flag.
        player.setOnPreparedListener(mp -> prepared[0] = mEvents.add("prepared"));
        player.prepareAsync();
        idleUntil(() -> prepared[0]);
        return player;
    }

    protected static void advance(long ms) {
        // Runs the main looper's tasks that fall due within ms, moving Robolectric's clock forward
        // by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static void idleUntil(BooleanSupplier condition) {
        // Each round runs tasks queued on the main looper, so callbacks that other threads post
        // there get delivered; 2000 rounds with 5 ms sleeps allow at least about ten seconds.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    @SuppressWarnings("unchecked")
    protected static <T> T engine(MediaPlayerBase player, String field) {
        // Reads a field of the player's shadow by name, e.g. engine(player, "mRate").
        return (T) ReflectionHelpers.getField(Shadow.extract(player), field);
    }

    /** An event from the engine, as the engine would post it. */
    protected static void post(MediaPlayerBase player, int what, int arg1, int arg2, Object obj) {
        ShadowBratetixMediaPlayer engine = Shadow.extract(player);
        engine.post(what, arg1, arg2, obj);
        // Idling afterwards lets the Java side handle the posted event before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
