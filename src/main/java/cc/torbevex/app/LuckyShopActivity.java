/*
 * A shop screen for buying special numbers, either for the user's own account or for a group the
 * user runs. fill hands the container to showList, which builds the kind tabs, digit and tier
 * chips and gridBox, then load fetches one page of numbers for the current kind into items. render
 * filters items locally by digit count and tier into a three-wide grid of cards. A card tap goes
 * straight to showDetail for personal numbers, or through pickGroup (fed by loadGroups) for group
 * numbers. showDetail takes over root, collects the payment password and calls buy, which on
 * success refreshes the cached profile and rebuilds the list.
 */
package cc.torbevex.app;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 靓号店：两个 tab=个人靓号/群靓号（kind=user/group）；
 * 位数筛选 全部/6/7/8 + 档位 全部/平价/精选/精品/极品/豹子；宫格。买个人直用号码无需选宿主；
 * 买群靓号需先选自己建的群——点卡片先选群，把号换到那个群（convos-lite 里只留 owner 为空或为我的群）。
 */
public class LuckyShopActivity extends BaseAct {
    /**
     * Each entry is a heading and body pair, in that order, rendered as the terms card in
     * showDetail when no group is chosen.
     */
    private static final String[][] USER_TERMS = {
            {"一、号码归属", "靓号一经购买即绑定到你的账号名下，原号码同时作废；号码与账号一一对应，不支持转赠、拆分或多人共用。"},
            {"二、支付与生效", "购买金额从「我的钱包」余额中一次性扣除，扣款成功后号码立即生效，你的昵称同步展示为红色。"},
            {"三、号码性质", "靓号为平台内的虚拟号码，仅用于本平台身份展示与好友搜索，不具备通信运营商号码属性，不可携号转出。"},
            {"四、退换规则", "靓号属于一次性虚拟商品，购买成功后不支持退款、退换与撤回，请在下单前确认号码无误。"},
            {"五、使用规范", "不得利用靓号实施欺诈、骚扰、冒充官方等违规行为；一经查实，平台有权收回号码并处理相关账号。"},
            {"六、协议更新", "本协议未尽事宜由平台依据相关规则解释，协议内容如有调整会在应用内公告，继续使用视为接受。"}
    };
    /**
     * Same heading and body layout as USER_TERMS, shown instead of it whenever showDetail receives
     * a group.
     */
    private static final String[][] GROUP_TERMS = {
            {"一、号码归属", "群靓号一经购买即绑定到你指定的那个群，该群号随即更新为靓号；一个靓号只对应一个群，不支持转赠、拆分或多人共用。"},
            {"二、支付与生效", "购买金额从「我的钱包」余额中一次性扣除，扣款成功后群号立即生效，旧群号同时作废。"},
            {"三、更换对象", "只有你本人创建的群才能使用你购买的群靓号；购买后如需改到别的群，需另行购买，请在下单前确认所选群无误。"},
            {"四、号码性质", "群靓号为平台内的虚拟群号，仅用于本平台内的群展示与搜索，不具备通信运营商号码属性，不可携号转出。"},
            {"五、退换规则", "群靓号属于一次性虚拟商品，绑群成功后不支持退款、退换与撤回，请在下单前确认号码与群均无误。"},
            {"六、使用规范", "不得利用群靓号实施欺诈、骚扰、冒充官方等违规行为；一经查实，平台有权收回号码并处理相关群与账号。"}
    };

