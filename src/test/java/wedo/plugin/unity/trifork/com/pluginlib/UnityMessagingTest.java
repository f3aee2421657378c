/*
 * Sends one message in each mode and compares what reaches Unity's log tag with what only goes to
 * the general log.
 */
package wedo.plugin.unity.trifork.com.pluginlib;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Arrays;

import wedo.plugin.unity.trifork.com.pluginlib.UnityMessaging.UnityMessageEvent;
import wedo.plugin.unity.trifork.com.pluginlib.UnityMessaging.UnityMessageReceiver;

/**
 * UNITY_MODE sends messages to Unity's GameObjects, DEMO_MODE only logs them.
 */
public class UnityMessagingTest extends PluginTestSupport {

    @Test
    public void unityModeSendsAndDemoModeOnlyLogs() {
        UnityMessaging.sendUnityMessage(UnityMessageReceiver.CAPTURE_RECEIVER, UnityMessageEvent.ON_IMAGE_RECORDED, "/p/a.jpg");
        // The mode is static, and the base class resets it to UNITY_MODE, so the first send above
        // runs in Unity mode.
        UnityBinder.setMode(UnityBinder.Mode.DEMO_MODE);
        UnityMessaging.sendUnityMessage(UnityMessageReceiver.NETWORK_CONNECTIVITY_RECEIVER, UnityMessageEvent.ON_NETWORK_CONNECTED, "wifi");

        assertEquals(Arrays.asList("CaptureToolPluginCallbackReceiver|OnImageRecorded|/p/a.jpg"), unityMessages());
        // Demo mode logs with colons and a DATA marker, not the pipe format Unity receives.
        assertTrue(logged("NetworkConnectivityPluginCallbackReceiver:OnConnected:DATA:wifi"));
    }
}
