/*
 * A foreground service that keeps the process alive during a meeting by showing an ongoing,
 * low-importance notification. start and stop are its only entry points, and it keeps no state of
 * its own. notice builds that notification from the current meeting title, and tapping it reopens
 * the meeting page.
 */
package cc.torbevex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/** 会议前台服务：开会期间挂一条常驻通知，切到后台也不断会（通话类型）。 */
public class MeetingService extends Service {
    static final String CH = "cc_meeting";
    /**
     * Notification id passed to startForeground; reusing it replaces the existing notification
     * rather than adding another.
     */
    private static final int ID = 1003;

    static void start(Context c) {
        if (c == null) return;
        Intent it = new Intent(c, MeetingService.class);
        // From API 26, starting in the background requires startForegroundService. That in turn
        // obliges onCreate to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(it); else c.startService(it);
    }

    static void stop(Context c) {
        if (c == null) return;
        c.stopService(new Intent(c, MeetingService.class));
    }

    @Override public IBinder onBind(Intent i) { return null; }

    // 进程被杀后会议状态也没了，不用系统重启
    @Override public int onStartCommand(Intent i, int f, int id) { return START_NOT_STICKY; }

    @Override public void onCreate() {
        super.onCreate();
        try {
            Notification n = notice(this, CH, "群会议", "会议进行中", "点这里回到会议");
            if (Build.VERSION.SDK_INT >= 29) startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
            else startForeground(ID, n);
        } catch (Throwable t) {
            // 入不了前台：停掉自己，会议照常（只是后台可能被收）
            stopSelf();
        }
    }

    /** 建通道（26+）并出一条点了回会议页的常驻通知；共享服务也用它 */
    static Notification notice(Context c, String ch, String chName, String title, String text) {
        NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        if (nm != null && Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists does no harm, so this runs on every call.
            // IMPORTANCE_LOW keeps the notification silent.
            NotificationChannel nc = new NotificationChannel(ch, chName, NotificationManager.IMPORTANCE_LOW);
            nc.setShowBadge(false);
            nm.createNotificationChannel(nc);
        }
        Intent open = new Intent(c, MeetingActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with the same target component means every notice call reuses one
        // PendingIntent, updated in place. FLAG_IMMUTABLE is required from API 31.
        PendingIntent pi = PendingIntent.getActivity(c, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, ch) : new Notification.Builder(c);
        String t = MeetingEngine.get().title;
        // Example: the default title "群会议" with meeting title "周会" gives "群会议 · 周会". A null or
        // empty meeting title leaves just "群会议".
        b.setContentTitle(t == null || t.isEmpty() ? title : title + " · " + t)
         .setContentText(text)
         .setSmallIcon(R.mipmap.ic_launcher)
         .setContentIntent(pi)
         .setOngoing(true);
        return b.build();
    }
}
