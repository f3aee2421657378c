/*
 * Runs the plug-in end to end under Robolectric as a single test method, printing each result to
 * standard output. Shadow classes stand in for storage, the camera, the Bluetooth adapter and the
 * surface window, and a HubStandIn plays the hub. Every SDK listener is a dynamic proxy that
 * prints the callback it receives, so the output interleaves commands with the callbacks they
 * trigger. The main looper is idled after each asynchronous step so that posted work runs before
 * the next step reads its result. Last, the messages logged under the UnityPlayer tag are printed.
 */
package wedo.plugin.unity.trifork.com.pluginlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import dk.alnolin.devicesdk.device.DeviceCallbackListener;
import dk.alnolin.devicesdk.device.DeviceInfo;
import dk.alnolin.devicesdk.device.DeviceManagerCallbackListener;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.device.LegoDeviceManager;
import dk.alnolin.devicesdk.device.LegoDeviceManagerImpl;
import dk.alnolin.devicesdk.hub.HubStandIn;
import dk.alnolin.devicesdk.services.LegoService;
import dk.alnolin.devicesdk.services.MotionSensor;
import dk.alnolin.devicesdk.services.Motor;
import dk.alnolin.devicesdk.services.ServiceCallbackListener;
import dk.alnolin.devicesdk.unity.WrapperSerialization;
import dk.alnolin.devicesdk.utils.ByteUtils;
import wedo.plugin.unity.trifork.com.pluginlib.utils.AndroidUtils;
import wedo.plugin.unity.trifork.com.pluginlib.utils.FileUtils;

