/*
 * Stand-in for the ad SDK's connection watcher (the SDK is served by no registry): each
 * connectivity broadcast is passed to every listener registered so far.
 */
package mobi.oneway.sdk.common.f;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class v {
    public interface d {
        void a(boolean isAvailable);
    }

    private static final List<d> listeners = new CopyOnWriteArrayList<>();
    private static BroadcastReceiver receiver;

    public static synchronized void a(d listener) {
        listeners.add(listener);
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                for (d l : listeners) l.a(available);
            }
        };
        mobi.oneway.sdk.b.a.b().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
