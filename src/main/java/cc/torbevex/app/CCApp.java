/*
 * Runs at app start to count launches that did not end cleanly and to attach MeetingFloat to each
 * resumed activity, detaching it on pause or destroy. Each launch marks the boot dirty, and two or
 * more dirty boots in a row turn on safe mode, stop the screen-share and meeting services and
 * hard-reset the meeting engine. The stage the previous session recorded can set the no-video
 * flag, and a new version code wipes all these counters first.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

public class CCApp extends Application implements Application.ActivityLifecycleCallbacks {
    @Override public void onCreate() {
        super.onCreate();
        // Each step has its own try, so one failure does not skip the rest.
        try { CrashGuard.install(this); } catch (Throwable ignore) { }
        try { bootHealth(); } catch (Throwable ignore) { }
        try { registerActivityLifecycleCallbacks(this); } catch (Throwable ignore) { }
    }

    /** 共享崩溃熔断（只在新版本重置）；连续启动未正常结束则进入安全模式。 */
    private void bootHealth() {
        try {
            android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            int ver = pi.versionCode;
            // The stage is wiped here as well, so a stage left by an older build is not counted
            // against the new one by checkLastSession below.
            if (ver > 0 && Prefs.mbNoVideoVer(this) != ver) {
                Prefs.setMbNoVideo(this, false); Prefs.setMbVideoCrash(this, 0); Prefs.setMbStage(this, "");
                Prefs.setCrashStreak(this, 0); Prefs.setSafeMode(this, false); Prefs.setBootDirty(this, false);
                Prefs.setMbNoVideoVer(this, ver);
            }
        } catch (Throwable ignore) { }
        // A bootDirty flag still true from the previous launch adds one to the streak; a false
        // flag resets it to 0. Two dirty launches in a row give 1 and then 2, and 2 triggers safe
        // mode below.
        int streak = Prefs.bootDirty(this) ? Prefs.crashStreak(this) + 1 : 0;
        Prefs.setCrashStreak(this, streak);
        Prefs.setBootDirty(this, true);
        try { checkLastSession(); } catch (Throwable ignore) { }
        if (streak >= 2) {
            Prefs.setSafeMode(this, true);
            try { ScreenShareService.stop(this); } catch (Throwable ignore) { }
            try { stopService(new Intent(this, MeetingService.class)); } catch (Throwable ignore) { }
            try { MeetingEngine.get().hardReset(); } catch (Throwable ignore) { }
        }
    }

    private void checkLastSession() {
        String last = Prefs.mbStage(this);
        if (last == null || last.isEmpty()) return;
        // Clearing the stage first means one session is counted only once, even if the reporting
        // below fails.
        Prefs.setMbStage(this, "");
        if ("video_ok".equals(last)) { Prefs.setMbVideoCrash(this, 0); return; }
        if ("answer_created".equals(last) || "answer_sent".equals(last) || "video_track".equals(last) || "video_sink".equals(last)) {
            int cur = Prefs.mbVideoCrash(this) + 1;
            Prefs.setMbVideoCrash(this, cur);
            // The count goes 1 and then 2, and at 2 the no-video flag is set; a later video_ok
            // resets the count but not that flag.
            if (cur >= 2) Prefs.setMbNoVideo(this, true);
            try { CrashGuard.reportNote(this, "共享画面崩溃 stage=" + last + " 第" + cur + "次"); } catch (Throwable ignore) { }
        }
    }

    // ─── 会议悬浮球：挂到当前在前台的 Activity ───
    @Override public void onActivityResumed(Activity a) { try { MeetingFloat.attach(a); } catch (Throwable ig) { } }
    @Override public void onActivityPaused(Activity a) { try { MeetingFloat.detach(a); } catch (Throwable ig) { } }
    @Override public void onActivityDestroyed(Activity a) { try { MeetingFloat.detach(a); } catch (Throwable ig) { } }
    @Override public void onActivityCreated(Activity a, Bundle b) { }
    @Override public void onActivityStarted(Activity a) { }
    @Override public void onActivityStopped(Activity a) { }
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
}
