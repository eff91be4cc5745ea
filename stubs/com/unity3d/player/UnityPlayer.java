/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which the Unity player supplies in a game.
 * It holds the two members the bridge reaches by reflection: the current activity, and
 * UnitySendMessage, which prints each message on one line (object, method, payload) and keeps it
 * in MESSAGES so that the example and the tests can read what the game received.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Each entry is {gameObject, method, message}, in the order the messages arrived.
     */
    public static final List<String[]> MESSAGES = new CopyOnWriteArrayList<String[]>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + " " + method + " " + message);
        MESSAGES.add(new String[]{gameObject, method, message});
    }
}
