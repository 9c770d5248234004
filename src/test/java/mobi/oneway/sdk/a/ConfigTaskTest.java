/*
 * Checks the ad SDK's configuration task against a MockWebServer whose config URL is supplied
 * through the "oneway.config" system property. The order of steps is read from the "Init process"
 * lines logged under "OnewaySdk" and joined with commas. Each test takes the thread returned by
 * the init call and joins or interrupts it, and the server can drop the first N config requests to
 * force retries and a wait for connectivity.
 */
package mobi.oneway.sdk.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.veldetix.lib.GameUpdateTest;

import java.util.List;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The ad SDK's configuration task, started by the SDK's init against a local server. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTaskTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Config requests still to drop; each config request decrements it, so serve(3) drops three
     * and answers the fourth.
     */
    private int refused;

    private void serve(int refuseFirst) throws Exception {
        refused = refuseFirst;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Config requests get JSON naming the server's h5.html, and every other path gets
                // a small HTML page.
                if (request.getPath().endsWith("config.json"))
                    return refused-- > 0 ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
                            : new MockResponse().setBody("{\"h5\":\"" + server.url("/h5.html") + "\"}");
                return new MockResponse().setBody("<html>ads</html>");
            }
        });
        // Has to be set before the init call so the task reads the local URL; stop() clears it so
        // it cannot leak into other tests.
        System.setProperty("oneway.config", server.url("/config.json").toString());
    }

    private static List<String> log() {
        return ShadowLog.getLogsForTag("OnewaySdk").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static String steps() {
        // Takes the third space-separated word, so a line "Init process b ..." contributes "b".
        return log().stream().filter(m -> m.startsWith("Init process ")).map(m -> m.split(" ")[2]).collect(Collectors.joining(","));
    }

    /** Waits until a log line contains text, for timeoutMs at most. */
    private static void awaitLog(String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Polls only the log and never idles the main looper, unlike GameUpdateTest.waitFor.
        while (log().stream().noneMatch(m -> m.contains(text))) {
            assertTrue("no log line: " + text, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @After
    public void stop() throws Exception {
        System.clearProperty("oneway.config");
        server.shutdown();
    }

    @Test
    public void theChainLoadsTheConfigurationAndCreatesTheWebApp() throws Exception {
        serve(0);
        h.a(RuntimeEnvironment.getApplication()).join(10000);
        assertEquals("g,b,e_2,c", steps());
        assertTrue(log().contains("ConfigTask end, nextProcess: null, isCancelled: false"));
        assertFalse(log().stream().anyMatch(m -> m.contains("INITIALIZE_FAILED")));
    }

    @Test
    public void noConfigurationAndNothingCachedFailsTheInit() throws Exception {
        // An empty property gives no configuration to load, and with nothing cached the chain has
        // to end in INITIALIZE_FAILED.
        System.setProperty("oneway.config", "");
        h.a(RuntimeEnvironment.getApplication()).join(10000);
        assertEquals("g,c,d", steps());
        assertTrue(log().stream().anyMatch(m -> m.startsWith("onSdkError INITIALIZE_FAILED: Config failed in Create webapp")));
    }

    @Test
    public void anUnreachableConfigurationIsRetriedThenAwaitsAConnection() throws Exception {
        serve(3);
        Thread task = h.a(RuntimeEnvironment.getApplication());
        // Three dropped requests use up the retries, which wait between tries, hence the 30 s
        // budget; the task then waits for connectivity.
        awaitLog("waiting for connection events", 30000);
        assertEquals("g,b,h,b,h,b", steps());
        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The step logs before it registers its listener.
        GameUpdateTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(connected));
        // After the connectivity broadcast the chain loads the config and finishes, appending its
        // remaining steps to the earlier ones.
        RuntimeEnvironment.getApplication().sendBroadcast(connected);
        shadowOf(Looper.getMainLooper()).idle();
        task.join(10000);
        assertEquals("g,b,h,b,h,b,f,b,e_2,c", steps());
        assertTrue(log().contains("ConfigTask end, nextProcess: null, isCancelled: false"));
    }

    @Test
    public void anInterruptDuringARetryStopsTheChain() throws Exception {
        serve(3);
        Thread task = h.a(RuntimeEnvironment.getApplication());
        awaitLog("retrying in 10 seconds", 10000);
        // An interrupt while the task waits to retry has to end the thread within 5 s after one
        // retry step and log the task as cancelled.
        task.interrupt();
        task.join(5000);
        assertFalse(task.isAlive());
        assertEquals("g,b,h", steps());
        assertTrue(log().stream().anyMatch(m -> m.endsWith("isCancelled: true")));
    }
}