    /**
     * root is the container given to fill and is wholly rebuilt by showList and showDetail;
     * gridBox sits inside the list page, is recreated by every showList, and render and pickGroup
     * only swap its children.
     */
    private LinearLayout root, gridBox;
    /**
     * Sent as the kind query parameter by load and read by card taps to choose the group flow;
     * showList does not reset it, so returning from a detail page keeps the same tab.
     */
    private String kind = "user";         // user | group
    /**
     * Compared against the length of the number string in render; 0 turns the digit filter off.
     */
    private int digits = 0;               // 0=全部
    /**
     * Matched against each item's "tier" field; "all" turns the tier filter off, and the value
     * survives tab switches and returns from a detail page.
     */
    private String tier = "all";
    /**
     * Maps tier keys to their chips so paintTier can highlight the active one; it is refilled on
     * every showList.
     */
    private final Map<String, TextView> tierChips = new LinkedHashMap<>();
    /**
     * Holds the last loaded page unfiltered, so changing digits or tier re-renders without another
     * request.
     */
    private final List<JSONObject> items = new ArrayList<>();
    /**
     * Filled only by loadGroups, and loadGroups is only called when this list is empty, so once
     * groups are found they are reused for the rest of the activity.
     */
    private final List<Api.Convo> myGroups = new ArrayList<>();
    /**
     * Remembered so the loadGroups callback can redraw the group picker for the card that was
     * tapped.
     */
    private JSONObject currentShop = null;
    private Api.Convo currentGroup = null;

    @Override protected String title() { return "靓号商城"; }

    @Override protected void fill(LinearLayout r) {
        // Bottom padding keeps the last content clear of the screen edge; the whole page is drawn
        // by showList.
        root = r; r.setPadding(0, 0, 0, U.dp(this, 30)); r.setBackgroundColor(U.BG);
        showList();
    }

