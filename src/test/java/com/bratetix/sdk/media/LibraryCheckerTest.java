/*
 * Robolectric tests of the native-library checker against a local file server: before each test
 * the app's library directory is emptied, the stub library is published through the server and the
 * server URL is put in a system property, then check and download are called and the listener's
 * final callback is awaited. They cover counting missing libraries and their total size,
 * downloading them with their md5 files, spotting a changed file, reporting a missing server file,
 * a missing version file or a stopped server, an unsupported ABI, and keeping the size check off
 * the main thread without changing its StrictMode policy.
 */
package com.bratetix.sdk.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.StrictMode;

import com.bratetix.sdk.media.util.CpuInfo;
import com.bratetix.sdk.media.util.LibraryChecker;
import com.bratetix.stubs.StubFileServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

public class LibraryCheckerTest extends PlayerTestBase {

    /**
     * A copy-on-write list lets idleUntil's condition read the record while listener callbacks
     * append to it.
     */
    private final List<String> mCalls = new CopyOnWriteArrayList<>();
    private File mLibs;
    /**
     * Byte length of the stub library; the expected totals are multiples of it, one per missing
     * library.
     */
    private long mSize;

    @Before
    public void publishLibraries() throws Exception {
        mLibs = new File(LibraryChecker.getLibraryPath(mContext));
        // Files left by an earlier test would lower the count of missing libraries, so the
        // directory is emptied first.
        for (File file : mLibs.listFiles()) {
            file.delete();
        }
        File library = new File(System.getProperty("bratetix.stub_library"));
        mSize = library.length();
        StubFileServer.publishLibraries(mWww, library);
        // The checker finds its server through this property, which the last test points at its
        // own socket instead.
        System.setProperty("bratetix.file_server", mServer.url());
    }

    @After
    public void forgetTheCpu() {
        // CpuInfo caches one instance; clearing it after each test keeps a changed ABI list or
        // feature string from carrying over.
        ReflectionHelpers.setStaticField(CpuInfo.class, "mInstance", null);
    }

    private LibraryChecker checker() {
        return new LibraryChecker(mContext, new LibraryChecker.OnCheckerListener() {
            public void onDownloadChecking() { mCalls.add("checking"); }
            public void onDownloadCheckComplete(int count, int size) { mCalls.add("found " + count + " " + size); }
            public void onDownloadError() { mCalls.add("error"); }
            public void onDownloadStart() { mCalls.add("start"); }
            // Only finished libraries (progress 100) are recorded, so partial progress never shows
            // up in the call list.
            public void onDownloadProgress(int index, int progress) {
                if (progress == 100) {
                    mCalls.add("library " + index);
                }
            }
            public void onDownloadComplete() { mCalls.add("complete"); }
            public void onUnSupportDevice() { mCalls.add("unsupported"); }
        });
    }

    /**
     * Waits for a callback other than checking, start or a finished library, returns that final
     * outcome and clears the record for the next step; since it needs more than one entry, a lone
     * first callback is never taken as the result.
     */
    private String last() {
        idleUntil(() -> mCalls.size() > 1 && !mCalls.get(mCalls.size() - 1).matches("checking|start|library.*"));
        String last = mCalls.get(mCalls.size() - 1);
        mCalls.clear();
        return last;
    }

    @Test
    public void checkFindsTheMissingLibrariesAndTheirSizes() {
        checker().check(true);
        // On an empty directory all five libraries are missing, and their summed size is five stub
        // sizes.
        assertEquals("found 5 " + 5 * mSize, last());
    }

