/*
 * Derives the signed-in user's membership limits from App.me's level and expiry. of checks the
 * expiry first and returns the normal tier if it has passed; otherwise it normalizes the level
 * with levelKey and builds one fixed tier through make. storeText and groupsText turn a result
 * into display strings.
 */
package cc.torbevex.app;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 从 App.me 的 vipLevel / vipExpire 派生的权益表。
 * 普通会员默认：超级群 0 / 加群 20 / 好友上限 700 / 商城原价。
 * VIP 档位命中时按规则提高上限；过期会被打回普通。
 */
public class VipRights {

    /** 超级群上限（0=不可创建 1=1 个 2=2 个…） */
    public int superGroups = 0;
    /** 至尊钻石群上限（仅 3 级起） */
    public int diamondGroups = 0;
    /** 加群上限（默认 20，VIP 提升） */
    public int joinGroups = 20;
    /** 好友上限（默认 700，VIP 提升） */
    public int friendCap = 700;
    /** 商城折扣 0~1，1=原价 */
    public double storeRate = 1.0;

    /** 商城折扣展示文案：1=原价；0.97→"97 折" */
    public String storeText() {
        // Anything from 0.999 up counts as full price; otherwise the rate is scaled and rounded,
        // so 0.97 gives 97 and the text "97 折".
        if (storeRate >= 0.999) return "原价";
        return (int) Math.round(storeRate * 100) + " 折";
    }

    /** 可建群展示文案 */
    public String groupsText() {
        // A diamond allowance shows both counts, so the VIP3 tier (super 2, diamond 1) reads "1 至尊
        // + 2 超级".
        if (diamondGroups > 0) return diamondGroups + " 至尊 + " + superGroups + " 超级";
        if (superGroups > 0) return superGroups + " 个超级群";
        return "仅普通群";
    }

    /** 规范化 vip_level：兼容旧值（VIP→VIP1、SVIP1→VIP2、SVIP2→VIP3、SVIP3/SVIP4→至尊会员） */
    public static String levelKey(String levelRaw) {
        // Null becomes an empty string. Codes match case-insensitively after trimming, so " svip1
        // " gives "VIP2". An unknown value comes back trimmed in its original case, and of then
        // falls to the normal tier.
        String l = levelRaw == null ? "" : levelRaw.trim();
        String u = l.toUpperCase();
        if (u.equals("VIP") || u.equals("VIP1")) return "VIP1";
        if (u.equals("SVIP1") || u.equals("VIP2")) return "VIP2";
        if (u.equals("SVIP2") || u.equals("VIP3")) return "VIP3";
        // The Chinese label is compared against the untransformed text, not the upper-cased copy.
        if (u.equals("SVIP3") || u.equals("SVIP4") || l.equals("至尊会员")
                || u.equals("至尊SVIP")) return "至尊会员";
        return l;
    }

    /**
     * 从 App.me 派生当前权益（含过期判定，过期时间按 UTC 解析）。
     */
    public static VipRights of(Context c) {
        String level = App.me != null && App.me.vipLevel != null ? App.me.vipLevel : "";
        String exp = App.me != null && App.me.vipExpire != null ? App.me.vipExpire : "";

        // With an empty expiry, the expiry check is skipped and the level alone decides.
        if (!exp.isEmpty()) {
            try {
                // "T" becomes a space and anything past 19 characters, such as fractional seconds
                // or a zone suffix, is cut so the text fits the pattern. The result is read as
                // UTC.
                String s = exp.replace("T", " ").trim();
                if (s.length() > 19) s = s.substring(0, 19);
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date d = f.parse(s);
                // A past expiry yields the normal tier whatever the level. A parse failure is
                // caught, and the level then decides.
                if (d != null && d.getTime() < System.currentTimeMillis()) {
                    return normal();
                }
            } catch (Exception ignore) {}
        }

        String l = levelKey(level);
        // Arguments are super groups, diamond groups, join limit, friend cap and store rate.
        if (l.equals("VIP1")) return make(1, 0, 30, 1000, 0.99);
        if (l.equals("VIP2")) return make(2, 0, 40, 3000, 0.98);
        if (l.equals("VIP3")) return make(2, 1, 50, 4000, 0.97);
        if (l.equals("至尊会员")) return make(2, 2, 50, 5000, 0.97);
        return normal();
    }

    public static VipRights normal() { return make(0, 0, 20, 700, 1.0); }

    private static VipRights make(int s, int dia, int join, int cap, double rate) {
        VipRights r = new VipRights();
        r.superGroups = s;
        r.diamondGroups = dia;
        r.joinGroups = join;
        r.friendCap = cap;
        r.storeRate = rate;
        return r;
    }
}
