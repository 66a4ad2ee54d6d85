/*
 * Keeps the app's local settings in one private SharedPreferences file, "cc_pref", behind typed
 * static getters and setters, so callers never handle raw keys. Every accessor funnels through the
 * small private helpers, which look the store up from the application context on each call. Writes
 * go through apply(), except for the boot sentinel setters, which commit synchronously.
 * Per-conversation and per-group values share the same file by prefixing the caller's key, e.g.
 * "pin_" plus a conversation key. Getters return a fixed default when a key is absent, so a fresh
 * install reads as notifications on, auto-reply off and the standard chat font.
 */
package cc.torbevex.app;

import android.content.Context;
import android.content.SharedPreferences;

/** 设置本地存储 */
public class Prefs {
    /**
     * Going through getApplicationContext() keeps a passed Activity out of the lookup; the store
     * is fetched again on every call rather than cached in a field.
     */
    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("cc_pref", Context.MODE_PRIVATE);
    }
    private static boolean b(Context c, String k, boolean d) { return sp(c).getBoolean(k, d); }
    private static void sb(Context c, String k, boolean v) { sp(c).edit().putBoolean(k, v).apply(); }
    private static int i(Context c, String k, int d) { return sp(c).getInt(k, d); }
    private static void si(Context c, String k, int v) { sp(c).edit().putInt(k, v).apply(); }
    /**
     * The null check returns d whenever the lookup yields null, so a caller that passes a non-null
     * default never receives null.
     */
    private static String s(Context c, String k, String d) { String v = sp(c).getString(k, d); return v == null ? d : v; }
    /**
     * apply() updates the in-memory copy at once and writes to disk in the background, so a read
     * right after sees the new value.
     */
    private static void ss(Context c, String k, String v) { sp(c).edit().putString(k, v).apply(); }

    // 通用
    public static boolean dark(Context c) { return b(c, "dark", false); }
    public static void setDark(Context c, boolean v) { sb(c, "dark", v); }
    public static String language(Context c) { return s(c, "language", "简体中文"); }
    public static void setLanguage(Context c, String v) { ss(c, "language", v); }

    // 上次记录的公告标记
    public static String lastNotice(Context c) { return s(c, "notice_last", ""); }
    /**
     * Null is stored as an empty string, so a cleared marker and one never set both read back as
     * "".
     */
    public static void setLastNotice(Context c, String v) { ss(c, "notice_last", v == null ? "" : v); }

    // 自己资料的 JSON 缓存
    public static String meJson(Context c) { return s(c, "me_json", ""); }
    public static void setMeJson(Context c, String v) { ss(c, "me_json", v == null ? "" : v); }

    // 消息通知
    public static boolean notifyMsg(Context c) { return b(c, "ntf_msg", true); }
    public static void setNotifyMsg(Context c, boolean v) { sb(c, "ntf_msg", v); }
    public static boolean notifySound(Context c) { return b(c, "ntf_sound", true); }
    public static void setNotifySound(Context c, boolean v) { sb(c, "ntf_sound", v); }
    public static boolean notifyVibrate(Context c) { return b(c, "ntf_vib", true); }
    public static void setNotifyVibrate(Context c, boolean v) { sb(c, "ntf_vib", v); }
    public static boolean notifyGroup(Context c) { return b(c, "ntf_group", true); }
    public static void setNotifyGroup(Context c, boolean v) { sb(c, "ntf_group", v); }
    public static boolean notifyMoment(Context c) { return b(c, "ntf_moment", true); }
    public static void setNotifyMoment(Context c, boolean v) { sb(c, "ntf_moment", v); }

    // 自动回复
    public static boolean autoReply(Context c) { return b(c, "auto_reply", false); }
    public static void setAutoReply(Context c, boolean v) { sb(c, "auto_reply", v); }
    public static String autoReplyText(Context c) { return s(c, "auto_reply_text", "我现在不在，看到消息会尽快回你。"); }
    public static void setAutoReplyText(Context c, String v) { ss(c, "auto_reply_text", v); }

    // 聊天
    // 字体大小档：0=小 1=标准(默认) 2=大 3=更大
    public static int chatFont(Context c) { return i(c, "chat_font", 1); }
    public static void setChatFont(Context c, int v) { si(c, "chat_font", v); }
    /** 聊天字号(sp) */
    public static float chatFontSize(Context c) {
        // Any level other than 0, 2 or 3 falls to the 16sp default, including an out-of-range
        // value such as 7; level 2, for example, gives 17.5f.
        switch (chatFont(c)) {
            case 0: return 14.5f;   // 小
            case 2: return 17.5f;   // 大
            case 3: return 19.5f;   // 更大
            default: return 16f;    // 标准
        }
    }
    public static boolean enterSend(Context c) { return b(c, "enter_send", false); }
    public static void setEnterSend(Context c, boolean v) { sb(c, "enter_send", v); }
    public static boolean typing(Context c) { return b(c, "typing", true); }
    public static void setTyping(Context c, boolean v) { sb(c, "typing", v); }

    // 隐私
    public static boolean msgPreview(Context c) { return b(c, "msg_preview", true); }
    public static void setMsgPreview(Context c, boolean v) { sb(c, "msg_preview", v); }
    public static boolean autoDownloadImage(Context c) { return b(c, "auto_img", true); }
    public static void setAutoDownloadImage(Context c, boolean v) { sb(c, "auto_img", v); }

    // 存储：自动清理天数
    public static int autoCleanDays(Context c) { return i(c, "clean_days", 0); }
    /**
     * Returns 0 until something is stored; the setter stores whatever it is given, with no range
     * check.
     */
    public static void setAutoCleanDays(Context c, int v) { si(c, "clean_days", v); }

    // 会话级：置顶 / 免打扰 / 聊天背景
    public static boolean pinned(Context c, String k) { return b(c, "pin_" + k, false); }
    /**
     * The key is plain concatenation, so every conversation needs its own distinct k; a null k
     * becomes the literal key "pin_null".
     */
    public static void setPinned(Context c, String k, boolean v) { sb(c, "pin_" + k, v); }
    public static boolean muted(Context c, String k) { return b(c, "mute_" + k, false); }
    public static void setMuted(Context c, String k, boolean v) { sb(c, "mute_" + k, v); }
    /**
     * Returns the label "默认" until setBg() has stored a value for this key.
     */
    public static String bg(Context c, String k) { return s(c, "bg_" + k, "默认"); }
    public static void setBg(Context c, String k, String v) { ss(c, "bg_" + k, v); }

    // 会话清空：记录清空时刻的 ISO 时间戳
    public static String clearedAt(Context c, String k) { return s(c, "clear_" + k, ""); }
    /** 清空会话：以当前时刻为 cutoff */
    public static void clearChat(Context c, String k) { ss(c, "clear_" + k, App.nowISO()); }

    // 群名本地备注
    public static String groupRemark(Context c, String gid) { return s(c, "gremark_" + gid, ""); }
    /**
     * Null is saved as "", so a cleared remark reads the same as a remark that was never set.
     */
    public static void setGroupRemark(Context c, String gid, String v) { ss(c, "gremark_" + gid, v == null ? "" : v); }

    // ===== 启动崩溃哨兵：脏标记、连续崩溃计数、安全模式 =====
    public static boolean bootDirty(Context c) { return b(c, "boot_dirty", false); }
    /**
     * Boot sentinel values are written with commit(), not apply(), so they are on disk before
     * anything later in the start can crash or the process be killed.
     */
    public static void setBootDirty(Context c, boolean v) { sp(c).edit().putBoolean("boot_dirty", v).commit(); }
    /**
     * Defaults to 0; its setter commits synchronously, like boot_dirty.
     */
    public static int crashStreak(Context c) { return i(c, "crash_streak", 0); }
    public static void setCrashStreak(Context c, int v) { sp(c).edit().putInt("crash_streak", v).commit(); }
    public static boolean safeMode(Context c) { return b(c, "safe_mode", false); }
    /**
     * Unlike the other two sentinel values, safe_mode is written through sb(), which means
     * apply().
     */
    public static void setSafeMode(Context c, boolean v) { sb(c, "safe_mode", v); }

    // ===== 升级准备状态：阶段、视频插件崩溃计数、不带视频标记及其版本 =====
    public static String mbStage(Context c) { return s(c, "mb_stage", ""); }
    /**
     * Null is normalized to "", matching the empty default returned when no stage has been
     * recorded.
     */
    public static void setMbStage(Context c, String v) { ss(c, "mb_stage", v == null ? "" : v); }
    public static int mbVideoCrash(Context c) { return i(c, "mb_vcrash", 0); }
    public static void setMbVideoCrash(Context c, int v) { si(c, "mb_vcrash", v); }
    public static boolean mbNoVideo(Context c) { return b(c, "mb_novideo", false); }
    public static void setMbNoVideo(Context c, boolean v) { sb(c, "mb_novideo", v); }
    public static int mbNoVideoVer(Context c) { return i(c, "mb_novideo_v", 0); }
    /**
     * Returns 0 until a version has been stored.
     */
    public static void setMbNoVideoVer(Context c, int v) { si(c, "mb_novideo_v", v); }

    // 已提示过的更新版本；空串=没提示过
    public static String lastUpdateSeen(Context c) { return s(c, "upd_seen", ""); }
    /**
     * Unlike setLastNotice(), a null value is passed straight to the store here.
     */
    public static void setLastUpdateSeen(Context c, String v) { ss(c, "upd_seen", v); }
}
