/*
 * Records crash reports to a text file while keeping the platform's usual crash handling. init
 * saves the current default handler and installs this one. On an uncaught exception,
 * uncaughtException writes a report with app and device details and the stack trace, then passes
 * the exception on to the saved handler.
 */
package com.app.android.concentrated.transportation.models.utils.exception;

import android.os.Build;

import com.app.android.concentrated.transportation.models.utils.FileUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * 崩溃处理类
 */

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Lazily created single instance; getInstance does no locking.
     */
    private static ExceptionHandler exceptionHandler;
    private static Thread.UncaughtExceptionHandler mDefaultCrashHandler;

    public static ExceptionHandler getInstance() {
        if (exceptionHandler == null) {
            exceptionHandler = new ExceptionHandler();
        }
        return exceptionHandler;
    }

    public void init() {
        // init is meant to run once: a second call would store this handler as the previous one,
        // and uncaughtException would then call itself.
        mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The report is written first because the saved handler usually ends the process.
        onHandleException(e);
        e.printStackTrace();
        if (mDefaultCrashHandler != null)
            mDefaultCrashHandler.uncaughtException(t, e);
    }

    private void onHandleException(Throwable e) {
        StringBuilder builder = new StringBuilder();
        builder.append("---------------Start-------------").append("\r\n");
        builder.append("崩溃发生时间：").append(ExceptionHandlerUtility.getCurrentTime()).append("\r\n");
        builder.append("App应用版本：").append(ExceptionHandlerUtility.getVerName()).append("\r\n");
        builder.append("开发者可见版本号：").append(ExceptionHandlerUtility.getVerCode()).append("\r\n");
        builder.append("手机型号：").append(Build.MODEL).append("\r\n");
        builder.append("手机品牌：").append(Build.BRAND).append("\r\n");
        builder.append("手机安卓版本：").append(Build.VERSION.RELEASE).append("\r\n");
        builder.append("MID：").append(ExceptionHandlerUtility.getMid()).append("\r\n");
        builder.append("异常：").append("\r\n").append(e.toString()).append("\r\n");
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        String crashString = writer.toString();
        // Hash of the full stack trace, so repeated occurrences of the same crash can be matched.
        String MD5CrashLine = "crashMD5:" + ExceptionHandlerUtility.getMD5Str(crashString);
        String dumpCrashLine = "crashDump:{" + crashString + "}";
        printWriter.close();
        builder.append(MD5CrashLine).append("\r\n");
        builder.append(dumpCrashLine).append("\r\n");
        builder.append("---------------End-------------").append("\r\n").append("\r\n");
        // Writes the block through FileUtils into a fixed folder under /sdcard.
        FileUtils.writeTxtToFile(builder.toString(),
                "/sdcard/Android/com.app.android.concentrated.transportation/exception/", "exception.txt");
    }
}
