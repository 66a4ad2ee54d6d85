package cc.torbevex.app;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * 屏幕共享前台服务（mediaProjection 类型）。系统要求录屏时有这种服务在前台，
 * 所以引擎先起它，等 running 变 true 再接上截屏。
 */
public class ScreenShareService extends Service {
    static final String CH = "cc_share";
    private static final int ID = 1004;
    static volatile boolean running = false;

    static void start(Context c) {
        if (c == null) return;
        Intent it = new Intent(c, ScreenShareService.class);
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(it); else c.startService(it);
    }

    static void stop(Context c) {
        if (c == null) return;
        c.stopService(new Intent(c, ScreenShareService.class));
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent i, int f, int id) { return START_NOT_STICKY; }

    @Override public void onCreate() {
        super.onCreate();
        try {
            Notification n = MeetingService.notice(this, CH, "屏幕共享", "正在共享屏幕", "会议里的人都能看到你的屏幕");
            if (Build.VERSION.SDK_INT >= 29) startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            else startForeground(ID, n);
            running = true;
        } catch (Throwable t) {
            stopSelf();
        }
    }

    @Override public void onDestroy() {
        running = false;
        super.onDestroy();
    }
}
