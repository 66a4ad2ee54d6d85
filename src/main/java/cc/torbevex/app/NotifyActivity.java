/*
 * Builds a settings page of grouped cards for message notifications, background push and system
 * notification permission. Each switch writes its new value straight to Prefs, while the push,
 * battery and permission rows show a status read once, when the row is built. Because onResume
 * clears the body and calls fill again, returning from a system settings screen rebuilds every row
 * with fresh status. Tapping a row either starts PushService, opens a system settings screen,
 * shows a per-brand help dialog or posts a test notification.
 */
package cc.torbevex.app;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.LinearLayout;

import java.lang.reflect.Method;

/** 通知 —— 新消息 / 群聊动态 + 后台推送说明（收不到消息就点这里看） */
public class NotifyActivity extends BaseAct {

    @Override
    protected String title() { return "通知"; }

    @Override
    protected void fill(LinearLayout c) {
        SS.section(this, c, "新消息");
        LinearLayout g1 = SS.card(this);
        // Each switch starts from the stored preference and persists every toggle through its
        // callback at once, with no save step on leaving the page.
        g1.addView(SS.switchCell(this, "接收新消息通知", "有人给你发消息时提醒你", Prefs.notifyMsg(this),
                new SS.SwitchCb() { public void on(boolean v) { Prefs.setNotifyMsg(NotifyActivity.this, v); } }));
        g1.addView(U.hlineInset(this, 16));
        g1.addView(SS.switchCell(this, "声音", null, Prefs.notifySound(this),
                new SS.SwitchCb() { public void on(boolean v) { Prefs.setNotifySound(NotifyActivity.this, v); } }));
        g1.addView(U.hlineInset(this, 16));
        g1.addView(SS.switchCell(this, "震动", null, Prefs.notifyVibrate(this),
                new SS.SwitchCb() { public void on(boolean v) { Prefs.setNotifyVibrate(NotifyActivity.this, v); } }));
        c.addView(g1);

        SS.section(this, c, "群聊与动态");
        LinearLayout g2 = SS.card(this);
        g2.addView(SS.switchCell(this, "群聊消息提醒", null, Prefs.notifyGroup(this),
                new SS.SwitchCb() { public void on(boolean v) { Prefs.setNotifyGroup(NotifyActivity.this, v); } }));
        g2.addView(U.hlineInset(this, 16));
        g2.addView(SS.switchCell(this, "动态互动提醒", "有人点赞、评论你的动态", Prefs.notifyMoment(this),
                new SS.SwitchCb() { public void on(boolean v) { Prefs.setNotifyMoment(NotifyActivity.this, v); } }));
        c.addView(g2);

        // ——— 后台推送：收不到消息的排查入口 ———
        SS.section(this, c, "后台推送（收不到消息点这里）");
        LinearLayout g3 = SS.card(this);
        // Status texts are read when the cell is built; onResume rebuilds the page, so they show
        // the state on return.
        g3.addView(SS.cell(this, "后台消息推送", "退到后台 / 锁屏时也能收到新消息",
                pushStatus(), false, true, new SS.Run() {
            public void run() {
                // ensure is called whether or not the service is running, so a tap also serves as
                // a restart when the status says it is stopped.
                PushService.ensure(NotifyActivity.this);
                // isRunning is read right after ensure, so a service that has not started yet
                // yields the "opening, please wait" tip rather than the running one.
                SS.tip(NotifyActivity.this, PushService.isRunning() ? "推送已经在后台跑着了" : "正在打开，稍等一下");
            }
        }));
        g3.addView(U.hlineInset(this, 16));
        g3.addView(SS.cell(this, "允许后台常驻", "不让系统把消息服务清掉（省电白名单）",
                batteryStatus(), false, true, new SS.Run() {
            public void run() { openBattery(); }
        }));
        g3.addView(U.hlineInset(this, 16));
        g3.addView(SS.cell(this, "开机自动接收消息", "手机重启后不用先打开 App", "说明", false, true,
                new SS.Run() { public void run() { autoStartHelp(); } }));
        c.addView(g3);

        // ——— 系统通知权限 ———
        SS.section(this, c, "系统");
        LinearLayout g4 = SS.card(this);
        g4.addView(SS.cell(this, "系统通知权限", "App 在后台时收到消息会提醒你",
                sysStatus(), false, true, new SS.Run() { public void run() { openSysNotify(); } }));
        g4.addView(U.hlineInset(this, 16));
        g4.addView(SS.cell(this, "发一条测试通知", "点一下看看手机能不能弹出来",
                "测试", false, false, new SS.Run() { public void run() { testNotify(); } }));
        c.addView(g4);

        c.addView(U.spacer(this, 30));
    }

    /** 后台推送服务状态 */
    private String pushStatus() {
        return PushService.isRunning() ? "运行中" : "未启动 · 点一下开启";
    }

