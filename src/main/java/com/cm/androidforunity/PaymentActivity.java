/*
 * Forwards a polling response string to the Unity object IAPUtil by calling its PayResult method.
 */
package com.cm.androidforunity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/*
 *  把支付结果交给Unity
 */
public class PaymentActivity extends Activity {

    //将轮询的响应传递给Unity
    public static void sendMessage(String response) {
        UnityPlayer.UnitySendMessage("IAPUtil", "PayResult", response);
    }
}
