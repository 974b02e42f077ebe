/*
 * Stand-in for Unity's engine, the host that loads this plug-in and is not rebuilt here.
 * UnitySendMessage prints each call on one line and keeps it in messages for the tests.
 */
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + " " + method + " " + message;
        System.out.println(line);
        messages.add(line);
    }
}
