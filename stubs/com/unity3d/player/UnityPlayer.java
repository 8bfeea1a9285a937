// Stand-in for Unity's player class (com.unity3d.player.UnityPlayer), which only Unity's Android
// build provides: it holds the current activity and keeps each message sent to a game object, so
// that the example can print them and the tests can read them. Not part of the plug-in's jar.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as {gameObject, method, message}, oldest first. */
    public static final List<String[]> messages = new ArrayList<>();

    private UnityPlayer() {}

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[] {gameObject, method, message});
    }
}
