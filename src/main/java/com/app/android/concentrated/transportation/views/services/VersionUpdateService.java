/*
 * Downloads an APK from the "downloadUrl" extra into FileUtils.APP_FILE_PATH with xUtils and shows
 * progress in a custom notification. When done, it opens the system installer, but only if the
 * file parses as a package with this app's own package name. The progress callbacks share
 * remoteViews, manager and notification, which showProgress fills in when the download starts.
 * onLoading skips updates until those fields are set. onFinished removes the progress notification
 * after success, failure or cancellation.
 */
package com.app.android.concentrated.transportation.views.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.utils.FileUtils;
import com.app.android.concentrated.transportation.models.utils.PermissionUtils;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class VersionUpdateService extends IntentService {
    /**
     * TokenGetterService uses the same channel id string.
     */
    private static final String CHANNEL_ID = "com.hyb.EXCEPTION_SERVICE";
    private static final int SERVICE_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(SERVICE_ID, getNotification());
    }

    private Notification getNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "COMPANY_SERVICE", NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
            return new NotificationCompat.Builder(this, CHANNEL_ID).build();
        } else {
            return new Notification();
        }
    }

    public VersionUpdateService() {
        super("com.app.android.concentrated.transportation.views.services.VersionUpdateService");
    }

    @SuppressWarnings("unused")
    public VersionUpdateService(String name) {
        super("com.app.android.concentrated.transportation.views.services.VersionUpdateService");
    }

    /**
     * Set only by showProgress; it stays null when the permission check fails, which onLoading
     * checks for.
     */
    private RemoteViews remoteViews;
    /**
     * Assigned in getNotificationBuilder, so it stays null if showProgress returned early;
     * onFinished checks for that.
     */
    private NotificationManager manager;
    private Notification notification;
    /**
     * The progress notification has its own id, separate from the foreground SERVICE_ID, so
     * cancelling it in onFinished leaves the foreground notification alone.
     */
    private int notificationId = 1314;

    /**
     * 下载新版本安装包，完成后启动安装
     *
     * @param intent 携带下载地址 downloadUrl
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String versionUrl = intent.getStringExtra("downloadUrl");
        // The file name is the text after the last '/', e.g. "a/b/app.apk" gives "app.apk". With
        // no '/', lastIndexOf returns -1 and the whole string is used. A missing extra makes
        // versionUrl null, and this call then throws NullPointerException.
        int nameIndex = versionUrl.lastIndexOf("/");
        String name = versionUrl.substring(nameIndex + 1);
        // "." or ".." would make the save path point at the folder itself or its parent, so no
        // download is made.
        if (".".equals(name) || "..".equals(name)) {
            return;
        }
        File file = new File(FileUtils.APP_FILE_PATH);
        if (!file.exists()) {
            // mkdir creates only the last directory, so the parent directories must already exist.
            file.mkdir();
        }
        String path = file.getAbsolutePath() + "/" + name;
        RequestParams params = new RequestParams(versionUrl);
        params.setSaveFilePath(path);//设置APP存储路径
        params.setAutoResume(false);//是否设置了断点续传,false表示重新下载
        params.setAutoResume(true);//支持断点续传
        params.setCancelFast(true);//取消时是否立即停止下载
        params.setAutoRename(false);//是否自动取文件名
        params.setExecutor(new PriorityExecutor(2, true));//下载线程池，2个线程
        // The download runs asynchronously, and these callbacks fire later as it progresses.
        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onStarted() {
                // The progress notification is created only once the download actually starts.
                showProgress();
            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                // 未知总长度或未显示进度通知时不更新
                if (total <= 0 || remoteViews == null || notification == null) {
                    return;
                }
                // current/total=百分比
                int progress = (int) (current * 100 / total);
                //下载中更新进度
                remoteViews.setTextViewText(R.id.updateProgressT, "\u5df2\u4e0b\u8f7d" + progress + "%");
                remoteViews.setProgressBar(R.id.updateProgress, 100, progress, false);
                notification.contentView = remoteViews;
                // Calling notify again with the same id replaces the shown notification instead of
                // adding a new one.
                manager.notify(notificationId, notification);
            }

            @Override
            public void onSuccess(File result) {
                // getPackageArchiveInfo returns null if the file is not a readable package. In
                // that case, or when the package name differs, the installer is not opened and the
                // file stays on disk.
                PackageInfo archiveInfo = getPackageManager().getPackageArchiveInfo(result.getAbsolutePath(), 0);
                if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A Service has no activity task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // 7.0以上需要添加临时读取权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri uri = FileProvider.getUriForFile(x.app(), getPackageName() + ".FileProvider", result);
                    // Lets the installer read the content URI without holding storage permission.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                } else {
                    intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
                }
                startActivity(intent);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onFinished() {
                // manager is null when showProgress bailed out before getNotificationBuilder ran.
                if (manager != null) {
                    manager.cancel(notificationId);
                }
            }
        });
    }

    private void showProgress() {
        boolean isOpened = PermissionUtils.isOpenPermission(this);
        // When the check fails, the download still goes on, just without a progress notification.
        if (!isOpened) return;
        NotificationCompat.Builder builder = getNotificationBuilder();
        remoteViews = new RemoteViews(getPackageName(), R.layout.widget_notification_update);
        // 设置常驻Flag
        builder.setOngoing(true);
        // 设置通知被点击一次是否自动取消
        builder.setAutoCancel(false);
        // 设置自定义布局
        builder.setCustomContentView(remoteViews);
        // A single zero entry gives a pattern with no vibration time.
        builder.setVibrate(new long[]{0});
        //创建通知
        notification = builder.build();
        // manager was set by the getNotificationBuilder call above.
        manager.notify(notificationId, notification);
    }


    /**
     * 安卓8.0以上需要创建通知渠道
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // This channel is separate from CHANNEL_ID, so progress updates have their own
        // low-importance settings.
        String id = "channel_id";
        String name = "channel_name";
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel =
                    new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);

            mChannel.enableVibration(false);
            mChannel.setVibrationPattern(new long[]{0});
            // 关闭提示音
            mChannel.setSound(null, null);
            // 设置是否应在锁定屏幕上显示此频道的通知
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mChannel.canShowBadge();
            mChannel.getGroup();
            // Vibration, sound and lock-screen settings take effect only when the channel is first
            // created. Later calls with the same id change only its name and description.
            manager.createNotificationChannel(mChannel);
        }
        // On versions below API 26 the channel id is ignored.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, id);
        //标题
        builder.setContentTitle(getString(R.string.app_name) + "\u66f4\u65b0");
        //正文
        builder.setContentText(getString(R.string.app_version_update));
        //小图标
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        builder.setAutoCancel(false);
        return builder;
    }
}
