package com.bratetix.sdk.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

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
            assertEquals(replies[i], Integer.valueOf(expected[i]), mError);
            assertNull(mCreated);
        }
    }

    @Test
    public void createsAPlayerOnDownloadedContentByKey() throws Exception {
        write(new File(mStorageFolder, "a-key.json"), mediaInfo(new JSONObject(), item(media("a.mp4"), false, 3000)));
        write(new File(mStorageFolder, "b-key.json"), mediaInfo(new JSONObject(), item(media("b.mp4"), false, 3000)));
        assertEquals(-1, (int) engine(createByKey("B-KEY"), "mDataSourceIndex"));
        MediaPlayerBase player = prepare(createByKey("b-key"));
        assertEquals(1, (int) engine(player, "mDataSourceIndex"));
        assertEquals(3000, player.getDuration());
    }

    @Test
    public void cancelStopsTheStorageLoad() throws Exception {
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
    }

    @Test
    public void belowApi14TheFactoryBuildsTheNativePlayer() throws Exception {
        String info = mediaInfo(new JSONObject(), item(media("a.mp4"), false, 3000));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8081/" + Uri.encode("media_info_d://" + info)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
        try {
            createByUri(info, true);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(mCreated instanceof NativeMediaPlayer);
        prepare(mCreated).start();
        assertTrue(mCreated.isPlaying());
        assertEquals(3000, mCreated.getDuration());
    }
}
