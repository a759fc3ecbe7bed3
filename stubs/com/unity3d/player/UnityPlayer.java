// Stands in for the Unity engine's com.unity3d.player.UnityPlayer (not available outside Unity):
// only the members the plug-in calls. UnitySendMessage records every call in order, so that the
// example and the tests can read what the plug-in told the engine, and logs it.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Every UnitySendMessage call as {object, method, message}, oldest first.
     */
    public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<String[]>());

    public UnityPlayer(Context context) {
    }

    /**
     * Unity delivers this to the named GameObject's method; here no game object receives it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.d("UnityPlayer", "UnitySendMessage " + gameObject + " " + method + " " + message);
        sentMessages.add(new String[]{gameObject, method, message});
    }
}