/**
 * Plays the Unity host's part under Robolectric, as the Unity app would. It starts
 * MainActivity from the manifest, calls the plug-in's entry points, scans for the hub stand-in,
 * connects, drives a motor, reads a sensor, and prints what comes back. Run it with
 * {@code mvn -B -q test -Dtest=PluginExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    /**
     * Turns SDK devices and services into maps and then into JSON strings for printing.
     */
    private final WrapperSerialization json = new WrapperSerialization();

    @Test
    public void run() throws Exception {
        // The phone: one shared storage folder, a back camera, Bluetooth on, and the app's
        // expansion file as a store installs it.
        File storage = PluginTestSupport.EXTERNAL;
        // Both external-storage roots resolve to the same folder, so any path the plug-in derives
        // from either one lands under storage.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        ShadowEnvironment.addExternalDir("volume");
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing.
        ShadowCamera.addCameraInfo(0, back);
        PluginTestSupport.zip(new File(AndroidUtils.getObbLocation()), "assets/projects/p1/index.html", "<h1>Project 1</h1>");

        print("== Unity starts the activity");
        // setup() takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        print("== Unity calls the plug-in");
        print("loadStringFromJarPath: " + FileUtils.loadStringFromJarPath(
                "content://" + WeDoContentProvider.AUTHORITY + "/projects/p1/index.html"));
        File project = new File(storage, "project");
        // The folder is created first so that the gallery, capture and PDF paths below point into
        // a folder that exists.
        project.mkdirs();
        UnityBinder.openGallery(activity, project.getAbsolutePath(), true);
        // Each started() call takes the next intent the activity started, so it must come right
        // after the call whose intent it reports.
        print("openGallery started: " + started(activity));
        UnityBinder.startPreview(activity);
        // Must run after startPreview has added its SurfaceView, because without a window the
        // surface never reports a size.
        showPreviewSurface(activity);
        UnityBinder.captureImage(activity, new File(project, "photo.jpg").getAbsolutePath());
        File pdf = new File(project, "guide.pdf");
        // Only a PDF header is written, so the file exists and has content when it is handed to
        // the plug-in.
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
        UnityBinder.presentPDFToExternalApp(activity, pdf.getAbsolutePath());
        print("presentPDFToExternalApp started: " + started(activity));
        UnityBinder.mountExpansionFile(activity);
        // Runs the tasks that the calls above posted to the main looper.
        ShadowLooper.idleMainLooper();

        print("== Unity drives the hub");
        // Bluetooth is switched on in the shadow adapter before the scan starts.
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        HubStandIn hub = new HubStandIn("90:84:2B:00:00:01", "Hub");
        LegoDeviceManager manager = LegoDeviceManagerImpl.getInstance();
        manager.registerCallbackListener(listener(DeviceManagerCallbackListener.class));
        manager.scan(activity);
        ShadowLooper.idleMainLooper();
        hub.advertise(-48);
        print("devices: " + json.mapToJSONString(json.serializeDevices(manager.allDevices())));

        // get(0) throws IndexOutOfBoundsException if the scan found no device.
        LegoDevice device = manager.allDevices().get(0);
        device.registerCallbackListener(listener(DeviceCallbackListener.class));
        manager.connectToDevice(activity, device);
        ShadowLooper.idleMainLooper();
        // The casts below take service 0 as the motor and service 1 as the motion sensor; any
        // other order in the service list raises ClassCastException.
        hub.attachIO(1, 0, 0x01);
        hub.attachIO(2, 1, 0x23);
        for (LegoService service : device.getServices()) {
            service.registerCallbackListener(listener(ServiceCallbackListener.class));
        }
        Motor motor = (Motor) device.getServices().get(0);
        MotionSensor sensor = (MotionSensor) device.getServices().get(1);

        // last() then shows the bytes this call put on the hub's output command characteristic.
        motor.run(Motor.MotorDirection.MOTOR_DIRECTION_RIGHT, 50);
        print("motor command on the hub: " + ByteUtils.toHexString(last(hub, HubStandIn.OUTPUT_COMMAND)));
        // The value format is sent before the value, so that the value 4.0, written as a
        // little-endian float, is read against that format.
        hub.sendValueFormat(2, 0x23, 0, 1, 2, true, 4);
        hub.sendValue(2, ByteUtils.byteArrayFromFloatLE(4f));
        print("motion sensor distance: " + sensor.getDistance());
        print("device: " + json.mapToJSONString(json.serializeDevice(device)));
        print("motor: " + json.mapToJSONString(json.serializeServiceWithData(motor)));
        print("motion sensor: " + json.mapToJSONString(json.serializeServiceWithData(sensor)));

        print("== Messages Unity got");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            print(item.msg);
        }
    }

    /**
     * A listener of the given type that prints each callback with its arguments.
     */
    private <T> T listener(Class<T> type) {
        // Methods declared by Object, such as equals, hashCode and toString, go to this
        // PluginExample instance, so each proxy behaves as an ordinary object in sets and logs.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            StringBuilder line = new StringBuilder(type.getSimpleName() + "." + method.getName() + "(");
            for (int i = 0; i < args.length; i++) {
                line.append(i > 0 ? ", " : "").append(describe(args[i]));
            }
            print(line.append(")").toString());
            return null;
        }));
    }

    /**
     * Devices and services print by name, device info prints by firmware and byte arrays print as
     * hex; anything else is appended through its toString.
     */
    private static Object describe(Object argument) {
        if (argument instanceof LegoDevice) {
            return ((LegoDevice) argument).getName();
        } else if (argument instanceof LegoService) {
            return ((LegoService) argument).getServiceName();
        } else if (argument instanceof DeviceInfo) {
            return "firmware " + ((DeviceInfo) argument).getFirmwareRevision();
        } else if (argument instanceof byte[]) {
            return ByteUtils.toHexString((byte[]) argument);
        }
        return argument;
    }

    private static void showPreviewSurface(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Only direct children of the content view are checked, and each SurfaceView found is sent
        // a 640 by 480 RGBA_8888 surface change.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof SurfaceView) {
                // Robolectric has no window to create the surface: act as one.
                shadowOf((SurfaceView) content.getChildAt(i)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 640, 480);
            }
        }
    }

    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // An intent that wraps another under EXTRA_INTENT, such as a chooser, prints as its action
        // followed by the inner intent.
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        return inner != null ? intent.getAction() + " of " + inner : intent.toString();
    }

    private static byte[] last(HubStandIn hub, UUID characteristic) {
        List<byte[]> writes = hub.writesTo(characteristic);
        // Throws IndexOutOfBoundsException when nothing was written to the characteristic.
        return writes.get(writes.size() - 1);
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
