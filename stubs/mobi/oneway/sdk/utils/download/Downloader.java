/* Stand-in for the ad SDK's downloader (the SDK is served by no registry). */
package mobi.oneway.sdk.utils.download;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Downloader {
    /** Reads the address's whole content. */
    public static String b(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Ends the SDK's downloads; each download here ends with its call, so nothing is left. */
    public static void a() {
    }
}
