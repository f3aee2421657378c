package wedo.plugin.unity.trifork.com.pluginlib.application;

import android.app.Application;
import android.content.Context;

/**
 * The plug-in's Application. It holds the project path that picked and captured media are copied
 * into, and gives the static utilities the application context.
 */
public class PluginApplication extends Application {

    public static String projectPath;

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static void setProjectPath(String projectPath) {
        PluginApplication.projectPath = projectPath;
    }

    public static Context getContext() {
        return context;
    }
}
