/*
 * Reads the URL item list from the bundled urls.json asset with Gson and caches it in one shared
 * instance. getUrls loads it on first use, and reload reads the file again.
 */
package com.cylara.mobiaudit.model;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;


import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.URLListItem;

import fileio.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class UrlListLoader {
    private static UrlListLoader instance;
    private ArrayList<URLListItem> urls;

    public static UrlListLoader getInstance() {
        if (instance == null)
            instance = new UrlListLoader();
        return instance;
    }



    /**
     * On an IOException the trace is printed and urls keeps its previous value, which is null on
     * first use, so getUrls can then return null.
     */
    private void loadUrls() {
        try {
            InputStream in = MobiAuditBaseApplication.getAppContext().getAssets().open("urls.json");
            String json = StreamUtil.readString(in);
            StreamUtil.close(in);

            // The TypeToken subclass carries the generic element type that Gson needs, since
            // ArrayList's type argument is erased at runtime.
            urls = new Gson().fromJson(json, new TypeToken<ArrayList<URLListItem>>(){}.getType());

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<URLListItem> getUrls() {
        if (urls == null)
            reload();
        return urls;
    }
    public void reload() {
            loadUrls();
    }

    /**
     * Always returns false.
     */
    public boolean isRefreshable() {
        return false;
    }

}
