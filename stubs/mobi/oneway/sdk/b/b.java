/*
 * Stand-in for the ad SDK's configuration (the SDK is served by no registry): a JSON object
 * {"h5": address} loaded from the address that b.e gives.
 */
package mobi.oneway.sdk.b;

import mobi.oneway.sdk.utils.download.Downloader;

import org.json.JSONObject;

public class b {
    private String h5;

    public void e() throws Exception {
        h5 = new JSONObject(Downloader.b(e.b())).getString("h5");
    }

    /** The h5 content's address. */
    public String b() {
        return h5;
    }
}
