/*
 * Stand-in for the ad SDK's settings (the SDK is served by no registry). The configuration
 * address is the system property oneway.config; by default the stand-in server on this machine.
 */
package mobi.oneway.sdk.b;

public class e {
    /** The h5 content cached by an earlier start, or null. */
    public static String a_4;

    public static String b() {
        return System.getProperty("oneway.config", "http://127.0.0.1:8765/oneway/config.json");
    }
}
