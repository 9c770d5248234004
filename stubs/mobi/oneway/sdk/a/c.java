/* Stand-in for the ad SDK's session reset (the SDK is served by no registry): logs it. */
package mobi.oneway.sdk.a;

import android.content.Context;

import mobi.oneway.sdk.common.f.r;

public class c {
    public static void a(Context context) {
        r.a("session reset for " + context.getPackageName());
    }
}
