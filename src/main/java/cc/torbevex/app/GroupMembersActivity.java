/*
 * Shows a group's members as one card, ordered owner first, then admins, then by VIP rank and red
 * name, and lets an owner or admin manage a member by long-pressing their row. load fetches the
 * conversation record, applies the hide-members setting, fills ownerId and admins, and asks
 * Api.peopleBulk for profiles before calling render. The rendered flag makes only the first of the
 * two render triggers draw, and a new load clears it. render sorts the ids into order and draws
 * the card, then pumpRows adds the rows in batches. Successful admin changes and removals call
 * load again to redraw.
 */
package cc.torbevex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/* 群成员列表：谁在里面 + 群主、管理员标识；群主可设管理员，群主/管理员可禁言/移除。 */
public class GroupMembersActivity extends BaseAct {
    private LinearLayout list;
    private String conv = "", title = "";
    /**
     * These flags come from the launching intent and only decide whether rows get the long-press
     * menu. The hide-members check uses the owner and admins in the server record instead.
     */
    private boolean owner = false, admin = false;
    private JSONArray members = new JSONArray();
    private List<String> admins = new ArrayList<>();
    private String ownerId = "";
    private boolean rendered = false; // 兜底只渲染一次，避免重复行

    @Override
    protected String title() { return "群成员"; }

    @Override
    protected void fill(LinearLayout body) {
        // nz turns missing extras into empty strings, so conv is never null when it is joined into
        // the request path.
        conv = nz(getIntent().getStringExtra("conv"));
        title = nz(getIntent().getStringExtra("title"));
        owner = getIntent().getBooleanExtra("owner", false);
        admin = getIntent().getBooleanExtra("admin", false);
        list = U.col(this);
        body.addView(list);
        load();
    }

    private void load() {
        Api.get("/api/collections/conversations/records/" + conv, new Api.Cb() {
            public void done(int code, JSONObject body, String err) {
                // Cleared before anything else so that whichever render call follows this
                // response, from the profile callback or the delayed fallback, is allowed to draw.
                rendered = false; // 新数据到了，允许重新渲染
                if (code == 200 && body != null) {
                    members = body.optJSONArray("members");
                    // A record without a members array is treated as an empty group rather than
                    // left null for render.
                    if (members == null) members = new JSONArray();
                    // 群设置 manage 里的 hide_members 开关；解析失败按不隐藏处理
                    boolean hide = false;
                    try {
                        String mf = Api.str(body, "manage");
                        // manage is stored as a JSON-encoded string inside the record, so it is
                        // parsed a second time. An empty string skips parsing and leaves hide
                        // false.
                        if (!mf.isEmpty()) hide = new JSONObject(mf).optBoolean("hide_members", false);
                    } catch (Exception ignored) {}
                    // The owner/admin exemption is read from this response, not from the intent
                    // flags. Setting rendered here also stops a pending fallback from drawing the
                    // list over the notice.
                    if (hide && !iAmOwnerOrAdmin(body)) {
                        list.removeAllViews();
                        TextView ht = U.tv(GroupMembersActivity.this, "此群禁止查看成员列表", 14, U.T3);
                        ht.setGravity(android.view.Gravity.CENTER);
                        ht.setPadding(0, U.dp(GroupMembersActivity.this, 60), 0, 0);
                        list.addView(ht);
                        rendered = true;
                        return;
                    }
                    ownerId = Api.str(body, "owner");
                    admins.clear();
                    // admins is also a JSON-encoded string, and a parse failure leaves the list
                    // empty, so no one gets the admin tag or ranking.
                    String a = Api.str(body, "admins");
                    if (!a.isEmpty()) try {
                        JSONArray aa = new JSONArray(a);
                        for (int i = 0; i < aa.length(); i++) admins.add(aa.optString(i));
                    } catch (Exception ignored) {}
                    List<String> ids = new ArrayList<>();
                    for (int i = 0; i < members.length(); i++) ids.add(members.optString(i));
                    // Profiles are loaded in bulk before drawing, so score and row can read names
                    // and VIP levels from App.person.
                    Api.peopleBulk(ids, new Runnable() { public void run() { render(); } });
                    // 兜底：回调丢了也别永远转圈，0.8s 后用已有缓存渲染一次
                    list.postDelayed(new Runnable() { public void run() { render(); } }, 800);
                } else {
                    // 加载失败：用空成员渲染一次
                    render();
                }
            }
        });
    }

