package com.zalveno.ztteacher;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import cn.jpush.android.api.JPushInterface;
import io.rong.imkit.RongIM;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalveno.ztteacher.net.HttpApi;

/**
 * The application: start-up work (backend address, image loader, push and chat services) and
 * the app-wide getters the screens use.
 */
public class App extends Application {
    /** System property that points the app at another backend, e.g. "http://127.0.0.1:8080/". */
    public static final String BASE_URL_PROPERTY = "ztteacher.baseUrl";

    /** Log switch read by AppLog. */
    public static boolean enabled = false;

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    public static App getAppInstance() {
        return instance;
    }

    public static void setDebugMode(boolean debug) {
        enabled = debug;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        String baseUrl = System.getProperty(BASE_URL_PROPERTY);
        if (baseUrl != null && baseUrl.length() > 0) {
            HttpApi.setBaseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/");
        }
        HttpApi.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        JPushInterface.init(this);
        RongIM.init(this);
    }

    public int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Name of the process the context runs in (the chat connects only in the main one). */
    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) return info.processName;
            }
        }
        return context.getApplicationInfo().processName;
    }
}
