/*
 * Holds process-wide state for the signed-in user in static fields and turns server timestamps
 * into short display strings. The current user lives in me and other known users in people.
 * hydrate restores me from preferences after a restart, remember writes it back, and clear empties
 * both on sign-out. The time helpers read UTC timestamps and show them in the device's local time.
 */
package cc.torbevex.app;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 进程级缓存：当前登录人 + 认识的人。
 */
public class App {
    public static Api.Person me;
    /**
     * Keyed by user id; person checks me first, so lookups through it never reach this map for the
     * signed-in user.
     */
    public static final Map<String, Api.Person> people = new HashMap<String, Api.Person>();

    public static String myID() { return me == null ? "" : me.id; }

    /**
     * My own id gives me (the copy every screen keeps current), any other the people cache. A null
     * or unknown id gives null.
     */
    public static Api.Person person(String id) {
        if (id == null) return null;
        if (me != null && id.equals(me.id)) return me;
        return people.get(id);
    }

    public static void hydrate(Context c) {
        // A user already in memory wins over the stored copy, so this only fills me after the
        // process has lost it; a missing, empty or unparsable stored string leaves me null.
        if (me != null) return;
        String s = Prefs.meJson(c);
        if (s == null || s.isEmpty()) return;
        try { me = Api.Person.from(new JSONObject(s)); } catch (Exception ignored) {}
    }

    public static void remember(Context c) {
        if (me == null) return;
        try {
            // The keys written here form the JSON that hydrate later hands to Api.Person.from.
            JSONObject o = new JSONObject();
            o.put("id", me.id); o.put("pid", me.pid);
            o.put("nickname", me.nickname); o.put("show_id", me.showId);
            o.put("avatar", me.avatar); o.put("vip_level", me.vipLevel);
            o.put("vip", me.vip); o.put("vip_expire", me.vipExpire);
            o.put("bio", me.bio);
            o.put("cover", me.cover);
            o.put("coins", me.coins);
            o.put("red_name", me.redName);
            o.put("real", me.real);
            Prefs.setMeJson(c, o.toString());
        } catch (Exception ignored) {}
    }

    public static void clear() { me = null; people.clear(); }

    // ── 时间：按 UTC 解析，转本地再显示 ──
    public static String nowISO() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** 2026-07-07 09:13:26.123Z → "09:13" / "昨天" / "07-07" */
    public static String when(String raw) {
        if (raw == null || raw.length() < 16) return "";
        try {
            // A T separator becomes a space and the text is cut to 19 characters, dropping
            // fractional seconds and the trailing Z, so both separator styles parse with one
            // pattern.
            String s = raw.replace("T", " ").trim();
            if (s.length() > 19) s = s.substring(0, 19);
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date t = in.parse(s);
            if (t == null) return "";
            SimpleDateFormat dayF = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat timeF = new SimpleDateFormat("HH:mm");
            SimpleDateFormat md = new SimpleDateFormat("MM-dd");
            Calendar now = Calendar.getInstance();
            Calendar then = Calendar.getInstance(); then.setTime(t);
            if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                    && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
                return timeF.format(t);
            }
            // Stepping now back one day and comparing again detects yesterday; Calendar.add rolls
            // the year, so the first day of a year still matches the last day of the one before.
            now.add(Calendar.DAY_OF_YEAR, -1);
            if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                    && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
                return "昨天";
            }
            return md.format(t);
        } catch (Exception e) { return ""; }
    }

    /** "3 小时前" 这种 */
    public static String ago(String raw) {
        if (raw == null || raw.length() < 16) return "";
        try {
            String s = raw.replace("T", " ").trim();
            if (s.length() > 19) s = s.substring(0, 19);
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date t = in.parse(s);
            if (t == null) return "";
            // Example: a time 5400 seconds ago gives 1 小时前 and 150 seconds gives 2 分钟前; a future
            // time gives a negative count and so 刚刚.
            long sec = (System.currentTimeMillis() - t.getTime()) / 1000;
            if (sec < 60) return "刚刚";
            if (sec < 3600) return (sec / 60) + " 分钟前";
            if (sec < 86400) return (sec / 3600) + " 小时前";
            return (sec / 86400) + " 天前";
        } catch (Exception e) { return ""; }
    }
}