    /* 当前用户是否为群主或管理员 */
    private boolean iAmOwnerOrAdmin(JSONObject body) {
        try {
            String me = App.myID();
            if (Api.str(body, "owner").equals(me)) return true;
            String a = Api.str(body, "admins");
            if (!a.isEmpty()) {
                JSONArray aa = new JSONArray(a);
                for (int i = 0; i < aa.length(); i++) if (me.equals(aa.optString(i))) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }
    private LinearLayout memberCard;
    /**
     * Holds the sorted ids between pumpRows batches, which are posted and so run after render has
     * returned.
     */
    private List<String> order = new ArrayList<>();
    private int filled = 0; // 已画到第几行（分帧填充：卡片即时亮，避免点进来等全部画完）
    /* 群主置顶，其次管理员、vip、认证；合进同一张白卡 */
    private void render() {
        // The fallback and the profile callback both end here, and the later one returns at once.
        // Profiles that arrive after the first draw do not reorder or rename rows until the next
        // load.
        if (rendered) return; // 兜底二次触发直接返回
        rendered = true;
        list.removeAllViews();
        List<String> order = new ArrayList<>();
        for (int i = 0; i < members.length(); i++) {
            String id = members.optString(i);
            if (!id.isEmpty()) order.add(id);
        }
        // Sorts by descending score. For example, an admin with a red name whose VIP rank is 2
        // scores 100 + 20 + 1 = 121, the owner with nothing else scores 1000, and a plain member
        // scores 0.
        Collections.sort(order, new Comparator<String>() {
            public int compare(String aId, String bId) {
                return score(bId) - score(aId);
            }
        });
        // The local list is sorted first and then published to the field, so pumpRows never reads
        // a half-built order.
        GroupMembersActivity.this.order = order;
        TextView cnt = U.tv(this, order.size() + " 位成员", 12.5f, U.T3);
        cnt.setPadding(U.dp(this, 18), U.dp(this, 14), 0, U.dp(this, 6));
        list.addView(cnt);

        memberCard = U.col(this);
        memberCard.setBackground(U.round(U.CARD, 14, this));
        memberCard.setClipToOutline(true);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.setMargins(U.dp(this, 12), 0, U.dp(this, 12), U.dp(this, 24));
        list.addView(memberCard, cp);
        // 分帧：每批 18 行 post 一次，卡片秒出骨架、行陆续到位
        this.filled = 0;
        pumpRows();
    }

    private void pumpRows() {
        if (memberCard == null) return;
        // Draws at most 18 rows per frame. For 40 members, the passes cover rows 0–17, then 18–35,
        // then 36–39.
        int end = Math.min(order.size(), filled + 18);
        for (int idx = filled; idx < end; idx++) {
            memberCard.addView(row(order.get(idx)));
            // Every row except the last one gets a divider after it, so the card ends without a
            // trailing line.
            if (idx < order.size() - 1) memberCard.addView(U.hlineInset(this, 70));
        }
        filled = end;
        if (filled < order.size()) memberCard.post(new Runnable() { public void run() { pumpRows(); } });
    }

    private int score(String uid) {
        int s = 0;
        Api.Person p = App.person(uid);
        if (p != null) s += (p.redName ? 1 : 0) + U.vipRank(p.vipLevel) * 10;
        if (admins.contains(uid)) s += 100;
        // The weights 1000, 100 and 10 keep owner above admins above VIP rank, as long as the VIP
        // rank value stays below 10.
        if (!ownerId.isEmpty() && ownerId.equals(uid)) s += 1000;
        return s;
    }

    private View row(final String uid) {
        final Api.Person p = App.person(uid);
        LinearLayout r = U.fullRow(this);
        r.setPadding(U.dp(this, 16), U.dp(this, 10), U.dp(this, 14), U.dp(this, 10));
        r.setGravity(Gravity.CENTER_VERTICAL);
        U.Avatar av = U.avatarSq(this, 42); av.setCorner(-1f);
        if (p != null) Img.into(Api.avatarUrl(p), av); else av.setSeed("成员");
        r.addView(av);
        LinearLayout mid = U.col(this);
        mid.setPadding(U.dp(this, 12), 0, U.dp(this, 8), 0);
        mid.addView(U.nameLine(this, p != null ? p.nameOr() : "成员", p, 16.8f, U.T1, 9.5f));
        r.addView(mid, new LinearLayout.LayoutParams(0, -2, 1));
        // The owner tag wins even if the owner's id is also in admins. It uses a fixed orange,
        // while admins use the brand colour.
        String tag = uid.equals(ownerId) ? "群主" : (admins.contains(uid) ? "管理员" : "");
        if (!tag.isEmpty()) r.addView(U.tv(this, tag, 11, "群主".equals(tag) ? 0xFFFF9E28 : U.BRAND));
        U.tap(r, new Runnable() { public void run() {
            Intent i = new Intent(GroupMembersActivity.this, ProfileActivity.class);
            i.putExtra("uid", uid); i.putExtra("group", conv);
            i.putExtra("name", p == null ? "" : p.nameOr());
            startActivity(i);
        }});
        // Only managers get the long-press menu. A plain tap always opens the profile with the
        // group id attached.
        if (owner || admin) r.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) { memberMenu(uid); return true; }});
        return r;
    }

    private void memberMenu(final String uid) {
        // Long-pressing your own row does nothing.
        if (uid.equals(App.myID())) return;
        final List<String> items = new ArrayList<>();
        // Only the owner may change admins or sees the transfer item, and neither item is offered
        // on the owner's own row.
        if (owner && !uid.equals(ownerId)) items.add(admins.contains(uid) ? "取消管理员" : "设为管理员");
        if (owner && !uid.equals(ownerId)) items.add("转让群主");
        items.add("禁言 10 分钟");
        items.add("移出群聊");
        new AlertDialog.Builder(this).setTitle("管理成员")
            .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    String it = items.get(w);
                    // The item is matched by its text, and both the set and unset labels contain
                    // 管理员. The new state is the opposite of the current membership in admins.
                    if (it.contains("管理员")) setAdmin(uid, !admins.contains(uid));
                    else if (it.startsWith("禁言")) mute(uid);
                    else if (it.startsWith("移出")) kick(uid);
                    else if (it.startsWith("转让")) Toast.makeText(GroupMembersActivity.this, "转让群主请到「群管理 → 转让群主」", Toast.LENGTH_SHORT).show();
                }
            }).show();
    }

    private void setAdmin(String uid, boolean on) {
        try {
            // Builds the whole new admin list from a copy and sends it as a JSON string. The local
            // admins list only changes when load reads it back from the server.
            List<String> na = new ArrayList<>(admins);
            if (on) { if (!na.contains(uid)) na.add(uid); }
            else na.remove(uid);
            JSONArray arr = new JSONArray();
            for (String x : na) arr.put(x);
            JSONObject b = new JSONObject(); b.put("conv", conv); b.put("admins", arr.toString());
            Api.post("/api/jy/group-update", b, new Api.Cb() { public void done(int c, JSONObject body, String e) {
                // code 200 才算成功；否则显示服务器给的原因
                String msg = c == 200 ? (on ? "已设为管理员" : "已取消管理员")
                        : (body != null && !Api.str(body, "message").isEmpty() ? Api.str(body, "message") : "操作失败");
                Toast.makeText(GroupMembersActivity.this, msg, Toast.LENGTH_SHORT).show();
                // Only a 200 response reloads. On failure, the server's message is shown if there
                // is one, otherwise a generic text.
                if (c == 200) load();
            }});
        } catch (Exception ignored) {}
    }
    private void mute(String uid) {
        try { JSONObject b = new JSONObject(); b.put("conv", conv); b.put("uid", uid); b.put("mute", true);
            Api.post("/api/jy/group-mute", b, new Api.Cb() { public void done(int c, JSONObject body, String e) {
                Toast.makeText(GroupMembersActivity.this, c==200?"已禁言":"操作失败", Toast.LENGTH_SHORT).show(); }}); } catch (Exception ignored) {}
    }
    private void kick(String uid) {
        try { JSONObject b = new JSONObject(); b.put("conv", conv); b.put("uid", uid);
            Api.post("/api/jy/group-kick", b, new Api.Cb() { public void done(int c, JSONObject body, String e) {
                Toast.makeText(GroupMembersActivity.this, c==200?"已移出":"移出失败", Toast.LENGTH_SHORT).show();
                // A removed member disappears only through this reload. Muting does not reload,
                // since the list shows no mute state.
                if (c==200) load(); }}); } catch (Exception ignored) {}
    }

    private String nz(String s) { return s == null ? "" : s; }
}
