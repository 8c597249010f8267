/*
 * Models a tree of directory and file nodes using a single class, where the type passed to the
 * constructor decides the role. Directory nodes have a name and a list of children. File nodes
 * carry only a key. Directory names match case-insensitively, and addDirectory reuses a matching
 * child. Keys are not unique, so counting and removal by key cover every match in a subtree. save
 * writes the tree to nested JSON "dirs" (name plus children) and "files" (key) arrays, and load
 * rebuilds a tree from that JSON.
 */
package com.bratetix.sdk.media.content;

import com.bratetix.sdk.media.util.Log;

import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileManager {

    private static final String TAG = FileManager.class.getSimpleName();

    public static final int DIRECTORY = 1;
    public static final int FILE = 2;

    /**
     * Fixed at construction. Nodes of type FILE never get children.
     */
    private int mType;
    private String mName;
    private String mKey;
    private Vector<FileManager> mFiles;

    public FileManager(int type) {
        mType = type;
        mFiles = new Vector<FileManager>();
    }

    public int getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    /**
     * Ignored on file nodes, so their name stays null.
     */
    public void setName(String name) {

        if (mType == DIRECTORY) {
            mName = name;
        }
    }

    public String getKey() {
        return mKey;
    }

    /**
     * Set only by addFile and loadFiles.
     */
    private void setKey(String key) {
        mKey = key;
    }

    /**
     * Searches only direct children. For example, adding "mega" after "Mega" returns the existing
     * node and adds nothing.
     */
    public FileManager addDirectory(String name) {

        for (FileManager fileManager : mFiles) {

            if (fileManager.mType == DIRECTORY) {

                if (fileManager.mName.equalsIgnoreCase(name)) {
                    return fileManager;
                }
            }
        }

        FileManager fileManager = new FileManager(DIRECTORY);
        fileManager.setName(name);
        
        mFiles.add(fileManager);
        
        return fileManager;
    }

    public boolean existDirectory(String name) {

        for (FileManager fileManager : mFiles) {

            if (fileManager.mType == DIRECTORY) {

                if (fileManager.mName.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the child count after the add, counting directories as well. Duplicate keys are not
     * checked: adding "1" twice creates two nodes.
     */
    public int addFile(String key) {
        
        FileManager fileManager = new FileManager(FILE);
        fileManager.setKey(key);

        mFiles.add(fileManager);

        return mFiles.size();
    }

    /**
     * Removes only direct children. FileManager does not override equals, so matching is by
     * identity, and nodes that are not children are ignored.
     */
    public void removeFiles(Vector<FileManager> items) {

        for (FileManager fileManager : items) {

            mFiles.remove(fileManager);
        }
    }

    /**
     * Removes matching files at every depth but keeps directories, even ones left empty. The
     * iterator's remove is used because removing from mFiles inside a for-each would throw
     * ConcurrentModificationException.
     */
    public void removeFiles(String key) {
        
        Iterator<FileManager> iter = mFiles.iterator();
        
        while (iter.hasNext()) {

            FileManager fileManager = iter.next();
            int type = fileManager.mType;

            if (type == DIRECTORY) {

                fileManager.removeFiles(key);

            } else if (type == FILE) {

                if (fileManager.mKey.equalsIgnoreCase(key)) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Looks at direct children of start only and returns null when none match. It logs each
     * directory it checks.
     */
    public static FileManager findDirectory(FileManager start, String name) {

        for (FileManager fileManager : start.mFiles) {

            if (fileManager.mType == DIRECTORY) {

                Log.d(TAG, String.format("findDirectory name:%s name:%s", fileManager.mName, name));
            }

            if (fileManager.mType == DIRECTORY) {

                if (fileManager.mName.equalsIgnoreCase(name)) {
                    return fileManager;
                }
            }
        }

        return null;
    }

    /**
     * Walks the given list, not this node's children, and appends keys depth-first in child order.
     * Duplicates are kept.
     */
    public void findAllFile(Vector<FileManager> items, Vector<String> results) {

        for (FileManager fileManager : items) {

            int type = fileManager.mType;

            if (type == DIRECTORY) {

                fileManager.findAllFile(results);

            } else if (type == FILE) {

                results.add(fileManager.mKey);
            }
        }
    }

    public void findAllFile(Vector<String> results) {

        for (FileManager fileManager : mFiles) {

            int type = fileManager.mType;

            if (type == DIRECTORY) {

                fileManager.findAllFile(results);

            } else if (type == FILE) {

                results.add(fileManager.mKey);
            }
        }
    }

    /**
     * Counts case-insensitive matches across the whole subtree. In the test tree, "4" sits under
     * ST&Com/Math and gives 1.
     */
    public int getFileCount(String key) {

        int count =0;

        for (FileManager fileManager : mFiles) {

            int type = fileManager.mType;

            if (type == DIRECTORY) {

                count += fileManager.getFileCount(key);

            } else if (type == FILE) {

                if (fileManager.mKey.equalsIgnoreCase(key)) {

                    Log.d(TAG, String.format("Same Content '%s'", key));

                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Matches by identity against directories at any depth below this node. File nodes and this
     * node itself never match.
     */
    public boolean isChildDirectory(FileManager child) {

        boolean result = false;

        for (FileManager fileManager : mFiles) {

            if (fileManager.mType == DIRECTORY) {

                if (fileManager == child) {
                    result = true;
                } else {

                    result = fileManager.isChildDirectory(child);
                }

                // Stops at the first hit so that a later sibling cannot overwrite a true result
                // with false.
                if (result) {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the live vector, so changes made through it change the tree.
     */
    public Vector<FileManager> getFileList() {
        return mFiles;
    }

    /**
     * Writes into jsonObject recursively. An array is created only when the first child of that
     * type appears, so an empty directory gets neither key. Directories and files go into separate
     * arrays, so their mixed order is lost.
     */
    public static void save(JSONObject jsonObject, FileManager fileManager) throws JSONException {

        if (jsonObject == null) {
            return;
        }

        for (FileManager manager : fileManager.mFiles) {

            int type = manager.mType;

            switch (type) {

                case DIRECTORY: {

                    JSONArray jsonArray = null;

                    try {

                        // getJSONArray throws when the key is missing, and that exception is the
                        // signal to create the array.
                        jsonArray = jsonObject.getJSONArray("dirs");

                    } catch (JSONException e1) {

                        jsonArray = new JSONArray();
                        jsonObject.put("dirs", jsonArray);
                    }

                    JSONObject jsonChildObject = new JSONObject();
                    jsonChildObject.put("name", manager.mName);
                    jsonArray.put(jsonChildObject);

                    save(jsonChildObject, manager);
                }
                break;

                case FILE: {

                    JSONArray jsonArray = null;

                    try {

                        jsonArray = jsonObject.getJSONArray("files");

                    } catch (JSONException e1) {

                        jsonArray = new JSONArray();
                        jsonObject.put("files", jsonArray);
                    }

                    JSONObject jsonChildObject = new JSONObject();
                    jsonChildObject.put("key", manager.mKey);
                    jsonArray.put(jsonChildObject);
                }
                break;
            }
        }
    }

    /**
     * Clears the children before parsing, so a parse failure leaves this node empty. Directories
     * are loaded before files, so at each level all directories come first after a reload.
     */
    public void load(String jsonString)  throws JSONException {

        mFiles.clear();

        JSONObject jsonObject = new JSONObject(jsonString);

        if (jsonObject.has("dirs")) {
            loadDirectories(jsonObject, mFiles);
        }

        if (jsonObject.has("files")) {
            loadFiles(jsonObject, mFiles);
        }
    }

    private void loadDirectories(JSONObject jsonObject, Vector<FileManager> managers) throws JSONException {

        JSONArray jsonArray = jsonObject.getJSONArray("dirs");
        int len = jsonArray.length();

        for (int i = 0; i < len; i++) {

            FileManager fileManager = new FileManager(DIRECTORY);
            // The name is required here; getString throws when it is missing.
            fileManager.setName(jsonArray.getJSONObject(i).getString("name"));

            managers.add(fileManager);

            if (jsonArray.getJSONObject(i).has("dirs")) {
                loadDirectories(jsonArray.getJSONObject(i), fileManager.mFiles);
            }

            if (jsonArray.getJSONObject(i).has("files")) {
                loadFiles(jsonArray.getJSONObject(i), fileManager.mFiles);
            }
        }
    }

    private void loadFiles(JSONObject jsonObject, Vector<FileManager> managers) throws JSONException {

        JSONArray jsonArray = jsonObject.getJSONArray("files");
        int len = jsonArray.length();

        for (int i = 0; i < len; i++) {

            FileManager fileManager = new FileManager(FILE);
            // optString lets a file entry without a key load instead of throwing.
            fileManager.setKey(jsonArray.getJSONObject(i).optString("key"));

            managers.add(fileManager);
        }
    }

    /**
     * Builds a sample tree and saves it to JSON. It then logs the tree and the JSON, reloads the
     * JSON into a new root and logs that too, so the two dumps can be compared.
     */
    public static void testDirectoryManage() {
        
        FileManager root = new FileManager(DIRECTORY);
        FileManager dir1 = root.addDirectory("Mega");

        dir1.addFile("1");
        dir1.addFile("2");
        dir1.addFile("3");

        FileManager dir2 = root.addDirectory("ST&Com");
        FileManager dir2_1 = dir2.addDirectory("Math");

        dir2_1.addFile("4");

        FileManager dir2_2 = dir2.addDirectory("Eng");
        dir2_2.addFile("5");
        dir2_2.addFile("6");

        FileManager dir3 = root.addDirectory("Soo1chi");
        dir3.addFile("7");

        root.addFile("8");
        root.addFile("9");

        JSONObject jsonobject = new JSONObject();
        
        try {

            save(jsonobject, root);

            Log.d(TAG, ">>>>>>>>>> 1 >>>>>>>>>>");

            root.dump();

            Log.d(TAG, "<<<<<<<<<< 1 <<<<<<<<<<");

            String jsonString = jsonobject.toString();

            Log.d(TAG, "jsonString '" + jsonString + "'");

            FileManager root2 = new FileManager(DIRECTORY);
            root2.load(jsonString);

            Log.d(TAG, ">>>>>>>>>> 2 >>>>>>>>>>");

            root2.dump();

            Log.d(TAG, "<<<<<<<<<< 2 <<<<<<<<<<");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A directory prints its children but not its own name.
     */
    public void dump() {

        if (mType == FILE) {

            Log.d(TAG, "File Key:" + mKey);

        } else {

            printStructure(mFiles, 0);
        }
    }

    /**
     * Indents four spaces per level; for example, depth 2 gives eight spaces.
     */
    private void printStructure(Vector<FileManager> managers, int depth) {

        for (FileManager fileManager : managers) {

            String prefix = "";

            for (int i = 0; i < depth; i++) {

                prefix += "    ";
            }

            int type = fileManager.mType;

            if (type == DIRECTORY) {

                String message = prefix + "Dir Name:" + fileManager.mName;

                Log.d(TAG, message);

                printStructure(fileManager.mFiles, depth + 1);

            } else if (type == FILE) {

                String message = prefix + "File Key:" + fileManager.mKey;

                Log.d(TAG, message);
            }
        }
    }
}
