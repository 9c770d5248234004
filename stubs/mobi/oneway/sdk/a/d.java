/*
 * Stand-in for the ad SDK's web content loader and error reporter (the SDK is served by no
 * registry): loads the h5 address that the configuration names into the cache of b.e and data.c.
 */
package mobi.oneway.sdk.a;

import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.common.f.r;
import mobi.oneway.sdk.utils.download.Downloader;

public class d {
    private static mobi.oneway.sdk.b.b config;

    public static void a(mobi.oneway.sdk.b.b configuration) {
        config = configuration;
    }

    public static void c() throws Exception {
        String h5 = Downloader.b(config.b());
        mobi.oneway.sdk.data.c.b(h5);
        mobi.oneway.sdk.b.e.a_4 = h5;
    }

    public static void a(OnewaySdkError error, String message) {
        r.d("onSdkError " + error + ": " + message);
    }
}
