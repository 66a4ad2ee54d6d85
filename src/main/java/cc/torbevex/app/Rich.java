/*
 * Builds chat-bubble views for rich messages from the JSON in a message's meta field. Red packet,
 * transfer and gift each derive a status string from the meta fields st and to, then hand off to
 * payCard. payCard stretches a background drawable to a fixed 236 dp width and places text in a
 * box whose position is given as fractions of that size. Top-up, name-card and file messages are
 * drawn as rounded, stroked rows instead. Each builder wires its optional Tap to the whole
 * returned view, and small helpers format file sizes, build file URLs and draw count badges.
 */
package cc.torbevex.app;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/*
 * 富消息渲染：红包 / 转账 / 礼物用后台设计图当底叠文字，
 * 充值、名片、文件用圆角描边卡片手画。
 */
public class Rich {

    public interface Tap { void run(); }

    /**
     * Returns an empty object for a null message, a null or empty meta, or meta that fails to
     * parse, so every builder can read fields without checking first.
     */
    public static JSONObject meta(Api.Msg m) {
        try { return m == null || m.meta == null || m.meta.isEmpty() ? new JSONObject() : new JSONObject(m.meta); }
        catch (Exception e) { return new JSONObject(); }
    }

    private static int dp(android.app.Activity a, float v) { return U.dp(a, v); }

    /* 后台设计图卡片：按原图比例撑开（xml pay_card_*），文字用边距叠到底图指定区域 */
    public static View payCard(android.app.Activity a, String type, String tTitle, String sub,
                               String who, String status, Tap onTap) {
        // Every size below is derived from this width in dp. For the transfer card: cardH =
        // (int)(0.537092*236) = 126, tLft = 134, tTop = (int)(0.118*126.75) = 14, tW = 85 and tH =
        // 30.
        final float W = 236;
        float ratio; int drw;
        int tLft, tTop, tW, tH;
        boolean dark;
        if ("transfer".equals(type)) {
            ratio = 0.537092f; drw = R.drawable.pay_card_transfer;
            tLft = (int) (0.5716f * W); tTop = (int) (0.118f * (W * ratio));
            tW = (int) (W * 0.362f); tH = (int) ((W * ratio) * 0.24f);
            dark = true;
        } else if ("gift".equals(type)) {
            ratio = 0.5468053f; drw = R.drawable.pay_card_gift;
            tLft = (int) (0.5725f * W); tTop = (int) (0.258f * (W * ratio));
            tW = (int) (W * 0.3625f); tH = (int) ((W * ratio) * 0.30f);
            dark = false;
        } else { // 红包
            ratio = 0.5729167f; drw = R.drawable.pay_card_packet;
            tLft = (int) (0.5733f * W); tTop = (int) (0.398f * (W * ratio));
            tW = (int) (W * 0.3631f); tH = (int) ((W * ratio) * 0.27f);
            dark = true;
        }
        // Truncated to whole dp, while the text offsets above use the unrounded W*ratio.
        int cardH = (int) (ratio * W);

        FrameLayout card = new FrameLayout(a);
        ImageView bg = new ImageView(a);
        // FIT_XY stretches the drawable to exactly W by cardH, so the fractional text offsets land
        // on the same spots of the image.
        bg.setScaleType(ImageView.ScaleType.FIT_XY);
        bg.setImageResource(drw);
        card.addView(bg, new FrameLayout.LayoutParams(dp(a, W), dp(a, cardH)));

        LinearLayout txt = U.col(a);
        // dark chooses the light text colours; only the gift layout sets it false.
        TextView t = U.tvBold(a, tTitle, 12.5f, dark ? Color.WHITE : Color.parseColor("#3A2C1A"));
        t.setMaxLines(2);
        txt.addView(t);
        if (sub != null && !sub.isEmpty()) {
            TextView s = U.tv(a, sub, 9.5f, dark ? Color.argb(225, 255, 255, 255) : Color.parseColor("#6B5C46"));
            s.setMaxLines(2);
            s.setPadding(0, dp(a, 1), 0, 0);
            txt.addView(s);
        }
        // The text column is a fixed-size box; the title and subtitle are each capped at two lines
        // to stay inside it.
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(dp(a, tW), dp(a, tH));
        tlp.leftMargin = dp(a, tLft);
        tlp.topMargin = dp(a, tTop);
        card.addView(txt, tlp);
        card.setLayoutParams(new LinearLayout.LayoutParams(dp(a, W), dp(a, cardH)));

        LinearLayout wrap = U.col(a);
        wrap.addView(card);
        // An empty or null sender name falls back to "好友"; the status line sits under the image,
        // outside the card.
        TextView st = U.tv(a, (who == null || who.isEmpty() ? "好友" : who) + " · " + status,
                10f, U.T3);
        st.setPadding(dp(a, 2), dp(a, 3), 0, 0);
        wrap.addView(st);
        wrap.setLayoutParams(new LinearLayout.LayoutParams(dp(a, W), -2));
        // The tap target is the wrapper, so both the image and the status line respond.
        if (onTap != null) U.tap(wrap, () -> onTap.run());
        return wrap;
    }

