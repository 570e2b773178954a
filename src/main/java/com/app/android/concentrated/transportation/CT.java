/*
 * Sets up the application process when it starts. It first initializes the xUtils library, which
 * later code reaches through x.app(). On Android P and later it gives WebView a separate data
 * directory in every process other than the main one. It then starts the exception and token
 * services, in the foreground on Android O and later. Last, it initializes the exception handler.
 */
package com.app.android.concentrated.transportation;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;

import com.app.android.concentrated.transportation.models.utils.exception.ExceptionHandler;
import com.app.android.concentrated.transportation.views.services.ExceptionService;
import com.app.android.concentrated.transportation.views.services.TokenGetterService;

import org.xutils.x;

public class CT extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        initAsset();
    }

    private void initAsset() {
        x.Ext.init(this);
        setWebDataSuffixPath(this);
        startService();
        ExceptionHandler.getInstance().init();
    }

    private void startService(){
        Intent exceptionIntent = new Intent(this, ExceptionService.class);
        Intent TokenIntent = new Intent(this,TokenGetterService.class);
        // From Android O, apps are limited in starting background services, so
        // startForegroundService is used there; the platform then expects each service to call
        // startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            this.startForegroundService(exceptionIntent);
            this.startForegroundService(TokenIntent);
        }else {
            this.startService(exceptionIntent);
            this.startService(TokenIntent);
        }
    }

    public void setWebDataSuffixPath(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(context);
            // The main process, whose name equals the package name, keeps the default WebView
            // directory; on P and later the platform does not let several processes share one
            // WebView data directory.
            if (!getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    /**
     * Finds the name of the current process by matching this process's pid against the running
     * processes; returns null for a null context or when no entry matches.
     */
    public String getProcessName(Context context){
        if(context == null){
            return null;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if(processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }

}
