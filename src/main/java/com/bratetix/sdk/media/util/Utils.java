/*
 * Collects static helpers: quiet closing of resources, discovery of external storage mount points,
 * byte and time formatting, MD5 and SHA-1 hex digests, a hash of the device's Android ID, root and
 * tablet checks, a reflective method call and persistence of a directory JSON string. The path
 * that setStoragePath saves under the preference key "storage_location" is read back by
 * getStoragePath. getDirectoryJSON and saveDirectoryJSON use that path to place the directory.db
 * file. isTablet relies on CpuInfo for the highest CPU frequency and the core count.
 */
package com.bratetix.sdk.media.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Values returned by getPlayerType.
     */
    public static final int PLAYER_TYPE_NONE = 0;
    public static final int PLAYER_TYPE_NATIVE = 1;
    public static final int PLAYER_TYPE_BRATETIX = 2;
    public static final int PLAYER_TYPE_EXO = 3;

    private static final String TAG = "Utils";

    /**
     * Byte units held as double so that divisions in getStringSize keep the fraction.
     */
    private final static double ONE_GIGABYTE = 1024 * 1024 * 1024;
    private final static double ONE_MEGABYTE = 1024 * 1024;
    private final static double ONE_KILOBYTE = 1024;

    public static final boolean USE_EXO_PLAYER = false;

    /**
     * Returns its argument, so the check can be used inline in an expression.
     */
    public static <T> T checkNotNull(T object) {
        if (object == null) {
            throw new NullPointerException();
        }
        return object;
    }

    /**
     * Any Throwable from close is logged and swallowed. A null argument is ignored, and the same
     * holds for the ParcelFileDescriptor and Cursor overloads.
     */
    public static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Throwable t) {
            Log.w(TAG, "close fail:" + t);
        }
    }

    public static void closeSilently(ParcelFileDescriptor fd) {
        if (fd != null) {
            try {
                fd.close();
            } catch (Throwable t) {
                Log.w(TAG, "fail to close:" + t);
            }
        }
    }

    public static void closeSilently(Cursor c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable t) {
                Log.w(TAG, "fail to close:" + t);
            }
        }
    }


    /**
     * The args must match the specifiers in msg, or String.format throws before anything is
     * logged.
     */
    public static void debug(String msg, Object... args) {
        Log.v(TAG, String.format(msg, args));
    }


    /**
     * From KitKat on, the list holds the parent of each app-specific external files directory,
     * e.g. ".../Android/data/<pkg>/files" gives ".../Android/data/<pkg>". Entries can be null when
     * a volume is unavailable, hence the check. Earlier versions get the primary storage path
     * first, then mount points that are listed in both /proc/mounts and vold.fstab and that pass
     * the filter below.
     */
    public static Vector<String> getExternalMounts(Context context) {
        Vector<String> paths = new Vector<String>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
            for (File dir : dirs) {
                if (dir != null && dir.exists() == true) {
                    paths.add(dir.getParent());
                }
            }
        } else {
            // Root 경로가 Primar External Storag인 경우 해당 storage는 제거한다.
            paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());

            List<String> mountFileList = readMountsFile();
            List<String> voldFileList = readVoldFile();

            // Drops a mount point unless it is in vold.fstab, is an existing directory, is not a
            // system or primary path, and holds at least 1 GB.
            for(int i = 0; i < mountFileList.size(); i++) {
                String path = mountFileList.get(i);

                if(!voldFileList.contains(path)) {
                    // Decrementing i after a removal keeps the index on the element that slid into
                    // this slot, so no entry is skipped.
                    mountFileList.remove(i--);
                } else {
                    File dir = new File(path);
                    if (dir != null && dir.exists() && dir.isDirectory()) {
                        if (!isAvailableFileSystem(path)) {
                            mountFileList.remove(i--);
                        } else {
                            if (!checkMicroSDCard(path)) {
                                mountFileList.remove(i--);
                            }
                        }
                    } else {
                        mountFileList.remove(i--);
                    }
                }
            }
            paths.addAll(mountFileList);
        }

        return paths;
    }

    /**
     * Keeps the second whitespace-separated field, the mount point, of each line whose device is
     * under /dev/block/vold/. Any error is printed, and the lines read so far are returned.
     */
    private static List<String> readMountsFile() {
        List<String> mountList = new ArrayList<String>();

        try (Scanner in = new Scanner(new File("/proc/mounts"))) {
            while (in.hasNext()) {
                String temp = in.nextLine();
                if(temp.startsWith("/dev/block/vold/")) {
                    String[] lineElements = temp.split("[ \t]+");
                    String element = lineElements[1];
                    mountList.add(element);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return mountList;
    }

    /**
     * Keeps the third field of each dev_mount line, cut at its first ':', so "/a/b:c" becomes
     * "/a/b". A missing or unreadable file gives an empty list, which makes the pre-KitKat path
     * keep only the primary storage.
     */
    private static List<String> readVoldFile() {
        List<String> voldList = new ArrayList<String>();

        try (Scanner in = new Scanner(new File("/system/etc/vold.fstab"))) {
            String temp = null;

            while (in.hasNext()) {
                temp = in.nextLine();
                if(temp.startsWith("dev_mount")) {
                    String[] lineElements = temp.split("[ \t]+");
                    String element = lineElements[2];

                    if(element.contains(":")) {
                        element = element.substring(0, element.indexOf(":"));
                    }

                    voldList.add(element);
                }
            }

        } catch (Exception e) {
        }

        return voldList;
    }

    /**
     * Compares the total filesystem size, block size times block count, against 1 GB.
     */
    private static boolean checkMicroSDCard(String path) {
        StatFs stats = new StatFs(path);
        long blockSize  = stats.getBlockSize();
        long blockCount = stats.getBlockCount();
        return blockSize * blockCount >= ONE_GIGABYTE;
    }

    /**
     * Uses substring matching, so "/data" rejects any path that contains it anywhere, not only
     * paths that start with it. The primary external storage is rejected because the caller has
     * already added it.
     */
    private static boolean isAvailableFileSystem(String path) {
        String[] unavailableFileSystem = {"/dev", "/mnt/asec", "/mnt/obb", "/system", "/data", "/cache", "/efs", "/firmware" };
        for (String unavailable:unavailableFileSystem) {
            if (path.contains(unavailable)) return false;
        }
        if (Environment.getExternalStorageDirectory().getAbsolutePath().equals(path)) return false;
        return true;
    }

    /**
     * GB uses >= while MB and KB use >, so exactly 1048576 bytes gives "1024.00KB" and 1024 bytes
     * gives "1024B". Zero or negative input gives "0B".
     */
    public static String getStringSize(long bytes) {
        String strSize;

        if (bytes >= ONE_GIGABYTE) strSize = String.format("%1.2fGB", bytes/ONE_GIGABYTE);
        else if (bytes >  ONE_MEGABYTE) strSize = String.format("%1.2fMB", bytes/ONE_MEGABYTE);
        else if (bytes >  ONE_KILOBYTE) strSize = String.format("%1.2fKB", bytes/ONE_KILOBYTE);
        else if (bytes > 0) strSize = String.format("%dB", bytes);
        else strSize = "0B";

        return strSize;
    }

    /**
     * Creates the directory first so StatFs gets an existing path. The result is the size of the
     * whole filesystem holding it, computed in long.
     */
    public static long getTotalMemorySize(String strPath) {
        File file = new File(strPath);
        file.mkdirs();

        StatFs fs = new StatFs(strPath);
        long blockSize = fs.getBlockSize();
        long blocks = fs.getBlockCount();
        long size = blocks * blockSize;

        return size;
    }

    /**
     * Counts only the blocks free to applications, times the block size, again for the whole
     * filesystem.
     */
    public static long getAvailableMemorySize(String strPath) {
        File file = new File(strPath);
        file.mkdirs();

        StatFs fs = new StatFs(strPath);
        long blockSize = fs.getBlockSize();
        long availBlocks = fs.getAvailableBlocks();
        long availSize =availBlocks * blockSize;

        return availSize;
    }

    /**
     * Builds a text of non-zero parts with caller-given unit suffixes. For example, 90061000 ms is
     * 90061 s, which is 1 day with 3661 s left, so it gives "1d 1h 1m 1s" when day is "d".
     * Sub-second input such as 999 ms falls to the final case and gives "0" plus sec.
     */
    public static String stringForTime(String day, String hour, String min, String sec, int timeMs) {
        int totalSeconds = timeMs / 1000;

        int days = totalSeconds / (3600 * 24);
        // seconds left after removing whole days
        int remainSeconds = totalSeconds - days * (3600 * 24);
        int seconds = remainSeconds % 60;
        int minutes = (remainSeconds / 60) % 60;
        int hours = (remainSeconds / 3600) % 3600;

        String textStr = "";

        if (days > 0) {
            textStr = (Integer.toString(days) + day);
        }

        if (hours > 0) {
            if(textStr.length() > 0) {
                textStr += " ";
            }
            textStr = (textStr + Integer.toString(hours) + hour);
        }

        if(minutes > 0) {
            if(textStr.length() > 0) {
                textStr += " ";
            }
            textStr = (textStr + Integer.toString(minutes) + min);
        }

        if(seconds > 0)  {
            if(textStr.length() > 0) {
                textStr += " ";
            }
            textStr = (textStr + Integer.toString(seconds) + sec);
        }

        if (textStr.length() == 0) {
            textStr = Integer.toString(seconds) + sec;
        }

        return textStr;
    }

    /**
     * Hours are not wrapped and appear only when non-zero: 3725000 ms gives "1:02:05" and 65000 ms
     * gives "01:05".
     */
    public static String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Always includes hours, so 65000 ms gives "0:01:05".
     */
    public static String stringForTimeHMMSS(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        return String.format("%d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Drops whole hours, so 3725000 ms gives "02:05".
     */
    public static String stringForTimeMMSS(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;

        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Returns null if MD5 is unavailable or the file cannot be opened. A read error becomes a
     * RuntimeException, and the stream is closed in finally in every case that opened it.
     */
    public static String getFileMD5(File file) {
        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception while getting digest:" + e);
            return null;
        }

        InputStream is;

        try {
            is = new FileInputStream(file);
        }catch (FileNotFoundException e) {
            Log.e(TAG, "Exception while getting FileInputStream:" + e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;

        try {
            // read returns -1 at end of stream, which ends the loop.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }

            String output;

            byte[] md5 = digest.digest();
            BigInteger bi = new BigInteger(1, md5);
            // BigInteger drops leading zero digits, so the next line left-pads to the full 32 hex
            // characters with '0'.
            output = bi.toString(16);

            output = String.format("%32s", output).replace(' ', '0');

            return output;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception on closing MD5 input stream:" + e);
            }
        }
    }

    /**
     * Writes two hex digits per byte, high nibble first, so leading zeros stay and the result is
     * 32 characters. getBytes uses the platform default charset. Returns an empty string if MD5 is
     * unavailable.
     */
    private static String makeMD5(String str) {
        StringBuffer strReturn = new StringBuffer();

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(str.getBytes());

            byte messageDigest[] = digest.digest();
            for(int i=0; i < messageDigest.length; i++) {
                strReturn.append(Integer.toString((messageDigest[i] & 0xf0) >> 4,16));
                strReturn.append(Integer.toString(messageDigest[i] & 0x0f, 16));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return strReturn.toString();
    }

    /**
     * Same hex encoding as makeMD5, giving 40 characters for a SHA-1 digest.
     */
    private static String makeSHA1(String str) {
        StringBuffer strReturn = new StringBuffer();

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(str.getBytes());

            byte messageDigest[] = digest.digest();
            for (int i=0; i < messageDigest.length; i++){
                strReturn.append(Integer.toString((messageDigest[i] & 0xf0) >> 4,16));
                strReturn.append(Integer.toString(messageDigest[i] & 0x0f, 16));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return strReturn.toString();
    }

    public static String createUUIDMD5(Context context){
        return makeMD5(getUUID(context));
    }

    public static String createUUIDSHA1(Context context){
        return makeSHA1(getUUID(context));
    }

    /**
     * If ANDROID_ID is null, StringBuffer.append writes the text "null", so the hashes are still
     * computed.
     */
    private static String getUUID(Context context){
        StringBuffer strDeviceNo = new StringBuffer();

        //Device 고유번호: Android ID
        String strDevice = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        strDeviceNo.append(strDevice);

        return strDeviceNo.toString();
    }

    /**
     * A missing key or a value that cannot be read as a string gives an empty string. A null
     * jObject is not caught.
     */
    public static String getString(JSONObject jObject, String key) {
        String result = "";

        try {
            result = jObject.getString(key);
        } catch (JSONException e) {
            result = "";
        }

        return result;
    }

    public static void setStoragePath(Context context, String storagePath) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("storage_location", storagePath);

        // commit writes synchronously, so getStoragePath sees the new value right after this
        // returns.
        editor.commit();
    }

    public static String getStoragePath(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Without a saved value, the path is the app's folder under primary external storage,
        // built on every call.
        String path = prefs.getString("storage_location", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName());

        return path;
    }

    private static File[] createFiles(final String[] paths)
    {
        File[] files = new File[paths.length];

        for (int i=0;i<paths.length;i++)
        {
            files[i] = new File(paths[i]);
        }

        return files;
    }

    /**
     * Null entries are skipped, and directories do not count; the first existing regular file
     * makes the result true.
     */
    private static boolean checkRootingFiles(final File... files)
    {
        boolean detected = false;

        for (File file : files)
        {
            if ((file != null) && file.exists() && file.isFile())
            {
                detected = true;
                break;
            }
        }

        return detected;
    }

    public static boolean isRooting()
    {
        boolean detected = false;

        try {
            // Counts as rooted if an "su" process can be started. An exception means it was not
            // found, and the file checks follow. The process is only a probe and is ended at once.
            Runtime.getRuntime().exec( "su" ).destroy();
            detected = true;
        } catch( Exception e ) {
        }

        // The file checks run only when starting su failed.
        if (!detected) {
            final String[] paths = { "/system/bin/su", "/system/xbin/su", "/system/app/SuperUser.apk", "/data/data/com.noshufou.android.su" };
            detected = checkRootingFiles(createFiles(paths));
        }

        return detected;
    }

    public static boolean isTablet(Context context) {
        Resources resources = context.getResources();

        // Determine device size
        float screenSizeInches = Math.min(resources.getDisplayMetrics().widthPixels, resources.getDisplayMetrics().heightPixels) / resources.getDisplayMetrics().densityDpi;
        Configuration configuration = resources.getConfiguration();
        // A device passes on size when its shorter side is over 2 inches or its screen layout is
        // XLARGE.
        boolean isTabletSize = screenSizeInches > 2 || (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
        boolean isTablet = false;

        if (isTabletSize) {
            CpuInfo cpuInfo = CpuInfo.getInstance();
            // 1500000 is 1.5 GHz in CpuInfo's frequency units. getFrequenceWithInt throws when no
            // frequency was read.
            boolean isHighFreq = cpuInfo.getFrequenceWithInt() >= 1500000;
            boolean isMultiCore = cpuInfo.getCpuCount() >= 2;

            isTablet = (isHighFreq && isMultiCore);
        }

        return isTablet;
    }

    /**
     * Tries every public method with the given name. A non-void method returns its result at once,
     * while a void one is called and the search goes on to other overloads. Overloads whose
     * parameters do not fit the args throw IllegalArgumentException, which is printed before the
     * search continues. Returns null for void methods and for no match.
     */
    public static Object invoke(Object argObject, String argMethodName, Object argArgs[]){
        Class<?> cls = argObject.getClass();
        Method[] methods = cls.getMethods();
        for(int index = 0; index < methods.length; index++){
            if(methods[index].getName().equals(argMethodName)){
                try {
                    if(!methods[index].getReturnType().getName().equals("void")){
                        return methods[index].invoke(argObject, argArgs);
                    }
                    else{
                        methods[index].invoke(argObject, argArgs);
                    }

                } catch (IllegalAccessException | IllegalArgumentException e) {
                    System.out.println("IAE : " + e.getMessage());
                } catch (InvocationTargetException e) {
                    System.out.println("ITE : " + e.getMessage());
                }
            }
        }
        return null;
    }

    /**
     * Below API 14 the native player is chosen; otherwise PLAYER_TYPE_BRATETIX.
     */
    public static int getPlayerType(){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
                PLAYER_TYPE_NATIVE : PLAYER_TYPE_BRATETIX;
    }

    /**
     * On the first call, when directory.db does not exist yet, the file is seeded with the
     * preference stored under strListID, or "{}" when there is none. Once the file exists,
     * strListID has no effect. The whole file is then read and returned, or "{}" if opening or
     * reading fails.
     */
    public static String getDirectoryJSON(Context context, String strListID) {
        String storagePath = getStoragePath(context) + "/directory.db";
        File db = new File(storagePath);

        BufferedReader in = null;
        BufferedWriter out = null;

        char cBuffer[] = new char[256];
        String strBuffer = "";
        String json = "{}";
        int readSize = 0;

        if (db.exists() == false) {
            // preference에서 데이터를 가져와 파일로 구성.

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String prefJson = prefs.getString(strListID, "{}");

            try {
                out = new BufferedWriter(new FileWriter(db));
                out.write(prefJson);
            } catch(IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        try {
            in = new BufferedReader(new FileReader(db));

            // The loop ends when read returns -1, so the logged readSize is -1 after a full read.
            while((readSize = in.read(cBuffer)) > 0) {
                strBuffer += new String(cBuffer, 0, readSize);
            }

            Log.d(TAG, "Load Directory JSON : " + strBuffer + " readSize : " + readSize);
            json = strBuffer;
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        return json;
    }

    /**
     * FileWriter replaces any previous content. The write fails with a printed IOException when
     * the storage directory does not exist, since it is not created here.
     */
    public static void saveDirectoryJSON(Context context, String json) {
        Log.d(TAG, "Save Directory JSON : " + json);

        String storagePath = getStoragePath(context) + "/directory.db";
        File db = new File(storagePath);

        try (BufferedWriter out = new BufferedWriter(new FileWriter(db))) {
            out.write(json);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