    // ---- 第一层：tab(个人/群) + 位数筛选 + 档位筛选 + 宫格 ----
    private void showList() {
        // Clears whatever was on root, including a detail page, because showList is also the back
        // target and the post-purchase landing page.
        root.removeAllViews();
        LinearLayout col = U.col(this); col.setBackgroundColor(U.BG);
        col.setPadding(U.dp(this, 14), U.dp(this, 10), U.dp(this, 14), U.dp(this, 6));

        LinearLayout tabs = U.row(this);
        // The tab and digit chips are stored in fields, declared below, because paint and the tap
        // handlers need them after this method returns.
        tabUser = segment("个人靓号"); tabGroup = segment("群靓号");
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, U.dp(this, 34), 1f);
        tlp.rightMargin = U.dp(this, 6); tabs.addView(tabUser, tlp);
        tabs.addView(tabGroup, new LinearLayout.LayoutParams(0, U.dp(this, 34), 1f));
        col.addView(tabs, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout dr = U.row(this);
        LinearLayout.LayoutParams drp = new LinearLayout.LayoutParams(-1, -2); drp.topMargin = U.dp(this, 8);
        dAll = chip("全部位数"); d6 = chip("6 位"); d7 = chip("7 位"); d8 = chip("8 位");
        TextView[] ds = {dAll, d6, d7, d8};
        // Equal-weight chips share the row width, with a gap before every chip except the first.
        for (int i = 0; i < ds.length; i++) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, U.dp(this, 28), 1f);
            if (i > 0) p.leftMargin = U.dp(this, 6);
            dr.addView(ds[i], p);
        }
        col.addView(dr, drp);

        LinearLayout tr = U.row(this);
        LinearLayout.LayoutParams trp = new LinearLayout.LayoutParams(-1, -2); trp.topMargin = U.dp(this, 6);
        // Cleared first so the map only refers to chips created in this pass.
        tierChips.clear();
        String[][] tiers = {{"all", "全部"}, {"flat", "平价"}, {"fine", "精选"}, {"best", "精品"}, {"top", "极品"}, {"leopard", "豹子"}};
        for (int i = 0; i < tiers.length; i++) {
            final String key = tiers[i][0];
            TextView c = chip(tiers[i][1]);
            tierChips.put(key, c);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, U.dp(this, 28), 1f);
            if (i > 0) p.leftMargin = U.dp(this, 5);
            tr.addView(c, p);
            // A tier change re-runs render over the items already loaded instead of loading again.
            U.tap(c, () -> { tier = key; paintTier(); render(); });
        }
        col.addView(tr, trp);
        root.addView(col);
        // Highlights the tier kept from earlier, so a rebuilt list shows the same selection.
        paintTier();

        // Tapping the tab that is already active does nothing; switching keeps digits and tier and
        // reloads items for the new kind.
        U.tap(tabUser, () -> { if (!"user".equals(kind)) { kind = "user"; paint(); load(); } });
        U.tap(tabGroup, () -> { if (!"group".equals(kind)) { kind = "group"; paint(); load(); } });
        U.tap(dAll, () -> { digits = 0; paint(); render(); });
        U.tap(d6, () -> { digits = 6; paint(); render(); });
        U.tap(d7, () -> { digits = 7; paint(); render(); });
        U.tap(d8, () -> { digits = 8; paint(); render(); });
        // Runs before gridBox exists, which is fine because paint only touches the tabs and digit
        // chips.
        paint();

        gridBox = U.col(this);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2);
        gp.setMargins(U.dp(this, 14), U.dp(this, 6), U.dp(this, 14), 0);
        root.addView(gridBox, gp);
        // Must come after gridBox is attached, since load writes its placeholder there.
        load();
    }

    private TextView tabUser, tabGroup, dAll, d6, d7, d8;

    /**
     * Shows a loading line, then asks for the first page of up to 60 numbers of the current kind.
     */
    private void load() {
        gridBox.removeAllViews();
        TextView l = U.tv(this, "正在加载…", 13, U.T3); l.setGravity(Gravity.CENTER); l.setPadding(0, U.dp(this, 30), 0, 0);
        gridBox.addView(l);
        final String k = kind;
        Api.get("/api/jy/native-shop/lucky?page=1&perPage=60&kind=" + k, new Api.Cb() {
            public void done(int st, JSONObject body, String err) {
                // A reply for a tab left since is dropped; the current tab's own reply fills the list.
                if (!k.equals(kind)) return;
                // items is cleared before the status check, so a failed request ends in the empty
                // message rather than the previous list.
                items.clear();
                JSONArray arr = body == null ? null : body.optJSONArray("items");
                if (st == 200 && arr != null)
                    for (int i = 0; i < arr.length(); i++) { JSONObject s = arr.optJSONObject(i); if (s != null) items.add(s); }
                render();
            }
        });
    }

    /**
     * Keeps an item only if it passes both filters; for example with digits 7 and tier "top", a
     * seven-character number with tier "top" stays, while a six-character one is skipped on
     * length.
     */
    private void render() {
        if (gridBox == null) return;
        gridBox.removeAllViews();
        List<JSONObject> shown = new ArrayList<>();
        for (JSONObject s : items) {
            String num = number(s);
            if (digits > 0 && num.length() != digits) continue;
            if (!"all".equals(tier) && !tier.equals(Api.str(s, "tier"))) continue;
            shown.add(s);
        }
        // With nothing to show, only the empty message is added and the footer note is left out.
        if (shown.isEmpty()) {
            TextView e = U.tv(this, "这一类暂时没有可挑的号", 13, U.T3); e.setGravity(Gravity.CENTER); e.setPadding(0, U.dp(this, 40), 0, 0);
            gridBox.addView(e); return;
        }
        LinearLayout row = null;
        for (int i = 0; i < shown.size(); i++) {
            // A new row starts at indexes 0, 3, 6 and so on, so seven cards give rows of 3, 3 and
            // 1; cards in a short last row split its width between them.
            if (i % 3 == 0) {
                row = U.row(this);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
                if (i > 0) rp.topMargin = U.dp(this, 10);
                gridBox.addView(row, rp);
            }
            final JSONObject s = shown.get(i);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1f);
            if (i % 3 != 0) p.leftMargin = U.dp(this, 8);
            row.addView(plate(s), p);
        }
        TextView foot = U.tv(this, "号码买下就是你的专属 ID，登录也用这个号。群靓号在群设置里换，不占这里的号。", 11.5f, U.T3);
        foot.setPadding(0, U.dp(this, 16), 0, 0); gridBox.addView(foot);
    }

    /**
     * Builds one grid card with the number, the note or tier label, and a price: personal numbers
     * are multiplied by the member store rate, group numbers stay at full price.
     */
    private View plate(final JSONObject s) {
        String num = number(s);
        double price = Api.num(s, "price");
        String note = Api.str(s, "note");
        String t = Api.str(s, "tier");
        LinearLayout c = U.col(this); c.setGravity(Gravity.CENTER);
        c.setBackground(U.round(U.CARD, 16, this));
        c.setPadding(U.dp(this, 5), U.dp(this, 12), U.dp(this, 5), U.dp(this, 12));
        TextView n = U.tvBold(this, num, 16.5f, U.T1); n.setGravity(Gravity.CENTER); n.setSingleLine(true);
        c.addView(n);
        // An empty note falls back to the readable tier name.
        TextView no = U.tv(this, note.isEmpty() ? tierName(t) : note, 10, U.T3);
        no.setGravity(Gravity.CENTER); no.setSingleLine(true); no.setPadding(0, U.dp(this, 3), 0, 0);
        c.addView(no);
        TextView pr = U.tvBold(this, money(price * ("group".equals(kind) ? 1.0 : VipRights.of(this).storeRate)), 10, 0xFF0D63E0);
        pr.setGravity(Gravity.CENTER); pr.setBackground(U.round(0xFFE7F1FF, 9, this));
        pr.setPadding(U.dp(this, 7), U.dp(this, 2), U.dp(this, 7), U.dp(this, 2));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-2, -2); pp.topMargin = U.dp(this, 6);
        c.addView(pr, pp);
        // Reads kind when tapped: group cards go to the group picker first, personal cards open
        // the detail page with no group.
        U.tap(c, new Runnable() { public void run() {
            if ("group".equals(kind)) pickGroup(s); else showDetail(s, null);
        }});
        return c;
    }

    /**
     * Prefers the "number" field and falls back to "no"; an item with neither has length 0, so it
     * only appears when the digit filter is off.
     */
    private String number(JSONObject s) {
        String x = Api.str(s, "number"); return x.isEmpty() ? Api.str(s, "no") : x;
    }

    /**
     * Any unknown or empty tier key gets the generic label.
     */
    private String tierName(String t) {
        if ("flat".equals(t)) return "平价靓号";
        if ("fine".equals(t)) return "精选靓号";
        if ("best".equals(t)) return "精品靓号";
        if ("top".equals(t)) return "极品靓号";
        if ("leopard".equals(t)) return "豹子号";
        return "专属号码";
    }

    /**
     * Values within 0.001 of a whole number drop the decimals, so 88.0004 shows as "88 币"; others
     * keep one decimal, so 79.36 shows as "79.4 币".
     */
    private String money(double v) {
        if (Math.abs(v - Math.rint(v)) < 0.001) return (long) Math.rint(v) + " 币";
        return String.format(Locale.US, "%.1f 币", v);
    }

    // ---- 群靓号：点卡片 → 先选群 ----
    private void pickGroup(final JSONObject s) {
        // Saved so a later loadGroups reply can reopen this picker for the same number.
        currentShop = s;
        // Only the grid is replaced; the tabs and filters above stay, and back calls render to
        // restore the filtered grid from items.
        gridBox.removeAllViews();
        TextView h = U.tvBold(this, "选择要给哪个群换上", 16, U.T1);
        h.setPadding(0, U.dp(this, 8), 0, U.dp(this, 10)); gridBox.addView(h);
        TextView back = U.tv(this, "‹ 返回号码列表", 13, U.BRAND);
        back.setPadding(0, 0, 0, U.dp(this, 10));
        U.tap(back, new Runnable() { public void run() { render(); } });
        gridBox.addView(back);

        // With no groups yet, a fetch starts; its callback redraws this picker only if it finds
        // groups, so otherwise the message stays.
        if (myGroups.isEmpty()) {
            TextView e = U.tv(this, "你还没有自己建的群，先建一个群再回来换号", 13, U.T3);
            e.setGravity(Gravity.CENTER); e.setPadding(0, U.dp(this, 30), 0, 0);
            gridBox.addView(e);
            // 群列表为空时拉一次自己的群，拉到后重画本页
            loadGroups();
            return;
        }
        // One row per owned group with avatar, title and group number (a dash when empty); tapping
        // a row opens the detail page for that group.
        for (final Api.Convo g : myGroups) {
            LinearLayout r = U.row(this); r.setBackground(U.round(U.CARD, 12, this));
            r.setPadding(U.dp(this, 14), U.dp(this, 14), U.dp(this, 14), U.dp(this, 14));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.bottomMargin = U.dp(this, 8);
            gridBox.addView(r, p);
            U.Avatar av = U.avatarSq(this, 38); Img.into(groupAvatarUrl(g), av, 120); r.addView(av);
            LinearLayout nm = U.col(this); nm.setPadding(U.dp(this, 10), 0, 0, 0);
            nm.addView(U.tv(this, g.title, 15, U.T1));
            nm.addView(U.tv(this, "群号 " + (g.groupNo.isEmpty() ? "—" : g.groupNo), 11.5f, U.T3));
            r.addView(nm, new LinearLayout.LayoutParams(0, -2, 1f));
            r.addView(U.tv(this, "›", 18, U.T3));
            U.tap(r, new Runnable() { public void run() { showDetail(s, g); } });
        }
    }

    /**
     * Keeps only conversations of kind "group" whose owner is empty or equals the current user id,
     * from the first 60 returned.
     */
    private void loadGroups() {
        Api.get("/api/jy/convos-lite?page=1&perPage=60", new Api.Cb() {
            public void done(int st, JSONObject body, String err) {
                myGroups.clear();
                for (Api.Convo c : Api.convos(body)) {
                    if ("group".equals(c.kind) && (c.owner.isEmpty() || c.owner.equals(App.myID()))) myGroups.add(c);
                }
                // Redraws the picker with the remembered card once at least one group was found.
                if (gridBox != null && !myGroups.isEmpty()) pickGroup(currentShop);
            }
        });
    }

    /**
     * Avatars starting with "http" or "data:" are used as they are and an empty one stays empty;
     * any other value is a file name under the group's files path, so "a.png" for id "x1" becomes
     * BASE + "/api/files/conversations/x1/a.png".
     */
    private String groupAvatarUrl(Api.Convo c) {
        String a = c.avatar == null ? "" : c.avatar;
        if (a.startsWith("http")) return a;
        if (a.startsWith("data:")) return a;
        if (a.isEmpty()) return "";
        return Api.BASE + "/api/files/conversations/" + c.id + "/" + a;
    }

    // ---- 第二层：号码详情（hero + 使用权益 + 密码 + 立即购买）----
    private void showDetail(final JSONObject s, final Api.Convo g) {
        currentShop = s;
        currentGroup = g;
        // The list page, filters included, is torn down here; back calls showList, which rebuilds
        // it and loads again.
        root.removeAllViews();
        final String num = number(s);
        double price = Api.num(s, "price");
        String note = Api.str(s, "note");
        String t = Api.str(s, "tier");
        // Group mode depends on whether a group was passed, not on kind.
        final boolean group = g != null;

        LinearLayout page = U.col(this); page.setBackgroundColor(U.BG);
        page.setPadding(U.dp(this, 14), U.dp(this, 12), U.dp(this, 14), U.dp(this, 30));
        root.addView(page, new LinearLayout.LayoutParams(-1, -2));

        TextView back = U.tv(this, "‹ 返回", 14, U.BRAND);
        back.setPadding(0, 0, 0, U.dp(this, 10));
        U.tap(back, new Runnable() { public void run() { showList(); } });
        page.addView(back);

        LinearLayout hero = U.col(this); hero.setGravity(Gravity.CENTER);
        hero.setPadding(U.dp(this, 16), U.dp(this, 22), U.dp(this, 16), U.dp(this, 22));
        GradientDrawable hb = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF267AFF, 0xFF7C5CF6});
        hb.setCornerRadius(U.dp(this, 18)); hero.setBackground(hb);
        hero.addView(U.tv(this, num.length() + (group ? " 位群靓号 · 一号一群" : " 位靓号 · 一号一主"), 11, 0xD9FFFFFF));
        TextView beauty = U.tvBold(this, num, 34, 0xFFFFFFFF); beauty.setGravity(Gravity.CENTER);
        beauty.setPadding(0, U.dp(this, 4), 0, 0); hero.addView(beauty);
        hero.addView(U.tv(this, note.isEmpty() ? tierName(t) : note, 12.5f, 0xD9FFFFFF));
        // Groups pay full price; personal numbers use the store rate, so a 100 price at rate 0.8
        // shows "80 币 · 会员 8.0 折", while a rate of 1.0 adds no discount text because it is not
        // below 0.999.
        double disc = group ? 1.0 : VipRights.of(this).storeRate;
        String priceText = money(price * disc) + (disc < 0.999 ? String.format(Locale.US, " · 会员 %.1f 折", disc * 10) : "");
        TextView pr = U.tvBold(this, priceText, 13, 0xFFFFFFFF); pr.setGravity(Gravity.CENTER);
        GradientDrawable pb = new GradientDrawable(); pb.setColor(0x38FFFFFF);
        pb.setCornerRadius(U.dp(this, 14));
        pr.setBackground(pb);
        pr.setPadding(U.dp(this, 14), U.dp(this, 4), U.dp(this, 14), U.dp(this, 4));
        LinearLayout.LayoutParams bpp = new LinearLayout.LayoutParams(-2, -2); bpp.topMargin = U.dp(this, 8);
        hero.addView(pr, bpp);
        page.addView(hero);

        if (group) {
            LinearLayout gr = U.row(this); gr.setBackground(U.round(U.CARD, 14, this));
            gr.setPadding(U.dp(this, 16), U.dp(this, 15), U.dp(this, 16), U.dp(this, 15));
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2); gp.topMargin = U.dp(this, 12);
            page.addView(gr, gp);
            gr.addView(U.tv(this, "换到群", 15, U.T1), new LinearLayout.LayoutParams(0, -2, 1f));
            gr.addView(U.tv(this, g.title, 15, U.T2));
        }

        LinearLayout terms = U.col(this); terms.setBackground(U.round(U.CARD, 16, this));
        terms.setPadding(U.dp(this, 16), U.dp(this, 16), U.dp(this, 16), U.dp(this, 16));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2); tp.topMargin = U.dp(this, 12);
        page.addView(terms, tp);
        terms.addView(U.tvBold(this, group ? "群靓号使用权益" : "靓号使用权益", 15, U.T1));
        // The terms shown match the purchase type chosen above.
        for (String[] r : (group ? GROUP_TERMS : USER_TERMS)) {
            TextView h = U.tvBold(this, r[0], 13, U.T1); h.setPadding(0, U.dp(this, 12), 0, 0); terms.addView(h);
            TextView b = U.tv(this, r[1], 13, U.T2); b.setLineSpacing(U.dp(this, 3), 1f); b.setPadding(0, U.dp(this, 3), 0, 0);
            terms.addView(b);
        }

        LinearLayout pwdRow = U.row(this); pwdRow.setBackground(U.round(U.CARD, 14, this));
        pwdRow.setPadding(U.dp(this, 16), U.dp(this, 6), U.dp(this, 16), U.dp(this, 6));
        LinearLayout.LayoutParams ppr = new LinearLayout.LayoutParams(-1, -2); ppr.topMargin = U.dp(this, 12);
        page.addView(pwdRow, ppr);
        pwdRow.addView(U.tv(this, "支付密码", 15, U.T1), new LinearLayout.LayoutParams(0, -2, 1f));
        final EditText pwd = new EditText(this);
        pwd.setHint("6 位数字"); pwd.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15); pwd.setGravity(Gravity.END);
        pwd.setBackground(null); pwd.setSingleLine(true);
        // Numeric keyboard with masked input; this is the only thing keeping the entry to digits.
        pwd.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pwdRow.addView(pwd, new LinearLayout.LayoutParams(U.dp(this, 150), U.dp(this, 46)));

        // Falls back to 0 when no profile is cached; the balance is only displayed and is not
        // checked before buying.
        double coins = App.me == null ? 0 : App.me.coins;
        TextView bal = U.tv(this, String.format(Locale.CHINA, "余额 %.2f 币 · 余额够才能买，不够先去「我的钱包」充值", coins), 11.5f, U.T3);
        bal.setPadding(0, U.dp(this, 10), 0, 0); page.addView(bal);

        TextView go = U.tvBold(this, "立即购买", 16, 0xFFFFFFFF); go.setGravity(Gravity.CENTER);
        go.setBackground(U.round(U.BRAND, 12, this));
        LinearLayout.LayoutParams gop = new LinearLayout.LayoutParams(-1, U.dp(this, 48)); gop.topMargin = U.dp(this, 14);
        page.addView(go, gop);
        // Only the trimmed length is checked, so "12345" is rejected with a toast and any six
        // characters are sent to buy.
        U.tap(go, new Runnable() { public void run() {
            String p = pwd.getText().toString().trim();
            if (p.length() != 6) { Toast.makeText(LuckyShopActivity.this, "支付密码是 6 位数字", Toast.LENGTH_SHORT).show(); return; }
            buy(s, g, p);
        }});
    }

    /**
     * A null group posts to the personal purchase endpoint; a group adds its id as "conv" and
     * posts to the group endpoint.
     */
    private void buy(JSONObject s, Api.Convo g, String pwd) {
        String shopId = Api.str(s, "id");
        String url = g == null ? "/api/jy/buy-lucky" : "/api/jy/group-lucky";
        try {
            JSONObject b = new JSONObject();
            b.put("shop", shopId); b.put("pwd", pwd);
            if (g != null) b.put("conv", g.id);
            Api.post(url, b, new Api.Cb() {
                public void done(int st, JSONObject body, String err) {
                    // On success the toast uses the number from the reply when present, refreshMe
                    // updates the cached profile such as the balance, and showList returns to a
                    // freshly loaded list.
                    if (st == 200) {
                        String no = body == null ? "" : Api.str(body, "number");
                        Toast.makeText(LuckyShopActivity.this, no.isEmpty() ? "买到了" : "靓号 " + no + " 已到手", Toast.LENGTH_LONG).show();
                        refreshMe(); showList();
                    } else Toast.makeText(LuckyShopActivity.this, (err == null || err.isEmpty()) ? "没买成，稍后再试" : err, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Replaces App.me only on a 200 reply that contains a "me" object; otherwise the old profile
     * stays.
     */
    private void refreshMe() {
        Api.get("/api/jy/native-me", new Api.Cb() {
            public void done(int st, JSONObject body, String err) {
                JSONObject me = body == null ? null : body.optJSONObject("me");
                if (st == 200 && me != null) App.me = Api.Person.from(me);
            }
        });
    }

    // ---- 样式 ----
    private TextView segment(String s) {
        // Colors and background are left to paint, which restyles the tabs whenever kind changes.
        TextView t = U.tvBold(this, s, 13.5f, U.T3); t.setGravity(Gravity.CENTER); return t;
    }
    private TextView chip(String s) {
        TextView t = U.tv(this, s, 12.5f, U.T3); t.setGravity(Gravity.CENTER); return t;
    }

    /**
     * Highlights the active kind tab and the digit chip matching digits; the null checks cover
     * calls made before showList has created the views.
     */
    private void paint() {
        boolean userMode = "user".equals(kind);
        if (tabUser != null) {
            tabUser.setTextColor(userMode ? 0xFFFFFFFF : U.T3); tabUser.setBackground(U.round(userMode ? U.BRAND : 0xFFFFFFFF, 12, this));
            tabGroup.setTextColor(userMode ? U.T3 : 0xFFFFFFFF); tabGroup.setBackground(U.round(userMode ? 0xFFFFFFFF : U.BRAND, 12, this));
        }
        TextView[] ds = {dAll, d6, d7, d8}; int[] vs = {0, 6, 7, 8};
        for (int i = 0; i < ds.length; i++) {
            if (ds[i] == null) continue; boolean on = digits == vs[i];
            ds[i].setTextColor(on ? U.BRAND_DARK : U.T3);
            ds[i].setBackground(U.round(on ? 0xFFE7F1FF : 0xFFFFFFFF, 12, this));
            ds[i].setTypeface(Typeface.DEFAULT, on ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
    /**
     * Highlights the chip whose key equals tier and resets the rest, using the same bold or normal
     * style switch as paint.
     */
    private void paintTier() {
        for (Map.Entry<String, TextView> e : tierChips.entrySet()) {
            TextView c = e.getValue(); if (c == null) continue;
            boolean on = e.getKey().equals(tier);
            c.setTextColor(on ? 0xFFFFFFFF : U.T2);
            c.setBackground(U.round(on ? U.BRAND : 0xFFFFFFFF, 14, this));
            c.setTypeface(Typeface.DEFAULT, on ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
