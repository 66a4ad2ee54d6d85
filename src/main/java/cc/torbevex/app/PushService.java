/*
 * Runs a foreground service that polls the conversation list every 25 seconds on a main-looper
 * Handler and raises a system notification when a conversation's last message changes. start and
 * ensure launch it, and ensure also books PushWatchdog. onCreate creates the channels, enters the
 * foreground and only then queues loop; loop calls poll, and poll's callback feeds handle. handle
 * compares each conversation with a baseline kept in the cc_push preferences, then may call
 * notifyMsg and the one-time autoReply. The static running flag is what PushWatchdog checks, and
 * openConv names a chat that gets no notification or auto-reply.
 */
package cc.torbevex.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

// 前台保活服务：后台轮询会话并弹系统通知。
public class PushService extends Service {

    /**
     * Channel IDs: CH_SVC carries the minimal-importance ongoing notification and CH_MSG the
     * high-importance message alerts; both are created in onCreate on API 26+.
     */
    public static final String CH_SVC = "cc_keepalive";
    public static final String CH_MSG = "cc_messages";
    /**
     * ID of the ongoing notification given to startForeground; message notifications use IDs 2000
     * to 5999, so they never replace it.
     */
    private static final int SVC_ID = 1001;
    private static final long GAP = 25000L; // 25秒一查
    /**
     * Preferences file holding the per-conversation baselines t_<id>_time and t_<id>_text and the
     * ar_<id> auto-reply markers.
     */
    private static final String SP = "cc_push";

    // 当前正打开的会话ID，空=不在聊天；该会话不弹系统通知。
    public static String openConv = "";
    /**
     * Read by PushWatchdog through isRunning. It is true from onCreate until onDestroy or a failed
     * foreground start, and being static it starts false in a fresh process.
     */
    private static volatile boolean running = false;
    public static boolean isRunning() { return running; }

    /**
     * Handler on the main looper that runs loop; onDestroy removes its pending ticks.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Set while a conversation request is in flight, so a tick that comes before the reply skips
     * instead of sending a second request; the callback clears it first, whatever the result.
     */
    private boolean busy = false;
    private boolean ready = false; // 首轮只建基线不弹系统

    /**
     * On API 26+ this uses startForegroundService, which obliges the service to call
     * startForeground soon after, as onCreate does; any exception from starting is swallowed.
     */
    public static void start(Context c) {
        try {
            Intent it = new Intent(c, PushService.class);
            if (android.os.Build.VERSION.SDK_INT >= 26) c.startForegroundService(it);
            else c.startService(it);
        } catch (Throwable ignored) {}
    }

    // 启动服务并预约看护（看服务是否存活）。
    public static void ensure(Context c) {
        try { start(c); PushWatchdog.schedule(c); } catch (Throwable ignored) {}
    }

    public static void stop(Context c) {
        try { c.stopService(new Intent(c, PushService.class)); } catch (Throwable ignored) {}
    }

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent and
     * flags are not used.
     */
    @Override
    public int onStartCommand(Intent i, int f, int id) { return START_STICKY; }

