/*
 * Stand-in for the ad SDK's web app (the SDK is served by no registry; its renderer is not
 * rebuilt): "creating" takes the loaded h5 content and fails where there is none.
 */
package mobi.oneway.sdk.c;

import mobi.oneway.sdk.common.f.r;

public class a {
    public static void a(mobi.oneway.sdk.b.b config) {
        String h5 = mobi.oneway.sdk.b.e.a_4;
        if (h5 == null) throw new IllegalStateException("no h5 content to create the web app from");
        r.a("web app created (" + h5.length() + " chars of h5)");
    }
}
