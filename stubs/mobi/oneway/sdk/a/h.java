/*
 * Stand-in for the ad SDK's init (the SDK is served by no registry): records the start time,
 * keeps the application context and starts the configuration task e.
 */
package mobi.oneway.sdk.a;

import android.content.Context;

public class h {
    public static long a_4;

    public static Thread a(Context context) {
        a_4 = System.currentTimeMillis();
        mobi.oneway.sdk.b.a.a = context.getApplicationContext();
        Thread task = new e();
        task.start();
        return task;
    }
}