    /* 红包卡 */
    public static View packet(android.app.Activity a, Api.Msg m, boolean claimedByMe, Tap onTap) {
        JSONObject o = meta(m);
        String note = Api.str(o, "note");
        // Missing fields fall back: the note to a stock greeting and st to "pending".
        if (note.isEmpty()) note = "恭喜发财，大吉大利";
        String st = Api.str(o, "st"); if (st.isEmpty()) st = "pending";
        // A group packet has no "to": it is for everyone but its sender, as in PaySheet.
        boolean me = Api.str(o, "to").isEmpty() ? !App.myID().equals(m.sender) : Api.str(o, "to").equals(App.myID());
        // pending and meant for me but not yet claimed gives "待拆开"; any other pending case gives
        // "等对方领"; back gives "已退回"; any other st gives "已领完".
        String status = "pending".equals(st) ? (me && !claimedByMe ? "待拆开" : "等对方领")
                : "back".equals(st) ? "已退回" : "已领完";
        return payCard(a, "gpacket", "一个红包", note, Api.str(o, "fromName"), status, onTap);
    }

    /* 转账卡：状态文字随 st 与收款人是否为我变化 */
    public static View transfer(android.app.Activity a, Api.Msg m, String myID, Tap onTap) {
        JSONObject o = meta(m);
        String st = Api.str(o, "st"); if (st.isEmpty()) st = "pending";
        // Compares against the myID argument rather than App.myID().
        boolean toMe = Api.str(o, "to").equals(myID);
        boolean fromMe = m.sender != null && m.sender.equals(myID);
        // pending reads as awaiting my receipt when it is addressed to me, otherwise as waiting on
        // the other side. back reads as returned or withdrawn by the same test. Any other st reads
        // as received.
        String status = "pending".equals(st) ? (toMe ? "待收款" : "等对方收")
                : "back".equals(st) ? (toMe ? "已退回" : "已撤回")
                : "已收款";
        // The amount is never shown on the card; the subtitle asks the user to tap to see it.
        return payCard(a, "transfer", toMe ? "转账给你" : "一笔转账", "点开查看金额",
                Api.str(o, "fromName"), status, onTap);
    }

