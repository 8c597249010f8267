/*
 * Port 0 lets the system pick a free port, which url reports; serve maps each request path onto
 * the root folder.
 */
package com.bratetix.stubs;

import com.bratetix.sdk.media.util.LibraryChecker;
import com.bratetix.sdk.media.util.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's servers (media info, media and the engine's library file server): a
 * small HTTP server on loopback that serves the files of one folder by their path.
 */
public class StubFileServer {

    private final HttpServer mServer;
    private final File mRoot;

    public StubFileServer(File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    /** The address of the folder's root, with no trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Publishes the engine's libraries as the library file server lays them out: the version file
     * bratetix_sdk_AAR_VERSION.version and kind/version/name.md5 and .so, for every CPU type and
     * Android level, release and debug builds. Every library is the given file; the sizes and
     * digests are computed from it.
     */
    public static void publishLibraries(File root, File library) throws IOException, JSONException {
        byte[] so = Files.readAllBytes(library.toPath());
        String md5 = Utils.getFileMD5(library);
        JSONObject version = new JSONObject();
        String[] cpus = {"x86", "arm64", "arm"};
        String[] oses = {"ics", "jb", "kk", "l"};
        for (String build : new String[] {"r", "d"}) {
            addLibraries(root, version, "server", "libBratetixMediaServer_", LibraryChecker.SERVER_VERSION, build, cpus, null, so, md5);
            addLibraries(root, version, "cache", "libBratetixPlayer_CacheManager_", LibraryChecker.CACHE_VERSION, build, cpus, null, so, md5);
            addLibraries(root, version, "player", "libBratetixPlayer_", LibraryChecker.PLAYER_VERSION, build, cpus, oses, so, md5);
        }
        addLibraries(root, version, "storage", "libStorageMgr_", LibraryChecker.STORAGE_VERSION, "", cpus, null, so, md5);
        addLibraries(root, version, "ffmpeg", "libffmpeg_", LibraryChecker.FFMPEG_VERSION, "",
                new String[] {"x86", "arm64", "neon", "v6_vfp", "v6"}, null, so, md5);
        Files.write(new File(root, "bratetix_sdk_" + LibraryChecker.AAR_VERSION + ".version").toPath(),
                version.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    private static void addLibraries(File root, JSONObject version, String kind, String prefix, String number, String build,
            String[] cpus, String[] oses, byte[] so, String md5) throws IOException, JSONException {
        File folder = new File(root, kind + "/" + number);
        folder.mkdirs();
        JSONArray cpuList = new JSONArray();
        for (String cpu : cpus) {
            JSONObject entry = new JSONObject().put("type", cpu);
            JSONArray infos = new JSONArray();
            for (String os : oses == null ? new String[] {null} : oses) {
                // For example prefix libBratetixPlayer_, cpu arm, os kk, number 1 and build d give
                // libBratetixPlayer_arm_kk_1d; without oses the os part is dropped.
                String name = prefix + cpu + "_" + (os == null ? "" : os + "_") + number + build;
                Files.write(new File(folder, name + ".so").toPath(), so);
                Files.write(new File(folder, name + ".md5").toPath(), md5.getBytes(StandardCharsets.UTF_8));
                infos.put(new JSONObject().put("os", os).put("size", so.length));
            }
            cpuList.put(oses == null ? entry.put("size", so.length) : entry.put("info", infos));
        }
        if (!version.has(kind)) {
            version.put(kind, new JSONArray());
        }
        version.getJSONArray(kind).put(new JSONObject().put("version", number + build).put("cpu", cpuList));
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(mRoot, exchange.getRequestURI().getPath());
        // Paths that resolve outside the root get 404.
        boolean found = file.isFile() && file.getCanonicalPath().startsWith(mRoot.getCanonicalPath());
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
