/*
 * Each call lists the folder again, so files added or removed between calls change the content
 * list and every later uriIndex.
 */
package com.bratetix.stubs;

import com.bratetix.sdk.media.content.BratetixContent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the native storage manager (libStorageMgr) behind BratetixStorage. Media info is
 * fetched over HTTP; downloaded content is what the storage folder holds: one media-info JSON file
 * a content key, named "key.json", listed in name order, whose position is the content's uriIndex.
 */
@Implements(className = "com.bratetix.sdk.media.BratetixStorage", isInAndroidSdk = false)
public class ShadowBratetixStorage {

    private static final Map<Long, ShadowBratetixStorage> sInstances = new HashMap<>();
    private static long sNextContext = 1;

    @RealObject
    private Object mRealStorage;
    private File mFolder;
    private volatile CompletableFuture<String> mLoad;

    /** The storage that the engine was handed as a native context. */
    static synchronized ShadowBratetixStorage fromNativeContext(long context) {
        return sInstances.get(context);
    }

    @Implementation
    protected void native_setup(String storagePath) {
        mFolder = new File(storagePath);
        synchronized (ShadowBratetixStorage.class) {
            // The context is a counter starting at 1 that keys sInstances, so fromNativeContext
            // can find this shadow from the value the engine is handed.
            long context = sNextContext++;
            sInstances.put(context, this);
            ReflectionHelpers.setField(mRealStorage, "mNativeContext", context);
        }
    }

    /** Waits for the fetch on a thread of its own, so that cancelLoad can end the wait. */
    @Implementation
    protected String native_getMediaInfoJson(String uri) {
        CompletableFuture<String> load = CompletableFuture.supplyAsync(() -> fetch(uri), task -> new Thread(task).start());
        mLoad = load;
        try {
            // A non-200 reply arrives as "-3" through a normal result, an IOException surfaces as
            // ExecutionException and gives "-1", and cancelLoad gives "-2"; cancel(true) only ends
            // this wait and does not interrupt the fetch thread.
            return load.get();
        } catch (CancellationException e) {
            return "-2";
        } catch (ExecutionException | InterruptedException e) {
            return "-1";
        }
    }

    private static String fetch(String uri) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "-3";
            }
            return new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void native_cancelLoad() {
        CompletableFuture<String> load = mLoad;
        if (load != null) {
            load.cancel(true);
        }
    }

    @Implementation
    protected void native_getBratetixContent(BratetixContent content, String key) {
        List<String> keys = downloadedKeys();
        int index = keys.indexOf(key);
        if (index >= 0) {
            fill(content, index, key);
        }
    }

    @Implementation
    protected void native_getDownloadContentList(List<BratetixContent> list) {
        List<String> keys = downloadedKeys();
        for (int i = 0; i < keys.size(); i++) {
            BratetixContent content = new BratetixContent();
            fill(content, i, keys.get(i));
            list.add(content);
        }
    }

    /** The media info of the downloaded content at that index, or null. */
    String downloadedMediaInfo(int index) {
        List<String> keys = downloadedKeys();
        if (index < 0 || index >= keys.size()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(new File(mFolder, keys.get(index) + ".json").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    String downloadedKey(int index) {
        List<String> keys = downloadedKeys();
        return index < 0 || index >= keys.size() ? "" : keys.get(index);
    }

    private List<String> downloadedKeys() {
        List<String> keys = new ArrayList<>();
        String[] names = mFolder.list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                // With files a.json, b.txt and c.json the keys are a and c, with uriIndex 0 and 1.
                if (name.endsWith(".json")) {
                    keys.add(name.substring(0, name.length() - 5));
                }
            }
        }
        return keys;
    }

    private void fill(BratetixContent content, int index, String key) {
        try {
            JSONObject info = new JSONObject(downloadedMediaInfo(index));
            JSONArray items = info.getJSONObject("result").getJSONArray("items");
            // Only the last entry of result.items is read as the item playing; a missing file or
            // bad JSON leaves just the key and index set below.
            readContent(content, info, items.getJSONObject(items.length() - 1));
        } catch (JSONException | NullPointerException e) {
            // an unreadable file gives the key alone
        }
        content.setMediaContentKey(key);
        content.setUriIndex(index);
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Fills the content from the media info's "result.content" object and the item playing; what
     * they do not carry is left empty or zero.
     */
    static void readContent(BratetixContent content, JSONObject mediaInfo, JSONObject item) {
        JSONObject c = mediaInfo.optJSONObject("result") == null ? null : mediaInfo.optJSONObject("result").optJSONObject("content");
        if (c == null) {
            c = new JSONObject();
        }
        JSONObject file = item.optJSONObject("file");
        JSONObject attr = item.optJSONObject("attr");
        content.setCompany(c.optString("company"));
        content.setCourse(c.optString("course"));
        content.setSubCourse(c.optString("sub_course"));
        content.setTeacher(c.optString("teacher"));
        content.setThumbnailPath(c.optString("thumbnail_path"));
        content.setScreenShotPath(c.optString("screenshot_path"));
        content.setMediaContentKeyMD5(c.optString("media_content_key_md5"));
        content.setMediaContentKey(c.optString("media_content_key"));
        content.setSynopsis(c.optString("synopsis"));
        content.setPlaytime(c.optInt("playtime"));
        content.setDuration(file == null ? 0 : file.optInt("duration"));
        content.setDownloadPercent(c.optInt("download_percent"));
        content.setVmCheck(c.optBoolean("vm_check"));
        content.setMediaUrl(file == null ? "" : file.optString("media_url"));
        content.setPlaySectionStart(c.optInt("play_section_start"));
        content.setPlaySectionEnd(c.optInt("play_section_end"));
        content.setDisablePlayRate(c.optBoolean("disable_play_rate"));
        content.setSeekableEnd(c.optInt("seekable_end"));
        content.setForceNScreen(c.optBoolean("force_nscreen"));
        content.setMute(c.optBoolean("mute"));
        content.setDisableTvOut(c.optBoolean("disable_tv_out"));
        content.setIntro(attr != null && attr.optBoolean("is_intro"));
        content.setSeekable(c.optBoolean("seekable"));
        content.setSkipSec(c.optInt("skip_sec"));
        content.setLive(c.optBoolean("live"));
        content.setHasWaterMark(c.optBoolean("has_watermark"));
        content.setSkinString(c.optString("skin"));
        JSONArray subtitles = c.optJSONArray("subtitles");
        for (int i = 0; subtitles != null && i < subtitles.length(); i++) {
            JSONObject s = subtitles.optJSONObject(i);
            content.addSubtitleInfo(s.optString("name"), s.optString("url"), s.optString("language_code"));
        }
    }
}
