/* Stand-in for the ad SDK's logger (the SDK is served by no registry): writes to the Android log. */
package mobi.oneway.sdk.common.f;

import android.util.Log;

public class r {
    private static final String TAG = "OnewaySdk";

    public static void a(String message) {
        Log.d(TAG, message);
    }

    public static void a(String message, Throwable t) {
        Log.d(TAG, message, t);
    }

    public static void d(String message) {
        Log.e(TAG, message);
    }
}
