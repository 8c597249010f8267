/*
 * Robolectric tests of the factory that builds a player either from a media-info URI or from a
 * content key in storage, reporting failure as an error code with no player created. They check
 * the player type and data source built from a media-info reply, the error codes for bad replies,
 * lookup by key in the storage folder, cancelling a pending network or storage load, and that
 * below API 14 the factory builds a native player over the platform MediaPlayer.
 */
package com.bratetix.sdk.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.bratetix.sdk.media.content.BratetixContent;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class MediaPlayerFactoryTest extends PlayerTestBase {

    @Test
    public void createsAPlayerFromTheMediaInfoOfAUri() throws Exception {
        String info = mediaInfo(new JSONObject().put("media_content_key", "k1"), item(media("a.mp4"), false, 3000));
        BratetixMediaPlayer player = createPlayer(info);
        assertNull(mError);
        assertEquals(2, player.getPlayerType());
        assertEquals("media_info_d://" + info, engine(player, "mDataSource"));
    }

    @Test
    public void reportsTheErrorsOfTheMediaInfo() throws Exception {
        // Codes pair with the replies in order: -77 is taken from the reply's error_code, an error
        // without a code gives -8900, the bare -5 gives -8005, and both the non-JSON text and the
        // hand-built item give -8900.
        int[] expected = {-77, -8900, -8005, -8900, -8900};
        String[] replies = {
                "{\"error\":true,\"result\":{\"error_code\":-77}}",
                "{\"error\":true,\"result\":{}}",
                "-5",
                "<html>not json</html>",
                mediaInfo(new JSONObject(), new JSONObject().put("attr", new JSONObject().put("is_intro", false))
                        .put("file", new JSONObject().put("media_url", media("a.mp4"))))};
        for (int i = 0; i < replies.length; i++) {
            createByUri(replies[i], true);
            // The reply is used as the assertion message, so a failure names the case that broke.
            assertEquals(replies[i], Integer.valueOf(expected[i]), mError);
            assertNull(mCreated);
        }
    }

    @Test
    public void createsAPlayerOnDownloadedContentByKey() throws Exception {
        write(new File(mStorageFolder, "a-key.json"), mediaInfo(new JSONObject(), item(media("a.mp4"), false, 3000)));
        write(new File(mStorageFolder, "b-key.json"), mediaInfo(new JSONObject(), item(media("b.mp4"), false, 3000)));
        // Lookup by key is case-sensitive: B-KEY matches no file and leaves the data-source index
        // at -1, while b-key gives index 1.
        assertEquals(-1, (int) engine(createByKey("B-KEY"), "mDataSourceIndex"));
        MediaPlayerBase player = prepare(createByKey("b-key"));
        assertEquals(1, (int) engine(player, "mDataSourceIndex"));
        assertEquals(3000, player.getDuration());
    }

    @Test
    public void cancelStopsTheStorageLoad() throws Exception {
        // A server that accepts the request but never answers keeps the URI load pending until
        // cancel, which reports -8002 and creates no player.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            MediaPlayerFactory factory = factory();
            factory.createMediaPlayer(mContext, new VideoWindowImpl(), MediaPlayerBase.RENDER_MODE.RENDER_2_MULTIPLE, true, mStorage,
                    Uri.parse("http://127.0.0.1:" + silent.getLocalPort() + "/info.json"));
            try (Socket request = silent.accept()) {
                factory.cancel();
                idleUntil(() -> mError != null);
            }
        }
        assertEquals(-8002, (int) mError);
        assertNull(mCreated);

        CountDownLatch loading = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // A storage whose load blocks until cancelLoad is called, showing that cancel reaches the
        // storage while its load is still running.
        BratetixStorage slow = new BratetixStorage(mContext) {
            @Override
            public void getBratetixContent(BratetixContent content, String key) {
                loading.countDown();
                try {
                    cancelled.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void cancelLoad() {
                cancelled.countDown();
            }
        };
        MediaPlayerFactory factory = factory();
        factory.createMediaPlayer(mContext, new VideoWindowImpl(), MediaPlayerBase.RENDER_MODE.RENDER_2_MULTIPLE, true, slow, "a-key");
        assertTrue(loading.await(5, TimeUnit.SECONDS));
        factory.cancel();
        // cancel has already called cancelLoad when it returns; once the blocked load returns, the
        // factory still goes on and creates a player.
        assertEquals(0, cancelled.getCount());
        idleUntil(() -> mCreated != null);
    }

    @Test
    public void belowApi14TheFactoryBuildsTheNativePlayer() throws Exception {
        String info = mediaInfo(new JSONObject(), item(media("a.mp4"), false, 3000));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8081/" + Uri.encode("media_info_d://" + info)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        String unreadable = mediaInfo(new JSONObject(), item(media("b.mp4"), false, 3000));
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8081/" + Uri.encode("media_info_d://" + unreadable)),
                new IOException("unreadable"));
        // By key, the URL path is the key itself, and this key's source fails to open.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8081/gone-key"), new IOException("gone"));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to 13 and restored in finally so other tests see the real level even
        // if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
        MediaPlayerBase player;
        try {
            createByUri(info, true);
            player = mCreated;

            // a data source that can't be set is an error, by URI and by key
            createByUri(unreadable, true);
            assertEquals(-8900, (int) mError);
            mError = null;
            factory().createMediaPlayer(mContext, new VideoWindowImpl(), MediaPlayerBase.RENDER_MODE.RENDER_2_MULTIPLE, true, mStorage, "gone-key");
            idleUntil(() -> mCreated != null || mError != null);
            assertEquals(-8900, (int) mError);
            assertNull(mCreated);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The factory built a NativeMediaPlayer, which prepares, plays and reports the 3000 ms
        // duration given to the shadow.
        assertTrue(player instanceof NativeMediaPlayer);
        prepare(player).start();
        assertTrue(player.isPlaying());
        assertEquals(3000, player.getDuration());
    }
}
