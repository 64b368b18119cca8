/*
 * Static helpers for outgoing HTTP: build the app's User-Agent text once and create OkHttp clients
 * in two configurations. The first sets read 60 s, connect 30 s and write 30 s and nothing else.
 * The second sets read 30 s, connect and write 20 s, its own connection pool, retry on connection
 * failure and an interceptor that forces the app User-Agent. Each call returns a new client.
 */
package net;

import android.os.Build;

import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class HttpClients {

    /**
     * Built on first use and then reused; device model and locale are read only at that moment.
     */
    private static String cachedUserAgent;

    public static String getUserAgent() {
        if (cachedUserAgent == null) {
            // Example: "rallarel.wallpaper.devil - API:33 Model:Pixel 7 Language:en_US".
            cachedUserAgent = "rallarel.wallpaper.devil" +
                    " - API:" + Build.VERSION.SDK_INT +
                    " Model:" + Build.MODEL +
                    " Language:" + Locale.getDefault();
        }
        return cachedUserAgent;
    }

    public static OkHttpClient createShortTimeoutClient() {
        return new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static OkHttpClient createLongTimeoutClient() {
        // Keeps up to 5 idle connections, each dropped after 30 s unused.
        ConnectionPool connectionPool = new ConnectionPool(5, 30, TimeUnit.SECONDS);
        return new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .connectionPool(connectionPool)
                .retryOnConnectionFailure(true)
                .addInterceptor(chain -> addUserAgent(chain))
                .build();
    }

    // Replaces the request's User-Agent header with the app's own one.
    private static Response addUserAgent(Interceptor.Chain chain) throws IOException {
        // Removing before adding leaves exactly one User-Agent header, whatever the caller set.
        return chain.proceed(chain.request().newBuilder()
                .removeHeader("User-Agent")
                .addHeader("User-Agent", getUserAgent())
                .build());
    }
}
