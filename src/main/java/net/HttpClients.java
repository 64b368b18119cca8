package net;

import android.os.Build;

import h7.d0_2;
import h7.k_2;
import h7.x_2;
import h7.z_2;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class HttpClients {

    /**
     * Built once; later locale changes are not reflected until the process restarts.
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

    public static z_2 createShortTimeoutClient() {
        return new z_2.a_2()
                .I(60, TimeUnit.SECONDS)
                .c(30, TimeUnit.SECONDS)
                .P(30, TimeUnit.SECONDS)
                .b();
    }

    public static z_2 createLongTimeoutClient() {
        // Keeps up to 5 idle connections for 30 seconds.
        k_2 connectionPool = new k_2(5, 30, TimeUnit.SECONDS);
        return new z_2.a_2()
                .I(30, TimeUnit.SECONDS)
                .c(20, TimeUnit.SECONDS)
                .P(20, TimeUnit.SECONDS)
                .d(connectionPool)
                .J(true)
                .a(chain -> addUserAgent(chain))
                .b();
    }

    // Replaces the request's User-Agent header with the app's own one.
    private static d0_2 addUserAgent(x_2.a_2 chain) {
        return chain.b(chain.a().h()
                .h("User-Agent")
                .e("User-Agent", getUserAgent())
                .b());
    }
}
