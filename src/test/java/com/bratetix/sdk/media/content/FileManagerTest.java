/*
 * Tests the FileManager tree: directory names that match regardless of case, file counts over a
 * whole subtree, removal of files by key, and how a tree is saved to and loaded from JSON.
 */
package com.bratetix.sdk.media.content;

import static org.junit.Assert.*;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    @Test
    public void treeRules() {
        FileManager root = new FileManager(FileManager.DIRECTORY);
        FileManager math = root.addDirectory("Math");
        // A name that differs only in case returns the existing directory instead of adding a
        // second one.
        assertSame(math, root.addDirectory("math"));
        assertTrue(root.existDirectory("MATH"));
        assertSame(math, FileManager.findDirectory(root, "mAth"));
        assertNull(FileManager.findDirectory(root, "Eng"));

        FileManager algebra = math.addDirectory("Algebra");
        algebra.addFile("k1");
        math.addFile("k1");
        // The expected 3 equals math's entries at this point: Algebra, k1 and K2.
        assertEquals(3, math.addFile("K2"));
        root.addFile("k1");
        // Counts keys regardless of case over the whole subtree: one k1 each in Algebra, Math and
        // root gives 3.
        assertEquals(3, root.getFileCount("K1"));

        assertTrue(root.isChildDirectory(algebra));
        assertFalse(root.isChildDirectory(root));
        // A directory is not a child of itself, and an ancestor is not a child of its descendant.
        assertFalse(algebra.isChildDirectory(math));

        root.removeFiles("K1");
        assertEquals(0, root.getFileCount("k1"));
        // Removal reaches every level, and Algebra is kept even though it is now empty.
        assertEquals(1, root.getFileList().size());
        assertTrue(math.existDirectory("algebra"));
        Vector<String> keys = new Vector<String>();
        root.findAllFile(keys);
        assertEquals("[K2]", keys.toString());
    }

    @Test
    public void saveAndLoadPutDirectoriesBeforeFiles() throws JSONException {
        FileManager root = new FileManager(FileManager.DIRECTORY);
        root.addFile("a");
        root.addDirectory("B").addFile("c");
        JSONObject json = new JSONObject();
        FileManager.save(json, root);

        FileManager loaded = new FileManager(FileManager.DIRECTORY);
        loaded.load(json.toString());
        Vector<FileManager> list = loaded.getFileList();
        // "a" was added before B, yet after loading the directory comes first.
        assertEquals(FileManager.DIRECTORY, list.get(0).getType());
        assertEquals("B", list.get(0).getName());
        assertEquals("c", list.get(0).getFileList().get(0).getKey());
        assertEquals("a", list.get(1).getKey());
    }

    @Test(expected = JSONException.class)
    public void directoryWithoutNameFailsToLoad() throws JSONException {
        // This directory entry has no "name", so loading must throw.
        new FileManager(FileManager.DIRECTORY).load("{\"dirs\":[{\"files\":[{\"key\":\"a\"}]}]}");
    }
}