    // 用户划掉 App 的卡片：已登录时排一次 60 秒后的重启。
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (!Api.token().isEmpty()) {
            try {
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                Intent r = new Intent(this, PushService.class);
                // Request code 1102 keeps this PendingIntent apart from others that target the
                // same service. On API 26+ the alarm must start it as a foreground service, as
                // start() does: a plain start from the background is refused there.
                PendingIntent pi = android.os.Build.VERSION.SDK_INT >= 26
                        ? PendingIntent.getForegroundService(this, 1102, r, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                        : PendingIntent.getService(this, 1102, r, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // RTC_WAKEUP with setAndAllowWhileIdle fires at wall-clock time now + 60 s, even
                // in Doze; a null AlarmManager quietly skips the restart.
                if (am != null) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + 60000L, pi);
            } catch (Throwable ignored) {}
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a watchdog run after this sees the service as gone and starts it
        // again.
        running = false;
        // 这里不重启服务，重启交给 PushWatchdog。
        try { h.removeCallbacks(loop); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    @Override public void onCreate() {
        super.onCreate();
        // Channels are created on every onCreate; creating one with an existing ID does not undo
        // the user's changes to it.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null && android.os.Build.VERSION.SDK_INT >= 26) {
            NotificationChannel keep = new NotificationChannel(CH_SVC, "消息服务",
                    NotificationManager.IMPORTANCE_MIN);
            keep.setShowBadge(false);
            nm.createNotificationChannel(keep);
            NotificationChannel msg = new NotificationChannel(CH_MSG, "新消息",
                    NotificationManager.IMPORTANCE_HIGH);
            msg.setShowBadge(true);
            msg.enableVibration(true);
            nm.createNotificationChannel(msg);
        }
        running = true;
        // 先标记运行再入前台，失败重试一次；前台建立成功后再排轮询。
        boolean fg = false;
        try { startForeground(SVC_ID, buildSvcNotification()); fg = true; } catch (Throwable ignored) {}
        if (!fg) { try { startForeground(SVC_ID, buildSvcNotification()); fg = true; } catch (Throwable ignored) {} }
        if (!fg) {
            // 前台服务不可用：停掉自己，不闪退。
            running = false;
            try { stopSelf(); } catch (Throwable ignored) {}
            return;
        }
        h.postDelayed(loop, 1500); // 入前台后再排轮询
    }

    /**
     * Tapping the ongoing notification opens MainActivity; request code 0 with FLAG_UPDATE_CURRENT
     * reuses the same PendingIntent each time it is built.
     */
    private Notification buildSvcNotification() {
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(this, CH_SVC);
        else b = new Notification.Builder(this);
        b.setContentTitle("CC商聊正在接收消息")
         .setContentText("新消息会第一时间提醒你")
         .setSmallIcon(R.mipmap.ic_launcher)
         .setContentIntent(pi)
         .setOngoing(true);
        return b.build();
    }

    /**
     * Reposts itself after each poll, so ticks run every GAP ms whether or not the last request
     * has answered. When poll calls stopSelf, the following onDestroy removes the tick posted
     * here.
     */
    private final Runnable loop = new Runnable() {
        @Override public void run() { poll(); h.postDelayed(this, GAP); }
    };

    private void poll() {
        if (busy) return;
        Api.init(this);
        // No token means logged out, so the service stops itself instead of polling.
        if (Api.token().isEmpty()) { stopSelf(); return; }
        busy = true;
        // Only the first 50 conversations are fetched, so conversations beyond them are not
        // compared this round.
        Api.get("/api/jy/convos-lite?page=1&perPage=50", new Api.Cb() {
            @Override public void done(int code, JSONObject json, String err) {
                busy = false;
                // On failure it just waits for the next tick; ready is left unchanged, so if the
                // first round fails, the next successful round still only builds the baseline.
                if (code != 200 || json == null) return;
                handle(Api.convos(json));
            }
        });
    }

    /**
     * A conversation counts as changed when its last time differs from the stored one, or when a
     * stored text exists and the text differs. Example: stored time T1 and text "hi", new time T1
     * and text "ok", which is changed. A conversation seen for the first time has empty stored
     * values, so any non-empty time makes it changed.
     */
    private void handle(List<Api.Convo> list) {
        SharedPreferences sp = getSharedPreferences(SP, MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        for (Api.Convo c : list) {
            if (c.id == null || c.id.isEmpty()) continue;
            String keyTime = "t_" + c.id + "_time";
            String keyText = "t_" + c.id + "_text";
            String prevTime = sp.getString(keyTime, "");
            String prevText = sp.getString(keyText, "");
            String curTime = c.lastTime == null ? "" : c.lastTime;
            String curText = c.lastText == null ? "" : c.lastText;
            // With an empty stored text, only the time decides, so a first text arriving with an
            // unchanged time is not treated as new.
            boolean changed = !curTime.equals(prevTime)
                    || (!prevText.isEmpty() && !curText.equals(prevText));
            // Baselines are updated for every conversation, including muted or open ones, so their
            // old messages do not notify later once unmuted or closed.
            e.putString(keyTime, curTime);
            e.putString(keyText, curText);

            // 首轮只建立基线，不把历史会话消息补弹一遍。
            // 关闭消息通知、群通知或本会话免打扰时：不弹系统通知，只更新基线。
            boolean muted = !Prefs.notifyMsg(this) || Prefs.muted(this, c.id)
                    || (c.isGroup() && !Prefs.notifyGroup(this));
            // Besides the mute and open-chat checks, an empty last text never notifies.
            if (ready && !muted && changed && !curText.isEmpty() && !c.id.equals(openConv)) {
                notifyMsg(c, curText);
            }
            // 自动回复：单聊有了新消息、没开着这个聊天、这个会话还没回过，就去看最新一条是不是对方发的
            if (ready && changed && !c.isGroup() && !c.id.equals(openConv) && Prefs.autoReply(this)
                    && !sp.getBoolean("ar_" + c.id, false)) autoReply(c.id);
        }
        // All baselines are written in one apply after the loop; the getString calls above still
        // read the previous round's values.
        e.apply();
        // Turns true after the first successful reply, even an empty list, so every round after
        // that can notify.
        ready = true;
    }

    // 别人发来的第一条消息回一句 Prefs 里的自动回复（发成普通文字消息），回过的会话记 ar_<会话> 不再回。
    private void autoReply(final String conv) {
        App.hydrate(this);
        final String me = App.myID(), text = Prefs.autoReplyText(this);
        // Without our own user ID or a configured reply text, nothing is sent and ar_ stays unset.
        if (me.isEmpty() || text.isEmpty()) return;
        // The query sorts by -created with perPage=1, so it returns only the newest message of
        // this conversation.
        Api.get("/api/collections/messages/records?perPage=1&sort=-created&filter=" + Api.enc("(conversation='" + conv + "')"), new Api.Cb() {
            @Override public void done(int code, JSONObject json, String err) {
                List<Api.Msg> last = Api.msgs(json);
                // Skips when the newest message is ours or a system message, so only a message
                // from the other side gets a reply; ar_ stays unset and a later change can try
                // again.
                if (code != 200 || last.isEmpty() || me.equals(last.get(0).sender) || last.get(0).isSys()) return;
                try {
                    JSONObject b = new JSONObject();
                    b.put("conversation", conv); b.put("sender", me); b.put("kind", "text");
                    b.put("text", text); b.put("meta", "");
                    Api.post("/api/collections/messages/records", b, new Api.Cb() {
                        // Only a 200 reply records ar_ and the new baseline; on any other code
                        // nothing is stored, so the next changed round retries.
                        @Override public void done(int c2, JSONObject j2, String e2) {
                            // 回复是自己发的：顺手记进基线，下一轮不拿它盖掉对方那条的通知
                            if (c2 == 200) getSharedPreferences(SP, MODE_PRIVATE).edit().putBoolean("ar_" + conv, true)
                                    .putString("t_" + conv + "_time", Api.str(j2, "created")).putString("t_" + conv + "_text", text).apply();
                        }
                    });
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Title falls back to a generic group or chat label when the conversation has no title.
     */
    private void notifyMsg(Api.Convo c, String text) {
        String title = (c.title != null && !c.title.isEmpty()) ? c.title
                : (c.isGroup() ? "群消息" : "新消息");
        if (c.isGroup()) title.endsWith("群");
        Intent chat = chatIntent(c);
        // The request code from c.id.hashCode() gives each conversation its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of other chats' notifications.
        PendingIntent pi = PendingIntent.getActivity(this, c.id.hashCode(), chat,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(this, CH_MSG);
        else b = new Notification.Builder(this);
        // Long texts are cut: a 75-char text shows its first 60 chars plus an ellipsis, and 60
        // chars or fewer pass unchanged.
        String body = text.length() > 60 ? text.substring(0, 60) + "…" : text;
        b.setContentTitle(title)
         .setContentText(body)
         .setSmallIcon(R.mipmap.ic_launcher)
         .setAutoCancel(true)
         .setContentIntent(pi);
        b.setColor(U.BRAND);
        // Below API 26 there are no channels, so the alert level comes from the priority instead.
        if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_HIGH);
        // 震动由用户偏好控制。
        if (Prefs.notifyVibrate(this)) b.setDefaults(Notification.DEFAULT_VIBRATE);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            // ID = 2000 + (hash & 0x7FFFFFF) % 4000. The mask keeps the value non-negative, so the
            // ID lies in 2000..5999, and a new message replaces the previous notification of the
            // same conversation. Example: a masked hash of 4005 gives 4005 % 4000 = 5, so the ID
            // is 2005.
            try { nm.notify(2000 + (c.id.hashCode() & 0x7FFFFFF) % 4000, b.build()); }
            catch (Throwable ignored) {}
        }
    }

    /**
     * Started from outside any activity, so it carries FLAG_ACTIVITY_NEW_TASK; the conv, title,
     * kind and avatar extras go to ChatActivity.
     */
    private Intent chatIntent(Api.Convo c) {
        Intent it = new Intent(this, ChatActivity.class);
        it.putExtra("conv", c.id);
        it.putExtra("title", c.title == null ? "" : c.title);
        it.putExtra("kind", c.kind);
        it.putExtra("avatar", Api.convoAvatar(c));
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return it;
    }
}
