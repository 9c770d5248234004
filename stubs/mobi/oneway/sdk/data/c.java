/*
 * Stand-in for the ad SDK's data store (the SDK is served by no registry): the h5 content is kept
 * in the app's files, and a reads it back into b.e.
 */
package mobi.oneway.sdk.data;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class c {
    private static File file;

    public static void a(Context context) throws IOException {
        file = new File(context.getFilesDir(), "oneway_h5.html");
        mobi.oneway.sdk.b.e.a_4 = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    public static void b(String h5) throws IOException {
        Files.write(file.toPath(), h5.getBytes(StandardCharsets.UTF_8));
    }
}
