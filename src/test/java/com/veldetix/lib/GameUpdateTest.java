package com.veldetix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.veldetix.lib.h5sdk.H5Sdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The game update, run from the app's launcher activity against a game server at game_url. */
@RunWith(RobolectricTestRunner.class)
public class GameUpdateTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Keyed by encoded request path, e.g. "/xiaoyifei_game/js/main.js"; the dispatcher reads it on
     * every request, so tests may add entries after serve has started.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Written from the server's threads and read on the test thread, hence a copy-on-write list.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();

    /** Idles the main looper until done, for 10 s at most. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is checked before each idle, and the sleep gives OkHttp and server threads
        // time to work, since idle only runs tasks already queued on the main looper.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Starts the manifest's launcher activity as a fresh process would, with no update running. */
    public static Activity launch() throws Exception {
        // Clears GameUpdate's static gInstance by reflection, so state from an earlier launch in
        // the same test does not carry into this one.
        Field instance = GameUpdate.class.getDeclaredField("gInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        // The launcher class comes from the manifest instead of being named, so VivoListenerTest
        // can cast the result to MainActivity; setup() runs create, start and resume.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup().get();
    }

    public static String loadedPage(Activity activity) {
        // Null until checkReady has loaded a page, which is the condition every waitFor here
        // polls.
        return shadowOf(((GameActivity) activity).webView).getLastLoadedUrl();
    }

    private void serve(String version, String... gameFiles) throws Exception {
        files.put("/xiaoyifei_game/gameVersion.js", version.getBytes(StandardCharsets.UTF_8));
        files.put("/xiaoyifei_game/newgmx.min.js", "var gmx;".getBytes(StandardCharsets.UTF_8));
        files.put("/veldetix/xyf_roleanim/packed/roleInfo.js", "var roles;".getBytes(StandardCharsets.UTF_8));
        // Each listed file's body is its own name; e.g. "js/main.js" is served at
        // /xiaoyifei_game/js/main.js with those ten bytes.
        for (String f : gameFiles) files.put("/xiaoyifei_game/" + f, f.getBytes(StandardCharsets.UTF_8));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath();
                requested.add(path);
                // Unlisted paths get a 404, which is how the failure test leaves listed files and
                // the zip missing.
                byte[] body = files.get(path);
                // a little slower than the UI thread, as a real server is
                return (body == null ? new MockResponse().setResponseCode(404).setBody("Not Found")
                        : new MockResponse().setBody(new Buffer().write(body))).setHeadersDelay(100, TimeUnit.MILLISECONDS);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 8765);
    }

    private File cached(String path) {
        return new File(H5Sdk.shared().getCachePath(), path);
    }

    private SharedPreferences setting() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    /**
     * Engine version 1, code version 1, zip version 1.0 and two files to fetch; tests derive
     * variants with replace, e.g. "1.0" to "2.5" for a new zip.
     */
    private static final String GAME = "{\"newgmx\":1,\"gamecode\":1,\"zip\":1.0,\"files\":[\"index.html\",\"js/main.js\"]}";

    @Test
    public void firstLaunchCachesTheGameAndStartsIt() throws Exception {
        serve(GAME, "index.html", "js/main.js");
        Activity activity = launch();
        assertTrue(activity.getApplication() instanceof JPushApplication);
        waitFor(() -> loadedPage(activity) != null);

        assertEquals("file://" + cached("xiaoyifei_game/index.html"), loadedPage(activity));
        for (String f : new String[]{"xiaoyifei_game/newgmx.min.js", "xiaoyifei_game/js/main.js", "veldetix/xyf_roleanim/packed/roleInfo.js"})
            assertTrue(f, cached(f).isFile());
        // A first update stores the served versions, 1 and 1, under gmx.version and gmc.version.
        assertEquals(1, setting().getInt("gmx.version", 0));
        assertEquals(1, setting().getInt("gmc.version", 0));
        // The progress dialog has to exist and be dismissed by the time the game page has loaded.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress);
        assertFalse(progress.isShowing());
    }

    @Test
    public void keptVersionsDownloadNothingUntilTheCacheIsCleaned() throws Exception {
        serve(GAME, "index.html", "js/main.js");
        Activity first = launch();
        waitFor(() -> loadedPage(first) != null);
        requested.clear();

        Activity again = launch();
        waitFor(() -> loadedPage(again) != null);
        // Stored versions equal the served ones, so the second launch fetches gameVersion.js and
        // nothing else.
        assertEquals(List.of("/xiaoyifei_game/gameVersion.js"), requested);

        // Deleting cached files while the preferences still hold versions makes the next launch
        // detect the cleaned cache and toast during launch, before any waiting.
        cached("xiaoyifei_game/newgmx.min.js").delete();
        cached("xiaoyifei_game/js/main.js").delete();
        Activity cleaned = launch();
        assertEquals("游戏资源被清理，重新更新中...", ShadowToast.getTextOfLatestToast());
        waitFor(() -> loadedPage(cleaned) != null);
        assertTrue(cached("xiaoyifei_game/newgmx.min.js").isFile());
        assertTrue(cached("xiaoyifei_game/js/main.js").isFile());
    }

    @Test
    public void aNewZipVersionAddsTheResourceZipToTheCache() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("xiaoyifei_game/res/stage1.json"));
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        // The zip is looked up at appzip/res.<zip version>.zip, so version 2.5 asks for
        // res.2.5.zip.
        files.put("/xiaoyifei_game/appzip/res.2.5.zip", zip.toByteArray());
        serve(GAME.replace("1.0", "2.5"), "index.html", "js/main.js");
        Activity activity = launch();
        waitFor(() -> loadedPage(activity) != null);

        assertTrue(requested.contains("/xiaoyifei_game/appzip/res.2.5.zip"));
        // A zip entry's path maps straight onto the cache path, and the float zip.version advances
        // to 2.5.
        assertEquals("{}", new String(Files.readAllBytes(cached("xiaoyifei_game/res/stage1.json").toPath()), StandardCharsets.UTF_8));
        assertEquals(2.5f, setting().getFloat("zip.version", 0), 0);
    }

    @Test
    public void failuresAreToldAndTheGameStillStarts() throws Exception {
        // serve has not been called, so nothing listens on the port and the version check itself
        // fails; the page still loads.
        Activity offline = launch();
        waitFor(() -> loadedPage(offline) != null);
        assertEquals("检测游戏更新失败!", ShadowToast.getTextOfLatestToast());

        serve(GAME); // neither listed file is on the server
        Activity missing = launch();
        waitFor(() -> loadedPage(missing) != null);
        assertEquals("更新代码出现异常!", ShadowToast.getTextOfLatestToast());
        // A 404 leaves neither the file nor its .part behind, because H5Sdk deletes the part on
        // failure.
        assertFalse(cached("xiaoyifei_game/js/main.js").exists());
        assertFalse(cached("xiaoyifei_game/js/main.js.part").exists());

        // A listed path that climbs out of the game folder with "../" must never be requested, and
        // gmc.version must stay 0 so the code update is not recorded.
        files.put("/xiaoyifei_game/gameVersion.js", GAME.replace("js/main.js", "../../../evil.js").getBytes(StandardCharsets.UTF_8));
        Activity outside = launch();
        waitFor(() -> loadedPage(outside) != null);
        assertEquals("更新代码出现异常!", ShadowToast.getTextOfLatestToast());
        assertFalse(requested.stream().anyMatch(p -> p.contains("evil")));
        assertEquals(0, setting().getInt("gmc.version", 0));

        files.put("/xiaoyifei_game/gameVersion.js", GAME.replace("1.0", "2.5").getBytes(StandardCharsets.UTF_8));
        Activity noZip = launch(); // res.2.5.zip is missing on the server
        waitFor(() -> loadedPage(noZip) != null);
        assertTrue(ShadowToast.showedToast("下载资源包异常！!"));
        // A failed zip download must not store 2.5; the 1.0 default also passes if no zip version
        // was stored earlier.
        assertEquals(1.0f, setting().getFloat("zip.version", 1.0f), 0);
    }

    @After
    public void stop() throws Exception {
        // Frees the fixed port for the next test; it also runs after the test that never starts
        // the server.
        server.shutdown();
    }
}
