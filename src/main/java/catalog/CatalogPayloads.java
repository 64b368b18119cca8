package catalog;

import android.content.Context;
import android.os.AsyncTask;

import app.wallpaper3.AppPrefs;

import java.io.IOException;

import net.HttpClients;

import okhttp3.Request;
import okhttp3.Response;

import rallarel.wallpaper.devil.R;

/**
 * The catalog server: its URL bases, all under the "server_url" setting, and the catalog fetch.
 */
public class CatalogPayloads {

    private static String base(Context context) {
        return context.getString(R.string.server_url);
    }

    /**
     * Category backgrounds (.jpg) and videos (.mp4).
     */
    public static String getMediaBaseUrl(Context context) {
        return base(context) + "media/";
    }

    /**
     * Wallpaper images (.webp).
     */
    public static String getImageDir(Context context) {
        return base(context) + "images/";
    }

    /**
     * Wallpaper previews (.webp).
     */
    public static String getPreviewDir(Context context) {
        return base(context) + "previews/";
    }

    /**
     * Wallpaper videos (.mp4).
     */
    public static String getVideoDir(Context context) {
        return base(context) + "videos/";
    }

    /**
     * The catalog JSON out of the server's response: the response is the catalog object itself,
     * so anything else gives null.
     */
    public static String unwrap(String response) {
        String json = response.trim();
        // Surrounding whitespace is ignored. An empty body or a JSON array gives null.
        return json.startsWith("{") ? json : null;
    }

    public interface AdLoadListener {
        void onAdLoaded();
    }

    /**
     * Fetches the catalog with up to the given number of tries and stores it under "j31"; the
     * listener hears of a stored catalog only.
     */
    public static class AdFetchTask extends AsyncTask<Void, Void, String> {
        private final Context context;
        private final int tries;
        private final AdLoadListener listener;

        public AdFetchTask(Context context) {
            // One try and no listener: the catalog is stored, but nobody is told.
            this(context, 1, null);
        }

        public AdFetchTask(Context context, int tries, AdLoadListener listener) {
            // The application context, so the task keeps no activity alive while it runs.
            this.context = context.getApplicationContext();
            this.tries = tries;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {
            Request request = new Request.Builder().url(base(context) + "catalog.json").build();
            // Tries of 0 or less make no request and give null. Failed responses and non-object
            // bodies use up a try just like an IOException, and the next try follows at once with
            // no pause.
            for (int i = 0; i < tries; i++) {
                // Closing the response releases its connection on every path.
                try (Response response = HttpClients.createLongTimeoutClient().newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String body = response.body().string();
                        if (unwrap(body) != null) {
                            // The raw body is returned and stored, whitespace included, not the
                            // trimmed JSON.
                            return body;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String catalog) {
            if (catalog == null) {
                // When no catalog was fetched, the stored one stays and the listener is not told.
                return;
            }
            AppPrefs.getPreferences(context).edit().putString("j31", catalog).apply();
            if (listener != null) {
                listener.onAdLoaded();
            }
        }
    }
}