    /* 充值卡：待处理超过 24 小时按过期显示 */
    public static View topup(android.app.Activity a, Api.Msg m, String myID, Tap onTap) {
        JSONObject o = meta(m);
        // Amount fallback chain: amount, then coins, then the number after "¥" in the text. For
        // example "充值 ¥ 50" trims to "50" and gives 50.0; if parsing fails, the earlier value
        // stays.
        double amt = Api.num(o, "amount");
        if (amt <= 0) amt = Api.num(o, "coins");
        if (amt <= 0) {
            String txt = m.text == null ? "" : m.text;
            int at = txt.indexOf("¥");
            if (at >= 0) { try { amt = Double.parseDouble(txt.substring(at + 1).trim()); } catch (Exception ignore) {} }
        }
        // A missing st counts as "wait"; both "done" and "paid" count as completed.
        String st = Api.str(o, "st"); if (st.isEmpty()) st = "wait";
        boolean done = "done".equals(st) || "paid".equals(st);
        boolean failed = "expired".equals(st);
        // Only the first 19 characters are parsed, with T turned into a space, as UTC (the server's
        // zone). Shorter or unparsable values never count as expired.
        String iso = m.created == null ? "" : m.created.replace("T", " ");
        boolean expired = false;
        try {
            if (iso.length() >= 19) {
                java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                long t0 = f.parse(iso.substring(0, 19)).getTime();
                // The limit is 24*3600*1000 = 86,400,000 ms since creation.
                expired = (System.currentTimeMillis() - t0) > 24L * 3600 * 1000;
            }
        } catch (Exception ignore) {}
        // The card shows as expired when st is "expired", or when st is still "wait" and the
        // record is over 24 hours old; other states never expire on age.
        if (failed || ("wait".equals(st) && expired)) failed = true;
        int gold = Color.parseColor("#E0A03C");
        LinearLayout r = U.row(a);
        r.setBackground(U.roundStroke(done ? Color.parseColor("#F2FBF7") : Color.WHITE,
                done ? Color.parseColor("#BFE9D5") : Color.parseColor("#F0D6B4"), 12, 0.8f, a));
        r.setPadding(dp(a, 12), dp(a, 11), dp(a, 12), dp(a, 11));
        r.setGravity(Gravity.CENTER_VERTICAL);
        ImageView di = U.icon(a, R.drawable.ic_wallet, 22, gold);
        di.setLayoutParams(new LinearLayout.LayoutParams(dp(a, 22), dp(a, 22)));
        r.addView(di);
        LinearLayout col = U.col(a);
        col.setPadding(dp(a, 10), 0, dp(a, 6), 0);
        // done is tested first, so a completed top-up never reads as expired.
        TextView tl = U.tvBold(a, done ? "充值已完成" : (failed ? "充值已过期" : "充值"), 14.5f, U.T1);
        col.addView(tl);
        // Amounts are truncated, not rounded: 50.9 shows as 50.
        TextView dt = U.tv(a, done ? ((int) amt + " 币已到账")
                : (failed ? "超过 24 小时没处理，去钱包重新发起一张"
                   : "等官方客服到账 " + (int) amt + " 币"), 11f, U.T2);
        dt.setMaxLines(2);
        dt.setPadding(0, dp(a, 3), 0, 0);
        col.addView(dt);
        r.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        r.addView(U.tvBold(a, "+" + (int) amt, 15f, gold));
        TextView tail = U.tv(a, done ? "已到账"
                : (failed ? "已过期" : "待客服处理"), 10.5f, U.T3);
        tail.setPadding(dp(a, 6), 0, 0, 0);
        r.addView(tail);
        r.setLayoutParams(new LinearLayout.LayoutParams(dp(a, 240), -2));
        if (onTap != null) U.tap(r, () -> onTap.run());
        return r;
    }

    /* 礼物卡 */
    public static View gift(android.app.Activity a, Api.Msg m, String myID, Tap onTap) {
        JSONObject o = meta(m);
        String st = Api.str(o, "st"); if (st.isEmpty()) st = "pending";
        boolean toMe = Api.str(o, "to").equals(myID);
        boolean fromMe = m.sender != null && m.sender.equals(myID);
        String status = "pending".equals(st) ? (toMe ? "待领取" : "等对方领")
                : "back".equals(st) ? (toMe ? "已退回" : "已撤回")
                : "已领取";
        return payCard(a, "gift", toMe ? "送你一份礼物" : "一份礼物", "点开看看是什么",
                Api.str(o, "fromName"), status, onTap);
    }

    /* 名片：群名片显示群头像+群号，个人名片显示头像+ID */
    public static View card(android.app.Activity a, Api.Msg m, Tap onOpen) {
        JSONObject o = meta(m);
        // Only card == "user" makes a personal card; any other value, including a missing one, is
        // treated as a group card.
        boolean userCard = "user".equals(Api.str(o, "card"));
        String name = Api.str(o, "name");
        if (name.isEmpty()) name = userCard ? "个人名片" : "群名片";
        String avatar = Api.str(o, "avatar");
        LinearLayout r = U.row(a);
        r.setBackground(U.roundStroke(U.CARD, Color.parseColor("#ECECF0"), 10, 0.8f, a));
        r.setPadding(dp(a, 12), dp(a, 11), dp(a, 12), dp(a, 11));
        r.setGravity(Gravity.CENTER_VERTICAL);
        if (userCard) {
            U.Avatar av = U.avatarSq(a, 36);
            av.setSeed(name);
            // The profile id may arrive as pid or profileId.
            String pid = Api.str(o, "pid"); if (pid.isEmpty()) pid = Api.str(o, "profileId");
            if (!avatar.isEmpty()) {
                // data: and http values load directly. A relative file name is resolved under the
                // profile folder only when a profile id is known; otherwise the seeded placeholder
                // stays.
                if (avatar.startsWith("data:") || avatar.startsWith("http")) Img.into(avatar, av);
                else if (!pid.isEmpty()) Img.into(Api.BASE + "/api/files/profiles/" + pid + "/" + avatar, av);
            }
            r.addView(av);
        } else {
            U.Avatar av = U.avatarSq(a, 36);
            av.setSeed(name);
            if (!avatar.isEmpty()) {
                if (avatar.startsWith("data:") || avatar.startsWith("http")) {
                    Img.into(avatar, av);
                } else {
                    // 相对路径走群目录：/api/files/conversations/{conv}/{filename}
                    Img.into(Api.BASE + "/api/files/conversations/" + Api.str(o, "conv")
                            + "/" + avatar, av);
                }
            }
            r.addView(av);
        }
        LinearLayout col = U.col(a);
        col.setPadding(dp(a, 10), 0, 0, 0);
        TextView tl = U.tvBold(a, name, 14, U.T1);
        tl.setMaxLines(1);
        col.addView(tl);
        // The subtitle shows the show_id for a personal card, or the group number and member count
        // for a group card.
        TextView dt = U.tv(a, userCard ? ("个人名片 · ID " + Api.str(o, "show_id"))
                        : ("群名片 · " + Api.str(o, "no") + " · " + Api.str(o, "members") + " 人"),
                11, U.T2);
        dt.setPadding(0, dp(a, 3), 0, 0);
        col.addView(dt);
        r.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        r.setLayoutParams(new LinearLayout.LayoutParams(dp(a, 236), -2));
        if (onOpen != null) U.tap(r, () -> onOpen.run());
        return r;
    }

