/*
 * Configures the SDK on a thread of its own through a chain of steps that all share one config
 * object. The first step resets state, then either loads the remote configuration (b), loads the
 * web bundle (e_2) and creates the web app (c), or goes straight to creating it. A failed load is
 * retried after ten-second pauses (h), then waits for a connectivity event (f); the reset and
 * create steps fail at once through d, which reports INITIALIZE_FAILED. However the chain ends,
 * run logs the total time and calls Downloader.a().
 */
package mobi.oneway.sdk.a;

import android.os.ConditionVariable;

import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.common.f.n;
import mobi.oneway.sdk.common.f.r;
import mobi.oneway.sdk.common.f.v;
import mobi.oneway.sdk.utils.download.Downloader;

/**
 * Runs the SDK configuration as a chain of steps; each step returns the next one,
 * until a step returns null or the thread is interrupted.
 */
class e extends Thread {

    private static void log(String message) {
        r.a("Oneway Sdk config: " + message);
    }

    @Override
    public void run() {
        r.a("ConfigTask running...");

        // One config object is created here and handed from step to step, so data loaded in b is
        // what e_2 and c use.
        a nextProcess = new g(new mobi.oneway.sdk.b.b());

        // Interruption is only checked between steps; a running step finishes first, except that h
        // wakes early from its sleep.
        while (nextProcess != null && !isInterrupted()) {
            long start = System.currentTimeMillis();
            String procName = nextProcess.getClass().getSimpleName();
            nextProcess = nextProcess.a();

            long spendTime = System.currentTimeMillis() - start;
            r.a("Init process " + procName + " spend time: " + spendTime + "ms");
        }

        // Total time is measured from mobi.oneway.sdk.a.h.a_4, not from when this thread started.
        r.a("Oneway Sdk config finish, spend time: " + (System.currentTimeMillis() - mobi.oneway.sdk.a.h.a_4) + " ms");
        // Runs after success, failure or interruption alike.
        Downloader.a();

        r.a("ConfigTask end, nextProcess: " + nextProcess + ", isCancelled: " + isInterrupted());
    }

    private static abstract class a {
        public abstract a a();
    }

    // Final step on failure: reports the initialization error and ends the chain.
    static class d extends a {
        String reason;
        Throwable cause;

        d(String reason, Throwable cause) {
            this.reason = reason;
            this.cause = cause;
        }

        @Override
        public a a() {
            r.d("Oneway Sdk config: halting config in " + reason + ": " + cause);
            // Passes the failure to d.a as INITIALIZE_FAILED; returning null then ends the loop in
            // run.
            mobi.oneway.sdk.a.d.a(OnewaySdkError.INITIALIZE_FAILED, "Config failed in " + reason + ": " + this.cause);
            return null;
        }
    }

    // First step: resets state and decides whether the configuration must be loaded.
    private static class g extends a {
        private mobi.oneway.sdk.b.b config;

        g(mobi.oneway.sdk.b.b config) {
            this.config = config;
        }

        @Override
        public a a() {
            try {
                mobi.oneway.sdk.data.c.a(mobi.oneway.sdk.b.a.b());
                mobi.oneway.sdk.a.c.a(mobi.oneway.sdk.b.a.b());
                // Goes to loading (b) only when b.e.a_4 is null and n.a rejects b.e.b(); otherwise
                // it skips to creating (c).
                if (mobi.oneway.sdk.b.e.a_4 == null && !n.a(mobi.oneway.sdk.b.e.b())) {
                    return new b(this.config);
                }
                return new c(this.config);
            } catch (Throwable t) {
                return new d("ConfigProcessReset", t);
            }
        }
    }

    // Waits ten seconds, then repeats the given step.
    private static class h extends a {
        a next;

        h(a next) {
            this.next = next;
        }

        @Override
        public a a() {
            log("retrying in 10 seconds");
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                r.a("Config retry interrupted", e);
                Thread.currentThread().interrupt(); // keeps the flag for the loop in run()
            }
            // The same step is returned even when interrupted; the loop in run then sees the flag
            // and stops.
            return next;
        }
    }

    // Waits up to a minute for a connection event before repeating the given step.
    private static class f extends a {
        private a next;
        private Throwable error;

        f(Throwable error, a next) {
            this.error = error;
            this.next = next;
        }

        @Override
        public a a() {
            r.d("Oneway Sdk config error: "
                    + this.error + ", waiting for connection events");
            final ConditionVariable condition = new ConditionVariable();
            // The callback opens the gate on any connectivity event, whether isAvailable is true
            // or false.
            v.a(new v.d() {
                @Override
                public void a(boolean isAvailable) {
                    condition.open();
                }
            });
            // block returns true only if the gate opened within 60000 ms; otherwise the chain ends
            // through d.
            if (condition.block(60000)) {
                return next;
            }
            return new d("network error", new Exception(
                    "No connected events within the timeout!"));
        }
    }

    private static class b extends a {
        private int retries = 0;
        private mobi.oneway.sdk.b.b config;

        b(mobi.oneway.sdk.b.b config) {
            this.config = config;
        }

        @Override
        public a a() {
            e.log("load configuration from "
                    + "https://ads.oneway.mobi/webview/2.3.1/release/config.json");
            try {
                this.config.e();
                return new e_2(this.config);
            } catch (Throwable t) {
                r.a("Exception on load config.", t);
                // Trace: the first failure (retries 0) and second (retries 1) each pause 10 s via
                // h, and the third goes to f; f returns this same object with retries still 2, so
                // every later failure waits for a connection without pausing.
                if (retries >= 2) {
                    return new f(t, this);
                }
                retries++;
                return new h(this);
            }
        }
    }

    private static class e_2 extends a {
        private mobi.oneway.sdk.b.b config;
        private int retries = 0;

        e_2(mobi.oneway.sdk.b.b config) {
            this.config = config;
        }

        @Override
        public a a() {
            e.log("loading h5 from " + this.config.b());
            try {
                mobi.oneway.sdk.a.d.a(this.config);
                mobi.oneway.sdk.a.d.c();
                // After the bundle loads, creation follows; the counting here works as in b, with
                // up to two ten-second retries.
                return new c(this.config);
            } catch (Throwable t) {
                r.a("Exception on config process Load Web.", t);
                if (retries >= 2) {
                    return new f(t, this);
                }
                retries++;
                return new h(this);
            }
        }
    }

    private static class c extends a {
        private mobi.oneway.sdk.b.b config;

        c(mobi.oneway.sdk.b.b config) {
            this.config = config;
        }

        @Override
        public a a() {
            e.log("creating h5");
            try {
                mobi.oneway.sdk.c.a.a(this.config);
                // Success returns null, which ends the chain; a failure here is reported through d
                // at once, with no retry.
                return null;
            } catch (Throwable t) {
                r.a("Exception on config process Create.", t);
                return new d("Create webapp", t);
            }
        }
    }
}
