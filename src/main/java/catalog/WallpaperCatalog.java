/*
 * Builds wallpaper catalog entries from a remotely fetched JSON payload, plus one fallback entry
 * made of locally stored videos. loadCatalog calls RemoteConfig.fetch, passes the text through
 * CatalogPayloads.unwrap, then reads array "c"; each element gives name "n", quote "q", image "i"
 * and a link array "l", which is shuffled. A null result or the string "0" at either step means no
 * catalog and yields null, as does any JSON error. hasCatalog calls RemoteConfig.fetch again and
 * applies only the first of those tests.
 */
package catalog;

import android.content.Context;

import app.wallpaper.ui.VideoFileUtils;
import app.wallpaper3.RemoteConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperCatalog {
    /**
     * Returns null both when no catalog is offered and when the JSON is malformed, and an empty
     * list when "c" has no elements, so callers must handle all three.
     */
    public static List<CatalogItem> loadCatalog(Context context) {
        try {
            return parseCatalog(context);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static List<CatalogItem> parseCatalog(Context context) throws JSONException {
        String response = RemoteConfig.fetch(context);
        if (response == null || response.equals("0")) {
            return null;
        }

        String catalogJson = CatalogPayloads.unwrap(response);
        if (catalogJson == null || catalogJson.equals("0")) {
            return null;
        }

        List<CatalogItem> items = new ArrayList<>();
        JSONObject root = new JSONObject(catalogJson);
        // getJSONArray and the getString calls below throw on a missing key, so one incomplete
        // element discards the whole catalog.
        JSONArray wallpapers = root.getJSONArray("c");

        for (int i = 0; i < wallpapers.length(); i++) {
            JSONObject wallpaper = wallpapers.getJSONObject(i);

            List<String> videoUrls = new ArrayList<>();
            JSONArray links = wallpaper.getJSONArray("l");
            for (int j = 0; j < links.length(); j++) {
                videoUrls.add(links.getString(j));
            }

            // Shuffled per item on each load, so the first link differs between loads.
            Collections.shuffle(videoUrls);

            String name = wallpaper.getString("n");
            String quote = wallpaper.getString("q");
            String image = wallpaper.getString("i");

            items.add(new CatalogItem(name, quote, image, videoUrls));
        }

        return items;
    }

    public static CatalogItem defaultCatalogItem(Context context) {
        String name = "Your Wallpapers";
        String quote = "GO YOUR OWN WAY";
        String image = "android.resource://rallarel.wallpaper.devil/2131820544";
        // The fallback entry's video list is whatever VideoFileUtils finds on the device, possibly
        // empty.
        List<String> videoUrls = VideoFileUtils.listVideos(context);
        return new CatalogItem(name, quote, image, videoUrls);
    }

    public static boolean hasCatalog(Context context) {
        String response = RemoteConfig.fetch(context);
        return response != null && !response.equals("0");
    }
}