    @Test
    public void downloadSavesTheLibrariesThatThePlayerThenLoads() throws Exception {
        LibraryChecker checker = checker();
        checker.check(false);
        last();
        checker.download();
        assertEquals("complete", last());
        // Each download leaves an md5 file named after the library, the arm architecture and its
        // version; the server library's md5 name has a trailing d after the version.
        assertTrue(new File(mLibs, "libBratetixMediaServer_arm_" + LibraryChecker.SERVER_VERSION + "d.md5").exists());
        assertTrue(new File(mLibs, "libStorageMgr_arm_" + LibraryChecker.STORAGE_VERSION + ".md5").exists());
        for (String name : new String[] {"libBratetixMediaServer", "libBratetixPlayer", "libBratetixPlayer_CacheManager", "libStorageMgr", "libffmpeg"}) {
            assertEquals(mSize, new File(mLibs, name + ".so").length());
        }

        // A fresh checker over the downloaded files finds nothing missing and reports complete
        // straight away.
        LibraryChecker downloaded = checker();
        downloaded.check(false);
        assertEquals("complete", last());
        // Appending one byte makes libStorageMgr.so differ from what was downloaded, so the next
        // check counts exactly that library, at one stub size, as missing again.
        try (FileOutputStream out = new FileOutputStream(new File(mLibs, "libStorageMgr.so"), true)) {
            out.write(0);
        }
        downloaded.check(false);
        assertEquals("found 1 " + mSize, last());

        // With the downloaded libraries in place, the engine loads ffmpeg from the library
        // directory.
        createByUri(mediaInfo(new JSONObject(), item(media("a.mp4"), false, 1000)), true);
        assertEquals(mLibs.getAbsolutePath() + "/libffmpeg.so", engine(mCreated, "mFfmpegPath"));
    }

    @Test
    public void failuresAreReported() throws Exception {
        // Removing the storage library from the server makes download fail, which the checker
        // reports as an unsupported device rather than an error.
        new File(mWww, "storage/" + LibraryChecker.STORAGE_VERSION + "/libStorageMgr_arm_" + LibraryChecker.STORAGE_VERSION + ".so").delete();
        LibraryChecker checker = checker();
        checker.check(true);
        last();
        checker.download();
        assertEquals("unsupported", last());

        // Without the SDK version file on the server, and again with the server stopped, check
        // reports error.
        new File(mWww, "bratetix_sdk_" + LibraryChecker.AAR_VERSION + ".version").delete();
        checker().check(true);
        assertEquals("error", last());
        mServer.stop();
        checker().check(true);
        assertEquals("error", last());
        // Downloading with the server down still announces start, then reports unsupported without
        // finishing any library.
        checker.download();
        idleUntil(() -> mCalls.contains("unsupported"));
        assertEquals("[start, unsupported]", mCalls.toString());
        mCalls.clear();

        // A device whose only ABI is x86_64 is unsupported; the CPU cache is cleared so the new
        // ABI list is read.
        ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
        ReflectionHelpers.setStaticField(CpuInfo.class, "mInstance", null);
        checker().check(true);
        assertEquals("unsupported", last());
    }

    @Test
    public void theSizeCheckLeavesTheMainThreadAndItsPolicyAlone() throws Exception {
        // A policy that flags disk reads is installed on the main thread, to show that creating
        // the checker leaves it exactly as set.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().penaltyLog().build();
        StrictMode.setThreadPolicy(policy);
        CountDownLatch checked = new CountDownLatch(1);
        // A one-connection server reads the request and holds back its reply until the test counts
        // down, so the check stays pending while the main looper is idled.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("bratetix.file_server", "http://127.0.0.1:" + slow.getLocalPort());
            new Thread(() -> {
                try (Socket request = slow.accept()) {
                    request.getInputStream().read(new byte[4096]);
                    checked.await(5, TimeUnit.SECONDS);
                    // A bare 404 reply, which the checker turns into an error.
                    request.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }).start();
            LibraryChecker checker = checker();
            assertEquals(policy.toString(), StrictMode.getThreadPolicy().toString());
            checker.check(true);
            // Idling the main looper while the request is still blocked yields only the checking
            // callback, so the network wait does not run on the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[checking]", mCalls.toString());
            checked.countDown();
            assertEquals("error", last());
        } finally {
            // Puts back the permissive policy so the strict one cannot affect later tests.
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        }
    }
}
