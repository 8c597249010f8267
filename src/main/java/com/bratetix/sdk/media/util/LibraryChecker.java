/*
 * Makes sure a fixed set of native libraries for this device's CPU and Android level sits in the
 * app's private "libs" directory with matching checksums, and fetches the missing ones from a file
 * server. check() posts ValidateChecker to mHandler, which builds one versioned name per library
 * through checkVersion and keeps in mDownloadLibraries each one that checkFile rejects. When any
 * are missing, SizeChecker reads a JSON version file on a separate thread, fills in each entry's
 * size, then reports the count and total. download() then runs a DownloadTask that saves each
 * listed library's .md5 and .so files, and each stage reports through OnCheckerListener. Call
 * check() and wait for its result before download(), since download() only sees what the last
 * check put in the list.
 */
package com.bratetix.sdk.media.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class LibraryChecker {
    private static final String TAG = LibraryChecker.class.getSimpleName();

    // The system property bratetix.file_server points the checker at another file server.
    private final String mFileServer = System.getProperty("bratetix.file_server", "https://files.example/public/sdk_android");
    /**
     * Absolute path of the app-private "libs" directory; every .md5 and .so file is read from and
     * written to this directory.
     */
    private final String mStoredLibPath;
    private final int CHECK_LIBRARY = 100;

    /**
     * Bound to the Looper of the thread that builds the checker, so construction needs such a
     * thread; ValidateChecker runs on it and SizeChecker posts its results back to it.
     */
    private Handler mHandler = new Handler();
    private ValidateChecker mValidateChecker = new ValidateChecker();
    private SizeChecker mSizeChecker = new SizeChecker();
    /**
     * May be null; each report is skipped when it is.
     */
    private OnCheckerListener mListener;

    private DownloadTask mDownloadTask;

    /**
     * Libraries that failed checkFile in the last check, added in the order server, player, cache
     * manager, storage, ffmpeg; the check, size and download steps all use this list from
     * different threads, and Vector synchronizes each single call.
     */
    private Vector<LibraryInfo> mDownloadLibraries;

    /**
     * Base versions; check() copies them into the fields below and appends a build letter to the
     * first three only.
     */
    public static final String SERVER_VERSION = "1.4.14";
    public static final String PLAYER_VERSION = "1.8.17";
    public static final String CACHE_VERSION = "1.8.13";
    public static final String STORAGE_VERSION = "1.7.23";
    public static final String FFMPEG_VERSION = "1.2";

    /**
     * Versions for the current check, set by check(); storage and ffmpeg never get the build
     * letter, which is why DownloadTask trims one character from only the server, player and cache
     * names.
     */
    private String mServerVersion;
    private String mPlayVersion;
    private String mCacheVersion;
    private String mStorageVersion;
    private String mFFMpegVersion;

    /**
     * Part of the version file's name that SizeChecker fetches.
     */
    public static final String AAR_VERSION = "2017.09.04_r1";

    /**
     * Which thread a callback arrives on depends on the step sending it: checking results come on
     * mHandler's thread, onDownloadStart on the download's worker thread, and download progress
     * and its final result through AsyncTask on the UI thread.
     */
    public interface OnCheckerListener {
        void onDownloadChecking();
        void onDownloadCheckComplete(int count, int size);
        void onDownloadError();
        void onDownloadStart();
        void onDownloadProgress(int index, int progress);
        void onDownloadComplete();
        void onUnSupportDevice();
    }

    /**
     * One library to fetch: its full versioned name and its byte size from the version file, which
     * stays 0 when no entry matches.
     */
    private class LibraryInfo {
        public String mLibraryName;
        public int mLibrarySize;
    }

    /**
     * Creates the storage directory when absent, then prepares the first download task.
     */
    public LibraryChecker( Context context, OnCheckerListener l ) {
        mListener = l;
        mStoredLibPath = getLibraryPath( context );

        mDownloadLibraries = new Vector<>();

        File saveDir = new File( mStoredLibPath );
        if(!saveDir.exists()) {
            saveDir.mkdirs();
        }

        // Adds permitNetwork to the current thread's existing policy and keeps the rest of it, so
        // network calls on that thread are not rejected by StrictMode.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy()).permitNetwork().build());

        // The Context is kept in the task so download() can build a fresh task from it.
        mDownloadTask = new DownloadTask(context);
    }

    /**
     * Starts a check; release picks the letter "r" or "d" appended to the server, player and cache
     * versions, so SERVER_VERSION 1.4.14 becomes 1.4.14r or 1.4.14d. The work is posted, so this
     * returns before any listener call.
     */
    public void check(boolean release) {
        // Clearing first means a repeated check reports only what is missing now, not entries left
        // from an earlier run.
        mDownloadLibraries.clear();

        mServerVersion = SERVER_VERSION;
        mPlayVersion = PLAYER_VERSION;
        mCacheVersion = CACHE_VERSION;
        mStorageVersion = STORAGE_VERSION;
        mFFMpegVersion = FFMPEG_VERSION;

        if ( release ) {
            mServerVersion += "r";
            mPlayVersion += "r";
            mCacheVersion += "r";
        } else {
            mServerVersion += "d";
            mPlayVersion += "d";
            mCacheVersion += "d";
        }

        mHandler.post(mValidateChecker);
    }

    /**
     * Fetches what the last check listed; with an empty list it reports completion at once on the
     * caller's thread and starts no task.
     */
    public void download() {
        if ( mDownloadLibraries.size() > 0 ) {
            // A task runs only once, so a download after the first one takes a new task.
            if ( mDownloadTask.getStatus() != AsyncTask.Status.PENDING ) {
                mDownloadTask = new DownloadTask(mDownloadTask.context);
            }
            mDownloadTask.execute();
        }
        else {
            if ( mListener != null ) {
                mListener.onDownloadComplete();
            }
        }
    }

    /**
     * Static so other code can locate the same directory without a checker; getDir creates the
     * directory if needed.
     */
    public static String getLibraryPath( Context context ) {
        return context.getDir("libs", Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * Number of libraries the last check found missing or mismatched.
     */
    public int getDownloadCount() {
        return mDownloadLibraries.size();
    }

    /**
     * Sums the sizes SizeChecker filled in; entries the version file had no match for add 0, and
     * before SizeChecker finishes every size is still 0.
     */
    public int getDownloadTotalSize() {
        int nRet = 0;

        for ( LibraryInfo info : mDownloadLibraries ) {
            Log.d(TAG, String.format("Library Name %s Size %d", info.mLibraryName, info.mLibrarySize));
            nRet += info.mLibrarySize;
        }
        return nRet;
    }

    /**
     * Builds one expected file name per library from the CPU family, plus the Android level for
     * the player, and lists each name checkFile rejects. Only the first word of the lowercased CPU
     * name counts, and it must be exactly x86, arm64 or arm; anything else throws. For arm64 on
     * Android 5 or later in a release check this gives libBratetixMediaServer_arm64_1.4.14r and
     * libBratetixPlayer_arm64_l_1.8.17r.
     */
    private void checkVersion( String server, String player, String cache, String storage, String ffmpeg ) throws Exception {
        CpuInfo cpu = CpuInfo.getInstance();
        String sCpu = cpu.getCpuName().toLowerCase();
        String sLibrary;

        // space_idx > 0 leaves a name without a space unchanged; a name such as "arm64 processor"
        // becomes "arm64".
        int space_idx = sCpu.indexOf(' ');
        if ( space_idx > 0 ) {
            sCpu = sCpu.substring( 0, space_idx );
        }

        if ( sCpu.compareTo("x86") == 0 ) {
            sLibrary = "libBratetixMediaServer_"+"x86_";
        }
        else if ( sCpu.compareTo("arm64") == 0 ) {
            sLibrary = "libBratetixMediaServer_"+"arm64_";
        }
        else if ( sCpu.compareTo("arm") == 0 ) {
            sLibrary = "libBratetixMediaServer_"+"arm_";
        }
        else {
            // Thrown before anything is added, so an unsupported CPU leaves the cleared list empty
            // and ValidateChecker reports onUnSupportDevice.
            throw new Exception("NotSupportedException");
        }

        sLibrary += server;
        if ( !checkFile( sLibrary ) ) {
            LibraryInfo info = new LibraryInfo();
            info.mLibraryName = sLibrary;
            mDownloadLibraries.add(info);
        }

        String osName = "";
        if ( sCpu.compareTo("x86") == 0 ) {
            sLibrary = "libBratetixPlayer_"+"x86_";
        }
        else if ( sCpu.compareTo("arm64") == 0 ) {
            sLibrary = "libBratetixPlayer_"+"arm64_";
        }
        else if ( sCpu.compareTo("arm") == 0 ) {
            sLibrary = "libBratetixPlayer_"+"arm_";
        }
        else {
            throw new Exception("NotSupportedException");
        }

        // Player builds are split by Android level: API 17 and below use ics_, 18 uses jb_, 19
        // uses kk_, and every later level uses l_.
        if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            osName = "ics_";
        } else if ( Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            osName = "jb_";
        } else if ( Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ) {
            osName = "kk_";
        } else {
            osName = "l_";
        }

        sLibrary += osName+player;
        if ( !checkFile( sLibrary ) ) {
            LibraryInfo info = new LibraryInfo();
            info.mLibraryName = sLibrary;
            mDownloadLibraries.add(info);
        }

        // The cache manager and storage names need no separate arm test, since any other CPU has
        // already thrown above.
        if ( sCpu.compareTo("x86") == 0 ) {
            sLibrary = "libBratetixPlayer_CacheManager_"+"x86_";
        }
        else if ( sCpu.compareTo("arm64") == 0 ) {
            sLibrary = "libBratetixPlayer_CacheManager_"+"arm64_";
        }
        else {
            sLibrary = "libBratetixPlayer_CacheManager_" + "arm_";
        }

        sLibrary += cache;
        if ( !checkFile( sLibrary ) ) {
            LibraryInfo info = new LibraryInfo();
            info.mLibraryName = sLibrary;
            mDownloadLibraries.add(info);
        }

        if ( sCpu.compareTo("x86") == 0 ) {
            sLibrary = "libStorageMgr_"+"x86_";
        }
        else if ( sCpu.compareTo("arm64") == 0 ) {
            sLibrary = "libStorageMgr_"+"arm64_";
        }
        else {
            sLibrary = "libStorageMgr_" + "arm_";
        }

        sLibrary += storage;
        if ( !checkFile( sLibrary ) ) {
            LibraryInfo info = new LibraryInfo();
            info.mLibraryName = sLibrary;
            mDownloadLibraries.add(info);
        }

        // On arm, ffmpeg is split further by CPU features: neon when present, else v6_vfp with
        // vfp, else v6, giving for example libffmpeg_neon_1.2 with no build letter.
        sLibrary = "libffmpeg_";
        if ( sCpu.compareTo("x86") == 0 ) {
            sLibrary = "libffmpeg_"+"x86_";
        }
        else if ( sCpu.compareTo("arm64") == 0 ) {
            sLibrary = "libffmpeg_"+"arm64_";
        }
        else if ( sCpu.compareTo("arm") == 0 ) {
            if ( cpu.hasFeature("neon") ) {
                sLibrary += "neon_";
            } else if ( cpu.hasFeature("vfp") ) {
                sLibrary += "v6_vfp_";
            } else {
                sLibrary += "v6_";
            }
        }

        sLibrary += ffmpeg;
        if ( !checkFile( sLibrary ) ) {
            LibraryInfo info = new LibraryInfo();
            info.mLibraryName = sLibrary;
            mDownloadLibraries.add(info);
        }
    }

    /**
     * Accepts a library only when both its versioned <name>.md5 and its fixed-name .so exist and
     * the first 32 characters of the .md5 equal Utils.getFileMD5 of the .so. Because the .so name
     * is stable but the .md5 name carries the version, a new version finds no .md5 and forces a
     * download even when an older .so is present.
     */
    private boolean checkFile( String filename ) {
        boolean bRet = true;

        File md5 = new File( mStoredLibPath + "/" + filename + ".md5" );
        File lib;

        if ( filename.startsWith("libBratetixMediaServer")) {
            lib = new File( mStoredLibPath + "/libBratetixMediaServer.so" );
        } else if ( filename.startsWith("libBratetixPlayer_CacheManager")) {
            lib = new File( mStoredLibPath + "/libBratetixPlayer_CacheManager.so" );
        } else if ( filename.startsWith("libBratetixPlayer")) {
            lib = new File( mStoredLibPath + "/libBratetixPlayer.so" );
        } else if ( filename.startsWith("libStorageMgr")) {
            lib = new File( mStoredLibPath + "/libStorageMgr.so" );
        } else if ( filename.startsWith("libffmpeg")) {
            lib = new File( mStoredLibPath + "/libffmpeg.so" );
        } else {
            lib = new File( mStoredLibPath + "/" + filename + ".so" );
        }

        // Existence is checked first so hashing only runs on files that are there; any read
        // failure below also counts as a rejection.
        if ( !md5.exists() ) {
            bRet = false;
            Log.d(TAG, filename + " --> md5 file(" + md5.getAbsolutePath() + ") not exist!!");
        }
        else if ( !lib.exists() ) {
            bRet = false;
            Log.d(TAG, filename + " --> so file(" + lib.getAbsolutePath() + ") not exist!!");
        }

        if ( bRet ) {
            char []buffer = new char[32];

            try (BufferedReader reader = new BufferedReader(new FileReader( md5 ))) {

                reader.read(buffer, 0, 32);

                String libraryMD5 = Utils.getFileMD5( lib );
                String md5_file = new String( buffer );

                if ( !libraryMD5.equals(md5_file) ) {
                    bRet = false;
                    Log.d(TAG, String.format("%s .so checksum (%s) != .md5 {%s)", filename, libraryMD5, md5_file));
                }
            } catch ( FileNotFoundException e ) {
                bRet = false;
            } catch ( IOException e ) {
                bRet = false;
            }
        }
        return bRet;
    }

    /**
     * Runs on mHandler's thread, so the file hashing in checkVersion happens there too; it ends
     * with onDownloadComplete when nothing is missing, or hands over to SizeChecker.
     */
    private class ValidateChecker implements Runnable {
        @Override
        public void run() {
            if ( mListener != null ) {
                mListener.onDownloadChecking();
            }

            try {
                checkVersion(mServerVersion,
                        mPlayVersion,
                        mCacheVersion,
                        mStorageVersion,
                        mFFMpegVersion);
                if ( mDownloadLibraries.isEmpty() )
                {
                    if ( mListener != null ) {
                        mListener.onDownloadComplete();
                    }
                }
                else
                {
                    // The size check reads the version file over the network, so it runs off this
                    // thread and reports back through mHandler.
                    new Thread(mSizeChecker).start();
                }
            } catch (Exception e) {
                // Any exception thrown by checkVersion is reported as an unsupported device, not
                // as a download error.
                if ( mListener != null ) {
                    mListener.onUnSupportDevice();
                }
            }
        }
    }

    /**
     * Runs on its own thread: fetches the version file, works out the CPU and OS keys, and sets
     * mLibrarySize for each listed library from the matching JSON entry.
     */
    private class SizeChecker implements Runnable {
        // The results go to the listener on mHandler's thread, as the checking ones do.
        private final Runnable mReportError = new Runnable() {
            @Override
            public void run() {
                mListener.onDownloadError();
            }
        };

        @Override
        public void run() {
            // The version file's name depends only on AAR_VERSION, not on which libraries are
            // missing.
            String sURL = String.format("%s/bratetix_sdk_%s.version", mFileServer, AAR_VERSION);
            URL url;
            HttpURLConnection conn = null;
            int nFileLength;

            InputStream input = null;
            Log.d(TAG, "Check Library : " + sURL);

            try {
                url = new URL(sURL);

                conn = (HttpURLConnection) url.openConnection();

                conn.connect();

                // Any status other than 200 ends the size step with onDownloadError and nothing is
                // parsed.
                if ( conn.getResponseCode() !=  HttpURLConnection.HTTP_OK ) {
                    if ( mListener != null ) {
                        mHandler.post(mReportError);
                        Log.e(TAG, String.format("Version File(%s) Download Error : %d", sURL, conn.getResponseCode()));
                    }
                    return;
                }

                nFileLength = conn.getContentLength();

                input = conn.getInputStream();

                byte []aData = new byte[256];
                int nCurvalue = 0;
                String sVersionInfo = "";
                // Chunks of up to 256 bytes are each decoded with the default charset and joined;
                // CR and LF are then removed so the whole body goes to JSONObject as one string.
                while ( (nCurvalue = input.read(aData)) != -1 ) {
                    sVersionInfo += new String(aData, 0, nCurvalue);
                }

                sVersionInfo = sVersionInfo.replaceAll("\r", "");
                sVersionInfo = sVersionInfo.replaceAll("\n", "");

                String sCPU;
                String sCPU2;
                String sOS;

                CpuInfo cpu = CpuInfo.getInstance();
                sCPU = cpu.getCpuName().toLowerCase();
                int space_idx = sCPU.indexOf(' ');
                if ( space_idx > 0 ) {
                    sCPU = sCPU.substring( 0, space_idx );
                }

                // sCPU2 is the family key for server, player, cache and storage entries; sCPU is
                // the finer key used only for ffmpeg, where any CPU that is not x86 or arm64
                // becomes neon, v6_vfp or v6 by its features.
                if ( sCPU.compareTo("x86") == 0 ) {
                    sCPU = "x86";
                    sCPU2 = "x86";
                }
                else if ( sCPU.compareTo("arm64") == 0 ) {
                    sCPU = "arm64";
                    sCPU2 = "arm64";
                } else {
                    sCPU2 = "arm";

                    if ( cpu.hasFeature("neon") ) {
                        sCPU = "neon";
                    } else if ( cpu.hasFeature("vfp") ) {
                        sCPU = "v6_vfp";
                    } else {
                        sCPU = "v6";
                    }
                }

                // Same Android-level split as the player names in checkVersion, without the
                // trailing underscore.
                if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                    sOS = "ics";
                } else if ( Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
                    sOS = "jb";
                } else if ( Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ) {
                    sOS = "kk";
                } else {
                    sOS = "l";
                }

                JSONObject root = new JSONObject(sVersionInfo);

                for ( LibraryInfo info : mDownloadLibraries) {
                    String sVersionKey;
                    JSONArray libs;
                    // The key is the text after the last underscore and keeps the build letter:
                    // libBratetixPlayer_arm64_l_1.8.17r gives 1.8.17r, so the JSON version values
                    // must carry the same letter to match.
                    sVersionKey = info.mLibraryName.substring(info.mLibraryName.lastIndexOf('_')+1);
                    // Each branch takes the first array element whose version equals the key, then
                    // the first cpu entry of the right type, and stops; with no match mLibrarySize
                    // stays 0, while a missing JSON key throws into the catch below.
                    if ( info.mLibraryName.startsWith("libBratetixMediaServer")) {
                        libs = root.getJSONArray("server");
                        Log.d(TAG, "Server Info : "+libs);
                        for ( int n = 0; n < libs.length() ; n++ ) {
                            if ( libs.getJSONObject(n).getString("version").equals(sVersionKey) ) {
                                JSONArray libs_cpu = libs.getJSONObject(n).getJSONArray("cpu");
                                for ( int m = 0; m < libs_cpu.length(); m++ ) {
                                    if ( libs_cpu.getJSONObject(m).getString("type").equals(sCPU2) ) {
                                        info.mLibrarySize = libs_cpu.getJSONObject(m).getInt("size");
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    } else if ( info.mLibraryName.startsWith("libBratetixPlayer_CacheManager")) {
                        // Reached before the player branch because CacheManager names also start
                        // with libBratetixPlayer.
                        libs = root.getJSONArray("cache");
                        Log.d(TAG, "CacheManager Info : "+libs);
                        for ( int n = 0; n < libs.length() ; n++ ) {
                            if ( libs.getJSONObject(n).getString("version").equals(sVersionKey) ) {
                                JSONArray libs_cpu = libs.getJSONObject(n).getJSONArray("cpu");
                                for ( int m = 0; m < libs_cpu.length(); m++ ) {
                                    if ( libs_cpu.getJSONObject(m).getString("type").equals(sCPU2) ) {
                                        info.mLibrarySize = libs_cpu.getJSONObject(m).getInt("size");
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    } else if ( info.mLibraryName.startsWith("libBratetixPlayer")) {
                        libs = root.getJSONArray("player");
                        Log.d(TAG, "Player Info : "+libs);
                        for ( int n = 0; n < libs.length() ; n++ ) {
                            if ( libs.getJSONObject(n).getString("version").equals(sVersionKey) ) {
                                JSONArray libs_cpu = libs.getJSONObject(n).getJSONArray("cpu");
                                for ( int m = 0; m < libs_cpu.length(); m++ ) {
                                    if ( libs_cpu.getJSONObject(m).getString("type").equals(sCPU2) ) {
                                        // Player sizes sit one level deeper, per OS inside each
                                        // cpu entry, mirroring the OS part of the player file
                                        // name.
                                        JSONArray libs_info = libs_cpu.getJSONObject(m).getJSONArray("info");
                                        for ( int o = 0; o < libs_info.length(); o++ ) {
                                            if ( libs_info.getJSONObject(o).getString("os").equals(sOS) ) {
                                                info.mLibrarySize = libs_info.getJSONObject(o).getInt("size");
                                                break;
                                            }
                                        }

                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    } else if ( info.mLibraryName.startsWith("libStorageMgr")) {
                        libs = root.getJSONArray("storage");
                        Log.d(TAG, "StorageManager Info : "+libs);
                        for ( int n = 0; n < libs.length() ; n++ ) {
                            if ( libs.getJSONObject(n).getString("version").equals(sVersionKey) ) {
                                JSONArray libs_cpu = libs.getJSONObject(n).getJSONArray("cpu");
                                for ( int m = 0; m < libs_cpu.length(); m++ ) {
                                    if ( libs_cpu.getJSONObject(m).getString("type").equals(sCPU2) ) {
                                        info.mLibrarySize = libs_cpu.getJSONObject(m).getInt("size");
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    } else if ( info.mLibraryName.startsWith("libffmpeg")) {
                        libs = root.getJSONArray("ffmpeg");
                        Log.d(TAG, "FFMpeg Info : "+libs);
                        for ( int n = 0; n < libs.length() ; n++ ) {
                            if ( libs.getJSONObject(n).getString("version").equals(sVersionKey) ) {
                                JSONArray libs_cpu = libs.getJSONObject(n).getJSONArray("cpu");
                                for ( int m = 0; m < libs_cpu.length(); m++ ) {
                                    // Only ffmpeg matches on sCPU, so an arm device looks up neon,
                                    // v6_vfp or v6 here rather than arm.
                                    if ( libs_cpu.getJSONObject(m).getString("type").equals(sCPU) ) {
                                        info.mLibrarySize = libs_cpu.getJSONObject(m).getInt("size");
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                }

                if ( mListener != null ) {
                    // Posted so the count and total are computed and reported on mHandler's
                    // thread, after every size has been set.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onDownloadCheckComplete(getDownloadCount(), getDownloadTotalSize());
                        }
                    });
                }
            } catch ( Exception e ) {
                e.printStackTrace();

                if ( mListener != null ) {
                    mHandler.post(mReportError);
                }
            } finally {
                // The stream and connection are released on every path, including the early return
                // for a bad status.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                    }
                }

                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    /**
     * Fetches, for each listed library in list order, its .md5 and then its .so, overwriting the
     * files checkFile reads. The first failed request or exception stops the whole run and returns
     * a message; null means every file finished or the run was cancelled.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... arg0) {
            InputStream input = null;
            HttpURLConnection conn = null;
            OutputStream output = null;

            try {
                if (mListener != null) {
                    mListener.onDownloadStart();
                }

                // nIndex counts .so files from 1, telling the listener which library's bytes are
                // arriving.
                int nIndex = 1;
                String sURL;

                long total;
                int nFileLength;
                String []sExt = new String[] { ".md5", ".so" };

                for ( LibraryInfo info : mDownloadLibraries ) {
                    for (String sE : sExt) {
                        sURL = mFileServer;

                        if (info.mLibraryName.startsWith("libBratetixMediaServer")) {
                            // The folder drops the last character, the build letter:
                            // libBratetixMediaServer_arm64_1.4.14r is fetched from
                            // /server/1.4.14/libBratetixMediaServer_arm64_1.4.14r plus the
                            // extension. Storage and ffmpeg names carry no letter, so their
                            // folders use the full key.
                            sURL += "/server/" + info.mLibraryName.substring(info.mLibraryName.lastIndexOf('_') + 1, info.mLibraryName.length() - 1) + "/";
                        } else if (info.mLibraryName.startsWith("libBratetixPlayer_CacheManager")) {
                            sURL += "/cache/" + info.mLibraryName.substring(info.mLibraryName.lastIndexOf('_') + 1, info.mLibraryName.length() - 1) + "/";
                        } else if (info.mLibraryName.startsWith("libBratetixPlayer")) {
                            sURL += "/player/" + info.mLibraryName.substring(info.mLibraryName.lastIndexOf('_') + 1, info.mLibraryName.length() - 1) + "/";
                        } else if (info.mLibraryName.startsWith("libStorageMgr")) {
                            sURL += "/storage/" + info.mLibraryName.substring(info.mLibraryName.lastIndexOf('_') + 1) + "/";
                        } else if (info.mLibraryName.startsWith("libffmpeg")) {
                            sURL += "/ffmpeg/" + info.mLibraryName.substring(info.mLibraryName.lastIndexOf('_') + 1) + "/";
                        }

                        sURL += info.mLibraryName + sE;

                        URL url = new URL(sURL);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.connect();

                        Log.d(TAG, sURL + " Connect " + conn.getResponseCode());

                        // A bad status ends the whole run, leaving later libraries unfetched; the
                        // finally block releases this connection.
                        if ( conn.getResponseCode() !=  HttpURLConnection.HTTP_OK ) {
                            return "Server returned HTTP " + conn.getResponseCode()
                                    + " " + conn.getResponseMessage() + ":" + sURL;
                        }

                        // this will be useful to display download percentage
                        // might be -1: server did not report the length
                        nFileLength = conn.getContentLength();

                        // download the file
                        input = conn.getInputStream();

                        String sSave = "";
                        // The .md5 keeps the versioned name and the .so goes to the fixed name,
                        // the same paths checkFile looks at.
                        if ( sE.contains(".md5") ) {
                            sSave = mStoredLibPath + "/" + info.mLibraryName + sE;
                        } else {
                            if (info.mLibraryName.startsWith("libBratetixMediaServer")) {
                                sSave = mStoredLibPath + "/libBratetixMediaServer.so";
                            } else if (info.mLibraryName.startsWith("libBratetixPlayer_CacheManager")) {
                                sSave = mStoredLibPath + "/libBratetixPlayer_CacheManager.so";
                            } else if (info.mLibraryName.startsWith("libBratetixPlayer")) {
                                sSave = mStoredLibPath + "/libBratetixPlayer.so";
                            } else if (info.mLibraryName.startsWith("libStorageMgr")) {
                                sSave = mStoredLibPath + "/libStorageMgr.so";
                            } else if (info.mLibraryName.startsWith("libffmpeg")) {
                                sSave = mStoredLibPath + "/libffmpeg.so";
                            } else {
                                sSave = mStoredLibPath + "/" + info + sE;
                            }
                        }

                        Log.d(TAG, String.format("Download:%s Saved:%s", sURL, sSave));
                        output = new FileOutputStream(sSave);

                        Log.d(TAG, "open file:" + output);

                        byte data[] = new byte[4096];
                        total = 0;
                        int count;
                        // Data is copied in 4096-byte blocks straight into the target file, which
                        // FileOutputStream has already emptied.
                        while ((count = input.read(data)) != -1) {
                            // allow canceling
                            if (isCancelled()) {
                                // A cancelled task returns null, and AsyncTask then calls
                                // onCancelled instead of onPostExecute, so the listener gets no
                                // final callback.
                                input.close();
                                Log.d(TAG, "canceled");
                                return null;
                            }

                            // total is a long, so total * 100 cannot overflow for large files;
                            // 512000 of 2048000 bytes reports 25.
                            total += count;
                            // publishing the progress....

                            if ( sE.contains(".so") ) {
                                if (nFileLength > 0) // only if total length is known
                                    publishProgress(
                                            nIndex,
                                            (int) (total * 100 / nFileLength)
                                    );
                            }

                            output.write(data, 0, count);
                        }

                        // nIndex advances only after a .so, so both files of one library share one
                        // index.
                        if ( sE.contains(".so") ) {
                            nIndex++;
                        }

                        output.close();

                        // input and conn are nulled once released so the finally block does not
                        // close them again.
                        if (input != null) {
                            input.close();
                            input = null;
                        }

                        if (conn != null) {
                            conn.disconnect();
                            conn = null;
                        }
                    }
                }
            } catch (Exception e) {
                // onPostExecute reports the error.
                e.printStackTrace();
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (conn != null)
                    conn.disconnect();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            if ( mListener != null ) {
                mListener.onDownloadProgress(progress[0], progress[1]);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (mListener != null) {
                if (result != null) {
                    if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.M ) {
                        mListener.onUnSupportDevice();
                    } else {
                        Log.d(TAG, "Check Error : " + result);
                        mListener.onDownloadError();
                    }
                } else {
                    mListener.onDownloadComplete();
                }
            }
        }
    }
}