    /* 文件卡：整卡点开 */
    public static View file(android.app.Activity a, Api.Msg m, Tap onOpen) {
        JSONObject o = meta(m);
        String name = Api.str(o, "name");
        if (name.isEmpty()) name = "文件";
        // The size is truncated to int before formatting.
        int size = (int) Api.num(o, "size");
        LinearLayout r = U.row(a);
        r.setBackground(U.roundStroke(U.CARD, Color.parseColor("#ECECF0"), 12, 0.8f, a));
        r.setPadding(dp(a, 12), dp(a, 12), dp(a, 12), dp(a, 12));
        r.setGravity(Gravity.CENTER_VERTICAL);
        ImageView ic = U.icon(a, R.drawable.ic_file, 22, U.BRAND);
        ic.setLayoutParams(new LinearLayout.LayoutParams(dp(a, 22), dp(a, 22)));
        r.addView(ic);
        LinearLayout col = U.col(a);
        col.setPadding(dp(a, 10), 0, 0, 0);
        TextView tl = U.tv(a, name, 13.5f, U.T1);
        tl.setMaxLines(1);
        col.addView(tl);
        TextView dt = U.tv(a, sizeText(size), 11, U.T2);
        dt.setPadding(0, dp(a, 3), 0, 0);
        col.addView(dt);
        r.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        TextView tail = U.tvBold(a, "打开", 11.5f, U.BRAND);
        tail.setPadding(dp(a, 8), 0, dp(a, 2), 0);
        r.addView(tail);
        r.setLayoutParams(new LinearLayout.LayoutParams(dp(a, 236), -2));
        if (onOpen != null) U.tap(r, () -> onOpen.run());
        return r;
    }

    /**
     * Examples: 0 or less gives "文件", 512 gives "512 B", 1536 gives "1.5 KB", 3145728 gives "3.0
     * MB". The fixed locale keeps the decimal point a dot.
     */
    public static String sizeText(int b) {
        if (b <= 0) return "文件";
        if (b < 1024) return b + " B";
        if (b < 1024 * 1024) return String.format(java.util.Locale.CHINA, "%.1f KB", b / 1024.0);
        return String.format(java.util.Locale.CHINA, "%.1f MB", b / (1024.0 * 1024));
    }

    /* 文件下载/原图地址：/api/files/messages/{mid}/{escaped} */
    public static String fileURL(Api.Msg m) {
        // Returns an empty string when the message or its file name is missing; otherwise the file
        // name is escaped with Api.enc before it is appended.
        if (m == null || m.file == null || m.file.isEmpty() || m.id.isEmpty()) return "";
        return Api.BASE + "/api/files/messages/" + m.id + "/" + Api.enc(m.file);
    }

    /* 小红标 */
    public static TextView badge(android.app.Activity a, int n) {
        // The count is shown exactly as given, with no upper limit applied.
        TextView b = U.tvBold(a, String.valueOf(n), 10, Color.WHITE);
        b.setGravity(Gravity.CENTER);
        b.setBackground(U.round(Color.parseColor("#F5453D"), 9, a));
        b.setPadding(dp(a, 5), 0, dp(a, 5), 0);
        return b;
    }

    /* 圆角底色，委托 U.round */
    static android.graphics.drawable.GradientDrawable roundBg(int color, float rdp, android.app.Activity a) {
        return U.round(color, rdp, a);
    }
}
