package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine, which is not rebuilt here: each message meant for a game object
 * goes to the log under the tag "Unity", where a run can read it.
 */
public final class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String object, String method, String text) {
        // Unlike Unity, nothing is delivered to any game object.
        Log.i(TAG, object + "." + method + "(" + text + ")");
    }
}
