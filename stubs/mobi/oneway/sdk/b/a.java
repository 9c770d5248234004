/* Stand-in for the ad SDK's context holder (the SDK is served by no registry). */
package mobi.oneway.sdk.b;

import android.content.Context;

public class a {
    public static Context a;

    public static Context b() {
        return a;
    }
}
