package com.bratetix.sdk.media.content;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A bookmark of the content playing, as the engine keeps it: its time in seconds.
 */
public class BratetixBookmark {

    private int mTime;

    public int getTime() {
        return mTime;
    }

    /**
     * Parses the engine's bookmark reply, a JSON list such as [{"time":120},{"time":300}].
     */
    public static List<BratetixBookmark> getBookmarkInfo(String bookmarkInfo) throws JSONException {
        List<BratetixBookmark> list = new ArrayList<BratetixBookmark>();
        JSONArray jsonArray = new JSONArray(bookmarkInfo);

        for (int i = 0; i < jsonArray.length(); i++) {
            BratetixBookmark bookmark = new BratetixBookmark();
            bookmark.mTime = jsonArray.getJSONObject(i).getInt("time");
            list.add(bookmark);
        }

        return list;
    }
}
