/*
 * Tracks open activities by class name so that one of them, all but one, or all of them can be
 * finished, and ends the process on exit. Activities register through addActivity and leave
 * through remove; the map holds weak references, so an activity that was never removed can still
 * be collected and is then skipped. Callers share one instance through getInstance, which creates
 * it on first call.
 */
package com.app.android.concentrated.transportation.models.utils;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ExitApp extends Application {

    private static ExitApp instance = null;
    /**
     * Keyed by class name, so a second activity of the same class replaces the first entry, and
     * only the newest can be finished by name.
     */
    private final HashMap<String, WeakReference<Activity>> ACTIVITY_LIST = new HashMap<>();

    public static ExitApp getInstance() {
        if (null == instance) instance = new ExitApp();
        return instance;
    }

    // 添加新创建的Activity到储存列表
    public void addActivity(Activity act) {
        if (null != act) ACTIVITY_LIST.put(act.getClass().getName(), new WeakReference<>(act));
    }

    // 用于标记当前页面Activity是否打开
    public boolean isActivityActive(String name) {
        return ACTIVITY_LIST.containsKey(name);
    }

    // 关闭除过本身之外的所有Activity
    public void clearBeside(String name) {
        for (String item : ACTIVITY_LIST.keySet()) {
            if (TextUtils.equals(name, item)) continue;
            WeakReference<Activity> tempItem = ACTIVITY_LIST.get(item);
            if (null == tempItem) continue;
            if (null != tempItem.get()) tempItem.get().finish();
        }
    }

    // 从列表中移除已关闭的Activity
    public void remove(Activity act) {
        if (act != null) ACTIVITY_LIST.remove(act.getClass().getName());
    }

    //关闭单个的Activity
    public void finish(String name) {
        WeakReference<Activity> tempItem = ACTIVITY_LIST.get(name);
        if (null == tempItem) return;
        if (null != tempItem.get()) tempItem.get().finish();
    }

    // 应用程序退出, 完全退出
    public void exit() {
        for (String item : ACTIVITY_LIST.keySet()) {
            WeakReference<Activity> tempItem = ACTIVITY_LIST.get(item);
            if (null == tempItem) continue;
            if (null != tempItem.get()) tempItem.get().finish();
        }
        // Every tracked activity has been asked to finish before the VM is stopped.
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
