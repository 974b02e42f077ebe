/*
 * Drives WebActivity under Robolectric against PaymentServer, which returns PaymentServer.answer
 * for each poll and records every query. launch resets that shared static state and Unity's
 * message list before each start, because several tests launch more than once. idleUntil then lets
 * the background request finish. Handler message 1 is treated as the queued next poll: it is
 * present after an unpaid answer and absent after closing or a final state.
 */
package com.cm.androidforunity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import payment.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private ActivityController<WebActivity> controller;
    private WebActivity activity;

    //Unity's part: start WebActivity with the four extras, the server answering answer
    private WebView launch(String answer) throws Exception {
        PaymentServer.start();
        PaymentServer.answer = answer;
        PaymentServer.queries.clear();
        UnityPlayer.messages.clear();
        controller = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", "https://pay.example/page")
                .putExtra("authGlobal", "AUTH").putExtra("transactionId", "TX").putExtra("hashKey", "KEY")).setup();
        activity = controller.get();
        return activity.findViewById(R.id.webview);
    }

    //the poll's answer comes back on the main looper
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Runs up to 200 rounds of 25 ms, about five seconds, which gives the HTTP thread time and
        // then runs its posted result on the main looper; the closing assert fails on timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void showsThePaymentPage() throws Exception {
        WebView webview = launch(PaymentServer.UNPAID);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals("https://pay.example/page", shadowOf(webview).getLastLoadedUrl());
        assertTrue(webview.getSettings().getJavaScriptEnabled());
        boolean[] cancelled = {false};
        // A handler whose cancel sets a flag shows that the client cancels the load on an SSL
        // error instead of proceeding.
        shadowOf(webview).getWebViewClient().onReceivedSslError(webview, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void thePageClosesItself() throws Exception {
        Object js = shadowOf(launch(PaymentServer.UNPAID)).getJavascriptInterface("js");
        // Invokes closeActivity on the object registered as js, as page script would.
        js.getClass().getMethod("closeActivity").invoke(js);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingStopsPollingAndTellsUnity() throws Exception {
        launch(PaymentServer.UNPAID);
        idleUntil(() -> activity.handler.hasMessages(1));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(activity.handler.hasMessages(1));
        assertEquals(List.of("IAPUtil ClosePayWebView finish"), UnityPlayer.messages);
        //closed while a poll is in flight: its unpaid answer queues no poll
        Runnable[] poll = {null};
        // Capturing the AsyncTask runnable instead of running it keeps the poll in flight until
        // after destroy.
        ShadowPausedAsyncTask.overrideExecutor(r -> poll[0] = r);
        launch(PaymentServer.UNPAID);
        controller.pause().stop().destroy();
        // Running it now delivers the unpaid answer to the destroyed activity.
        poll[0].run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.handler.hasMessages(1));
    }

    @Test
    public void aFinalStateGoesToUnity() throws Exception {
        for (String state : new String[] {"PAY_CONFIRM", "PAY_FAILED"}) {
            // Swaps the state inside the nested JSON string and keeps the rest of UNPAID.
            String answer = PaymentServer.UNPAID.replace("UNPAID", state);
            launch(answer);
            idleUntil(() -> UnityPlayer.messages.contains("IAPUtil PayResult " + answer));
            // Exactly one query shows that a final state stops after the first poll; the query
            // carries AUTH and TX from the extras plus a sign.
            assertEquals(List.of("authCode=AUTH&orderSuccess=0&tradeSeq=TX&sign=c5fd837604bdf5779d7207b014f22cca"),
                    PaymentServer.queries);
            assertEquals("Polling Complete", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.handler.hasMessages(1));
        }
    }

    @Test
    public void anUnpaidOrderPollsAgainAfterThreeSeconds() throws Exception {
        launch(PaymentServer.UNPAID);
        idleUntil(() -> activity.handler.hasMessages(1));
        // 2999 ms leaves the poll queued with one query, and one more ms fires it, which pins the
        // delay at 3000 ms of looper time.
        ShadowLooper.idleMainLooper(2999, TimeUnit.MILLISECONDS);
        assertTrue(activity.handler.hasMessages(1));
        assertEquals(1, PaymentServer.queries.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        idleUntil(() -> PaymentServer.queries.size() == 2);
    }

    @Test
    public void anEmptyOrBrokenAnswerEndsPolling() throws Exception {
        // An empty body toasts Network Error and an unparsable one toasts Server Error; neither
        // queues another poll.
        for (String[] answerAndToast : new String[][] {{"", "Network Error"}, {"{", "Server Error"}}) {
            launch(answerAndToast[0]);
            idleUntil(() -> answerAndToast[1].equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(activity.handler.hasMessages(1));
        }
    }
}
