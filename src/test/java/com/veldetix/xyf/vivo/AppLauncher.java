package com.veldetix.xyf.vivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.veldetix.lib.GameUpdateTest;

import mobi.oneway.sdk.a.h;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric as Android does (README's start and ad SDK example), printing
 * its log; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void game() throws Exception {
        ShadowLog.stream = System.out;
        Activity activity = GameUpdateTest.launch();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        try {
            GameUpdateTest.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        } finally {
            System.out.println("WebView page: " + shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void adSdk() throws Exception {
        ShadowLog.stream = System.out;
        h.a(RuntimeEnvironment.getApplication()).join(120000);
    }
}