    /** 是否已加入电池白名单（忽略电池优化 = 允许后台常驻） */
    private boolean batteryOk() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // A null PowerManager, or any exception from the query, counts as not whitelisted and
            // shows the restricted status.
            return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
        } catch (Throwable t) { return false; }
    }

    private String batteryStatus() { return batteryOk() ? "已允许" : "受限 · 点一下去允许"; }

    private void openBattery() {
        try {
            // When not yet exempt, the per-package request dialog for this app opens; once exempt,
            // the general optimization list opens instead, where the exemption can be reviewed or
            // revoked.
            if (!batteryOk()) {
                Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                i.setData(Uri.parse("package:" + getPackageName()));
                startActivity(i);
            } else {
                startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            }
        } catch (Throwable t) {
            // If the first intent fails, for example because no activity handles it, the general
            // list is tried; only if that also fails does a manual settings path appear as a tip.
            try { startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Throwable ignore) { SS.tip(this, "去手机【设置 → 电池 → 省电策略】里把 CC商聊 设为「不限制」"); }
        }
    }

    /** 按品牌给出自启动 / 后台活动入口说明 */
    private void autoStartHelp() {
        // The brand is lowercased and matched by substring, so a value such as "Redmi" becomes
        // "redmi" and takes the first branch. A null brand becomes an empty string and falls
        // through to the generic tip.
        String b = (Build.BRAND == null ? "" : Build.BRAND.toLowerCase());
        final String tip;
        if (b.contains("xiaomi") || b.contains("redmi") || b.contains("poco")) {
            tip = "小米 / Redmi：手机【设置 → 应用设置 → 应用管理 → CC商聊 → 自启动】打开，"
                    + "「省电策略」选「不限制」，最近任务里给它加个锁。";
        } else if (b.contains("huawei") || b.contains("honor")) {
            tip = "华为 / 荣耀：手机【设置 → 应用 → 应用启动管理 → CC商聊】关掉「自动管理」，"
                    + "把「自启动」「关联启动」「后台活动」都勾上。";
        } else if (b.contains("oppo") || b.contains("realme") || b.contains("oneplus")) {
            tip = "OPPO / 一加 / realme：手机【设置 → 电池 → 应用耗电管理 → CC商聊】允许「后台运行」「自启动」。";
        } else if (b.contains("vivo") || b.contains("iqoo")) {
            tip = "vivo / iQOO：手机【设置 → 电池 → 后台高耗电】允许 CC商聊，再在【i管家 → 自启动】里打开。";
        } else if (b.contains("meizu")) {
            tip = "魅族：手机【设置 → 应用管理 → CC商聊 → 权限管理】打开「后台运行」。";
        } else {
            tip = "手机【设置 → 应用 → CC商聊 → 电池/自启动】里允许「后台活动」和「自启动」。\n\n"
                    + "国产 ROM 对后台比较严格，按上面关掉限制之后，重启手机、锁屏都能正常收消息。";
        }
        // The dialog only explains the steps and opens no settings screen; the positive button has
        // a null listener, so it just dismisses.
        new AlertDialog.Builder(this)
                .setTitle("怎么让消息一直收得到")
                .setMessage(tip + "\n\n（这一步是手机系统管的，App 自己改不了，只能这样手动允许一次）")
                .setPositiveButton("知道了", null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 有登录态就保证推送在后台跑
        if (!Api.token().isEmpty()) PushService.ensure(this);
        // Rebuilding here makes pushStatus, batteryStatus and sysStatus reflect any change made in
        // system settings while the page was in the background.
        body.removeAllViews(); fill(body);
    }

    /** 系统通知权限是否开启 */
    private String sysStatus() {
        // The catch yields an empty status, but areNotificationsEnabled already catches everything
        // itself, so in practice the text is always one of the two labels.
        try { return areNotificationsEnabled() ? "已允许" : "未允许"; } catch (Throwable t) { return ""; }
    }

    private boolean areNotificationsEnabled() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Reflection looks the method up at run time; where it is absent, getMethod throws and
            // the catch below handles it.
            Method m = nm.getClass().getMethod("areNotificationsEnabled");
            return (Boolean) m.invoke(nm);
        } catch (Throwable t) {
            // Any failure, including a null manager, is reported as enabled, so the status shows
            // allowed rather than a false warning.
            return true;
        }
    }

    private void openSysNotify() {
        try {
            Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(i);
        } catch (Throwable t) {
            SS.tip(this, "去手机【设置 → 通知】里找 CC商聊");
        }
    }

    /** 发测试通知：确认通知通道能真的弹出来 */
    private void testNotify() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Channels exist from API 26; creating one with an id already registered does not add
            // a second, so repeated tests reuse "cc_test".
            if (Build.VERSION.SDK_INT >= 26) {
                nm.createNotificationChannel(new NotificationChannel("cc_test", "测试", NotificationManager.IMPORTANCE_DEFAULT));
            }
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(this, "cc_test") : new Notification.Builder(this);
            b.setSmallIcon(android.R.drawable.ic_dialog_email)
                    .setContentTitle("CC商聊")
                    .setContentText("这是一条测试通知，能看到说明通知是通的")
                    .setAutoCancel(true);
            // The fixed id 9001 means each new test replaces the previous test notification
            // instead of stacking, and auto-cancel removes it when tapped.
            nm.notify(9001, b.build());
            SS.tip(this, "已发一条测试通知");
        } catch (Throwable t) {
            SS.tip(this, "这台手机系统挡住了通知，去系统设置里允许一下");
        }
    }
}
