/* Stand-in for the ad SDK's string check (the SDK is served by no registry). */
package mobi.oneway.sdk.common.f;

public class n {
    /** Whether s is null or empty. */
    public static boolean a(String s) {
        return s == null || s.isEmpty();
    }
}
