/*
 * Tests the Utils helpers: size and time formatting at unit boundaries, a file's MD5 text, the
 * storage path and the directory JSON, reflective calls, a JSON string getter and the external
 * mount list.
 */
package com.bratetix.sdk.media.util;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void sizeAndTimeStringsAtTheirBounds() {
        assertEquals("0B", Utils.getStringSize(0));
        // A unit changes only above 1024 of the one below: 1024 stays "1024B", 1536/1024 gives
        // "1.50KB", and 1048576 stays "1024.00KB".
        assertEquals("1024B", Utils.getStringSize(1024));
        assertEquals("1.50KB", Utils.getStringSize(1536));
        assertEquals("1024.00KB", Utils.getStringSize(1048576));
        assertEquals("1.00GB", Utils.getStringSize(1073741824L));

        // 3725000 ms is 1 h 2 min 5 s; 125999 ms truncates to 125 s, and the hour is left out when
        // it is zero.
        assertEquals("1:02:05", Utils.stringForTime(3725000));
        assertEquals("02:05", Utils.stringForTime(125999));
        assertEquals("0:02:05", Utils.stringForTimeHMMSS(125000));
        // The MMSS form drops the hour, so 3725000 ms shows only "02:05".
        assertEquals("02:05", Utils.stringForTimeMMSS(3725000));
        // 90061000 ms is 1 d 1 h 1 m 1 s; in 7205000 ms the zero minutes are left out; 999 ms
        // rounds down to "0s".
        assertEquals("1d 1h 1m 1s", Utils.stringForTime("d", "h", "m", "s", 90061000));
        assertEquals("2h 5s", Utils.stringForTime("d", "h", "m", "s", 7205000));
        assertEquals("0s", Utils.stringForTime("d", "h", "m", "s", 999));
    }

    @Test
    public void fileMd5KeepsLeadingZeros() throws Exception {
        File file = mTemp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("bratetix106".getBytes("UTF-8"));
        }
        // This digest begins with "00", so each byte must be padded to two hex digits to keep all
        // 32 characters; a missing file gives null.
        assertEquals("00e5fb4ec72c2ce2a2d42f5075780eb6", Utils.getFileMD5(file));
        assertNull(Utils.getFileMD5(new File(mTemp.getRoot(), "missing")));
    }

    @Test
    public void directoryJsonIsSeededFromThePreferenceThenSaved() {
        Utils.setStoragePath(mContext, mTemp.getRoot().getAbsolutePath());
        assertEquals(mTemp.getRoot().getAbsolutePath(), Utils.getStoragePath(mContext));
        // Seeds the "list" preference, which the first read takes and then stores in directory.db
        // under the storage path.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("list", "{\"dirs\":[]}").commit();

        assertEquals("{\"dirs\":[]}", Utils.getDirectoryJSON(mContext, "list"));
        assertTrue(new File(mTemp.getRoot(), "directory.db").exists());

        Utils.saveDirectoryJSON(mContext, "{\"files\":[]}");
        // After a save, the stored file is read instead of the preference, even though the key is
        // still "list".
        assertEquals("{\"files\":[]}", Utils.getDirectoryJSON(mContext, "list"));
    }

    @Test
    public void reflectiveInvokeAndJsonString() throws Exception {
        // invoke returns the method's result boxed (String.length gives 3), and null for a method
        // that does not exist, without throwing.
        assertEquals(3, Utils.invoke("abc", "length", null));
        assertNull(Utils.invoke("abc", "noSuchMethod", null));
        JSONObject json = new JSONObject("{\"a\":\"b\"}");
        assertEquals("b", Utils.getString(json, "a"));
        // A missing key gives an empty string, not null or an exception.
        assertEquals("", Utils.getString(json, "missing"));
    }

    @Test
    public void externalMountsAreTheAppDirectoriesParents() {
        Vector<String> mounts = Utils.getExternalMounts(mContext);
        // The first mount is the parent of the app's own external files directory.
        assertEquals(mContext.getExternalFilesDir(null).getParent(), mounts.get(0));
    }
}
