/*
 * Sends plugin events to Unity. Each call names a receiver object and an event method by enum, and
 * their toString values become the object name and method name passed to
 * UnityPlayer.UnitySendMessage along with a string payload. Messages are always logged but
 * forwarded only while UnityBinder's mode is UNITY_MODE, so in DEMO_MODE they are dropped.
 */
package wedo.plugin.unity.trifork.com.pluginlib;

import com.unity3d.player.UnityPlayer;

import wedo.plugin.unity.trifork.com.pluginlib.utils.WeDoUnityLog;

public class UnityMessaging {

    private static final String TAG = UnityMessaging.class.getCanonicalName();

    /**
     * toString returns the Unity object name, so each string must match an object on the Unity
     * side for the message to arrive.
     */
    public enum UnityMessageReceiver {
        CAPTURE_RECEIVER("CaptureToolPluginCallbackReceiver"),
        EXPANSION_FILE_RECEIVER("ExpansionFilePluginCallbackReceiver"),
        NETWORK_CONNECTIVITY_RECEIVER("NetworkConnectivityPluginCallbackReceiver"),
        ANDROID_REQUEST_PERMISSIONS_RESULT("AndroidPermissionsRequestResultReceiver");

        private final String receiver;

        UnityMessageReceiver(String receiver) { this.receiver = receiver; }

        @Override
        public String toString() {
            return receiver;
        }
    }

    /**
     * toString returns the method name called on the receiver object; renaming a string breaks
     * that call on the Unity side.
     */
    public enum UnityMessageEvent {
        ON_MOUNTED_OBB ("OnMountedOBB"),
        ON_VIDEO_SELECTED_FROM_PICKER("OnVideoSelectedFromPicker"),
        ON_IMAGE_SELECTED_FROM_PICKER("OnImageSelectedFromPicker"),
        ON_VIDEO_RECORDING_START("OnVideoRecordingStart"),
        ON_VIDEO_RECORDING_END("OnVideoRecordingEnd"),
        ON_IMAGE_RECORDED("OnImageRecorded"),
        ON_PREVIEW_STARTED("OnPreviewStarted"),
        ON_NETWORK_CONNECTED("OnConnected"),
        ON_NETWORK_DISCONNECTED("OnDisconnected"),
        ON_BLUETOOTH_ENABLED("OnBluetoothEnabled"),
        ON_BLUETOOTH_NOT_ENABLED("OnBluetoothNotEnabled"),
        ON_PERMISSION_GRANTED("OnPermissionGranted"),
        ON_PERMISSION_DENIED("OnPermissionDenied");

        private final String method;

        UnityMessageEvent(String method) { this.method = method; }

        @Override
        public String toString() {
            return method;
        }
    }

    /**
     * UnitySendMessage passes one string argument to the named method, so callers must encode any
     * structured result into data.
     */
    public static void sendUnityMessage(UnityMessageReceiver receiver, UnityMessageEvent event, String data) {
        WeDoUnityLog.d(TAG + "::Sending UnityMessage: "+receiver+":"+event+":DATA:"+data);
        if(UnityBinder.getMode() == UnityBinder.Mode.UNITY_MODE) {
            UnityPlayer.UnitySendMessage(receiver.toString(), event.toString(), data);
        }
    }
}
