package com.onevcat.uniwebview;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Stand-in for UniWebView's plug-in activity, which is Unity's player activity (a Unity asset
 * that no registry serves). Like Unity's player, it makes itself UnityPlayer.currentActivity.
 */
public class AndroidPlugin extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
