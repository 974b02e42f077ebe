/*
 * Runs WebActivity by hand against the local payment server, then prints the loaded URL and each
 * new toast over ten seconds of looper time before closing it. Each of the four intent extras
 * comes from the system property of the same name, and an unset property gives a null extra.
 */
package com.cm.androidforunity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import payment.PaymentServer;

//Unity's part, run as the README says
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        PaymentServer.start();
        Intent intent = new Intent();
        for (String extra : new String[] {"url", "authGlobal", "transactionId", "hashKey"}) {
            intent.putExtra(extra, System.getProperty(extra));
        }
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, intent).setup();
        System.out.println("page loaded: " + shadowOf((WebView) controller.get().findViewById(R.id.webview)).getLastLoadedUrl());
        Toast shown = null;
        // Each step sleeps 100 ms of real time for the background poll, then runs 100 ms of queued
        // main-looper work, so 100 steps cover 10 s.
        for (int i = 0; i < 100; i++) { //10 s of looper time
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // Toasts are compared by identity, so each one prints once even if its text repeats.
            if (ShadowToast.getLatestToast() != shown) {
                shown = ShadowToast.getLatestToast();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
    }
}
