package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player (an engine, not rebuilt here). It holds the current activity, as
 * Unity's player activity sets it, and logs each message sent to a GameObject under the tag
 * "UnityPlayer" as "gameObject|method|data", so runs and tests can read them back.
 */
public class UnityPlayer {

    public static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String data) {
        Log.i(TAG, gameObject + "|" + method + "|" + data);
    }
}
