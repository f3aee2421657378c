package wedo.plugin.unity.trifork.com.pluginlib.application;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import dk.alnolin.devicesdk.utils.HandlerHelper;

/**
 * The plug-in's Application. It holds the project path that picked and captured media are copied
 * into, and gives the static utilities the application context and the main-thread Handler.
 */
public class PluginApplication extends Application {

    public static String projectPath;

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        HandlerHelper.getInstance().setMainHandler(new Handler(getMainLooper()));
    }

    public static void setProjectPath(String projectPath) {
        PluginApplication.projectPath = projectPath;
    }

    public static Context getContext() {
        return context;
    }
}
