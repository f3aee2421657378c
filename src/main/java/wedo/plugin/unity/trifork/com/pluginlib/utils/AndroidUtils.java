package wedo.plugin.unity.trifork.com.pluginlib.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;

import wedo.plugin.unity.trifork.com.pluginlib.application.PluginApplication;

/**
 * Facts about the installed app: how it was installed, and where its APK and expansion file lie.
 */
public class AndroidUtils {

    private static final String TAG = AndroidUtils.class.getSimpleName();

    /**
     * Side-loaded means that no installer is recorded for the package, as with adb.
     */
    public static boolean isSideLoaded() {
        Context context = PluginApplication.getContext();
        return context.getPackageManager().getInstallerPackageName(context.getPackageName()) == null;
    }

    public static boolean isDebuggable() {
        return (PluginApplication.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getApkLocation() {
        return PluginApplication.getContext().getApplicationInfo().sourceDir;
    }

    /**
     * The main expansion file: <OBB folder>/main.<version code>.<package name>.obb
     */
    public static String getObbLocation() {
        Context context = PluginApplication.getContext();
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            WeDoUnityLog.w(TAG + "::Package not found: " + context.getPackageName());
        }
        return new File(context.getObbDir(), "main." + versionCode + "." + context.getPackageName() + ".obb").getAbsolutePath();
    }

    public static boolean isObbAvailable() {
        return new File(getObbLocation()).exists();
    }
}
