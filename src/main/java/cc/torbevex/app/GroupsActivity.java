/*
 * Lists the group conversations the user belongs to and runs the flow for creating a new group.
 * onCreate builds the screen and calls load, which fetches conversations, keeps the group ones in
 * the groups field, and has render draw one row per group. Tapping the plus button starts
 * createFlow, a chain of dialogs: name, then tier, then pickMembers, then doCreate. The chosen
 * tier travels through the tierKey field rather than as a parameter, so it must be set before
 * pickMembers runs. A successful create calls load again, which refreshes the list.
 */
package cc.torbevex.app;

import static cc.torbevex.app.U.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** 我的群聊：拉 kind=group 的会话列表 + 建群入口。 */
public class GroupsActivity extends Activity {
    private LinearLayout list;
    /**
     * Filled only by load; render draws it, and createFlow counts the user's own groups in it to
     * check tier quotas.
     */
    private List<Api.Convo> groups = new ArrayList<>();
    private List<Api.Person> friends = new ArrayList<>();
    /**
     * Set in createFlow just before pickMembers and read by doCreate as group_type; it stays
     * "normal" until a higher tier passes the checks.
     */
    private String tierKey = "normal"; // 建群档位

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        paintTop(this, Color.WHITE);
        LinearLayout root = col(this); root.setBackgroundColor(BG);

        int sb = statusBarHeight(this);
        // The top padding equal to the status bar height keeps the back, title and plus buttons
        // below the status bar.
        LinearLayout bar = row(this); bar.setBackgroundColor(CARD); bar.setPadding(0, sb, 0, 0);
        TextView back = tv(this, "‹", 28, T1); back.setGravity(Gravity.CENTER);
        bar.addView(back, new LinearLayout.LayoutParams(dp(this,52), dp(this,56)));
        tap(back, new Runnable() { @Override public void run() { finish(); } });
        TextView title = tvBold(this, "我的群聊", 17, T1); title.setGravity(Gravity.CENTER);
        bar.addView(title, new LinearLayout.LayoutParams(0, dp(this,56), 1));
        TextView add = tv(this, "＋", 22, BRAND); add.setGravity(Gravity.CENTER);
        bar.addView(add, new LinearLayout.LayoutParams(dp(this,60), dp(this,56)));
        tap(add, new Runnable() { @Override public void run() { createFlow(); } });
        root.addView(bar); root.addView(bottomLine(this));

        ScrollView sv = new ScrollView(this);
        list = col(this); list.setPadding(0, dp(this,10), 0, dp(this,30));
        sv.addView(list);
        // Zero height with weight 1 makes the scroll area take all the space left under the bar.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        load();
    }

    private void load() {
        // Only the first page of up to 60 conversations is requested, so groups beyond that never
        // appear or count toward quotas.
        Api.get("/api/jy/convos-lite?page=1&perPage=60", new Api.Cb() { public void done(int code, JSONObject d, String err) {
            groups.clear();
            // Clearing before refilling keeps a reload after creation from showing duplicate rows.
            for (Api.Convo c : Api.convos(d)) if ("group".equals(c.kind)) groups.add(c);
            render();
        }});
    }

    private void render() {
        list.removeAllViews();
        // With no groups, a centred hint replaces the list and the loop is skipped.
        if (groups.isEmpty()) {
            TextView e = tv(this, "还没加入群聊，点右上角 ＋ 建一个", 13, T3); e.setGravity(Gravity.CENTER);
            e.setPadding(0, dp(this,70), 0, 0); list.addView(e); return;
        }
        for (final Api.Convo c : groups) {
            LinearLayout r = row(this); r.setBackgroundColor(CARD);
            r.setPadding(dp(this,16), dp(this,12), dp(this,16), dp(this,12));
            U.Avatar av = U.avatarSq(this, 46);
            // A data URI avatar is decoded inline; any other non-empty value is loaded through Img
            // from the conversation avatar URL; an empty one falls back to a seed derived from the
            // title.
            if (c.avatar != null && c.avatar.startsWith("data:")) {
                // The text after "base64," is taken as the payload: indexOf finds the marker and
                // adding its 7 characters skips past it.
                try { String b64 = c.avatar.substring(c.avatar.indexOf("base64,") + 7);
                    byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
                    av.setBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                } catch (Exception e) { av.setSeed(c.title); }
            } else if (!c.avatar.isEmpty()) Img.into(Api.convoAvatarUrl(c), av); else av.setSeed(c.title);
            r.addView(av);
            LinearLayout col = col(this); col.setPadding(dp(this,12), 0, 0, 0);
            col.addView(tvBold(this, c.title.isEmpty() ? "群聊" : c.title, 15.5f, T1));
            // A missing group number shows as a dash, for example "群号 — · 12 人".
            col.addView(tv(this, "群号 " + (c.groupNo.isEmpty() ? "—" : c.groupNo) + " · " + c.memberCount + " 人", 12, T3));
            r.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
            // The chat screen gets the conversation id, title, kind "group" and the raw avatar
            // string as extras.
            tap(r, new Runnable() { public void run() {
                Intent it = new Intent(GroupsActivity.this, ChatActivity.class);
                it.putExtra("conv", c.id); it.putExtra("title", c.title); it.putExtra("kind","group"); it.putExtra("avatar", c.avatar);
                startActivity(it);
            }});
            list.addView(r); list.addView(hline(this));
        }
    }

    // 建群：起名 → 选档位 → 勾拉人 → 创建
    private void createFlow() {
        final EditText name = new EditText(this);
        name.setHint("群名称（最多 30 字）"); name.setInputType(InputType.TYPE_CLASS_TEXT);
        name.setPadding(dp(this,18),dp(this,10),dp(this,18),dp(this,10));
        final String[] tiers = {"普通群 · 200 人","超级群 · 2000 人","至尊群 · 5000 人"};
        final String[] tierVal = {"normal","platinum","diamond"};
        new AlertDialog.Builder(this).setTitle("建群").setView(name).setNegativeButton("取消", null)
            .setPositiveButton("选档位", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w){
                final String gname = name.getText().toString().trim();
                // A blank or all-space name stops the flow here with a toast, and the tier dialog
                // never opens.
                if (gname.isEmpty()) { Toast.makeText(GroupsActivity.this,"先起个群名",Toast.LENGTH_SHORT).show(); return; }
                new AlertDialog.Builder(GroupsActivity.this).setTitle("群类型").setItems(tiers, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dd, int which) {
                        // 按会员等级门控：超级群需 VIP1，至尊群需 VIP3
                        int need = (which == 2) ? 3 : (which == 1 ? 1 : 0);
                        Api.Person me = App.me;
                        // An expired or absent membership counts as rank 0, so only the first tier
                        // passes for such users.
                        int myVip = (me != null && me.vipAlive()) ? U.vipRank(me.vipLevel) : 0;
                        if (myVip < need) {
                            needVip(need == 3 ? "至尊群" : "超级群", need == 3 ? "VIP3" : "VIP1");
                            return;
                        }
                        // 本地按权益上限挡自己已建的群数量
                        VipRights rt = VipRights.of(GroupsActivity.this);
                        int mySuper = 0, myDia = 0;
                        // Only groups whose owner is the current user are counted, split into
                        // diamond and platinum; normal groups have no local cap.
                        for (Api.Convo cv : groups) { if (!cv.isGroup()) continue; if (!App.myID().equals(cv.owner)) continue;
                            if ("diamond".equals(cv.groupType)) myDia++; else if ("platinum".equals(cv.groupType)) mySuper++; }
                        // For example, with diamondGroups of 1 and one owned diamond group, 1 >= 1
                        // blocks a second one.
                        if (which==2 && myDia >= rt.diamondGroups) { Toast.makeText(GroupsActivity.this,"你最多只能建 " + rt.diamondGroups + " 个至尊群，升级会员可以扩额",Toast.LENGTH_LONG).show(); return; }
                        if (which==1 && mySuper  >= rt.superGroups)   { Toast.makeText(GroupsActivity.this,"你最多只能建 " + rt.superGroups + " 个超级群，升级会员可以扩额",Toast.LENGTH_LONG).show(); return; }
                        // tierVal shares its indexes with tiers, so the row the user picked maps
                        // straight to the key sent to the server.
                        tierKey = tierVal[which]; pickMembers(gname);
                    }
                }).show();
            }}).show();
    }

    private void pickMembers(final String gname) {
        // 拉好友 id → resolve people → 多选（排除自己）
        String flt = "(user='" + App.myID() + "')";
        Api.get("/api/collections/friends/records?perPage=200&filter=" + Api.enc(flt), new Api.Cb() { public void done(int c, JSONObject d, String e) {
            JSONArray frs = d == null ? null : d.optJSONArray("items");
            JSONArray ids = new JSONArray();
            if (frs != null) for (int i = 0; i < frs.length(); i++) { JSONObject f = frs.optJSONObject(i); if (f==null) continue;
                String fid = Api.str(f, "friend"); if (!fid.isEmpty() && !fid.equals(App.myID())) ids.put(fid); }
            // With no friends left after skipping the user's own id, the group is created at once
            // with no invitees.
            if (ids.length() == 0) { doCreate(gname, new JSONArray()); return; }
            // If building the request body throws, the group is still created, without invitees.
            try {
                JSONObject body = new JSONObject(); body.put("ids", ids);
                Api.post("/api/jy/native-people", body, new Api.Cb() { public void done(int code, JSONObject dd, String err) {
                    final List<Api.Person> ppl = new ArrayList<>(); JSONArray it = dd == null ? null : dd.optJSONArray("items");
                    if (it != null) for (int i = 0; i < it.length(); i++) { Api.Person p = Api.Person.from(it.optJSONObject(i));
                        // Resolved people are cached in App.people by id; entries with an empty id
                        // are dropped from both the cache and the list.
                        if (!p.id.isEmpty()) { App.people.put(p.id, p); ppl.add(p); } }
                    String[] names = new String[ppl.size()]; for (int i=0;i<ppl.size();i++) names[i] = ppl.get(i).nameOr();
                    // sel shares its indexes with ppl and names, so a checked row i invites
                    // ppl.get(i); the "不拉人" button ignores sel and creates the group with nobody
                    // invited.
                    final boolean[] sel = new boolean[ppl.size()];
                    new AlertDialog.Builder(GroupsActivity.this).setTitle("拉谁进群（可多选）")
                      .setMultiChoiceItems(names, null, new DialogInterface.OnMultiChoiceClickListener(){
                          public void onClick(DialogInterface dm, int which, boolean on){ sel[which]=on; }})
                      .setNegativeButton("不拉人", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface dd, int w){ doCreate(gname, new JSONArray()); }})
                      .setPositiveButton("建群", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface dd, int w){
                          JSONArray invite = new JSONArray();
                          for (int i=0;i<ppl.size();i++) if (sel[i]) invite.put(ppl.get(i).id);
                          doCreate(gname, invite);
                      }}).show();
                }});
            } catch (Exception ex) { doCreate(gname, new JSONArray()); }
        }});
    }

    /**
     * what names the group tier and badge the VIP level needed; the positive button opens
     * VipActivity.
     */
    private void needVip(String what, String badge) {
        new AlertDialog.Builder(this).setTitle("还不能建" + what)
            .setMessage("创建" + what + "需要 " + badge + " 及以上会员。\n开通后回来就能建，人数上限也跟着涨。")
            .setNegativeButton("知道了", null)
            .setPositiveButton("去开通", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d, int w){
                startActivity(new Intent(GroupsActivity.this, VipActivity.class)); }}).show();
    }

    private void doCreate(String gname, JSONArray invite) {
        try {
            String myId = App.myID();
            // The creator is added first, and any invitee equal to the creator's id is skipped.
            JSONArray members = new JSONArray(); members.put(myId);
            for (int i = 0; i < invite.length(); i++) { String id = invite.optString(i); if (!id.equals(myId)) members.put(id); }
            // 去重，自己排第一
            if (members.length() > 1) { JSONArray ordered = selfFirst(members, myId); JSONArray out = new JSONArray(); Set<String> seen = new HashSet<>();
                // Duplicates are dropped while order is kept: invite [a, a, b] gives [me, a, a,
                // b], then [me, a, b].
                for (int i=0;i<ordered.length();i++){ String id = ordered.optString(i); if(!seen.contains(id)){seen.add(id);out.put(id);} } members = out; }
            // nextInt(899999999) gives 0 to 899999998; adding 100000000 gives 100000000 to
            // 999999998, always nine digits.
            String groupNo = String.valueOf(new Random().nextInt(899999999) + 100000000); // 9 位数字
            JSONObject body = new JSONObject();
            body.put("kind","group"); body.put("title",gname); body.put("members",members);
            // group_type comes from the tierKey field set in createFlow.
            body.put("owner",myId); body.put("group_type",tierKey); body.put("group_no",groupNo);
            body.put("last_text","群聊已创建"); body.put("last_time",App.nowISO());
            Api.post("/api/collections/conversations/records", body, new Api.Cb() { public void done(int code, JSONObject d, String err) {
                // Both 200 and 201 count as success; the list is then reloaded so the new group
                // shows up.
                if (code == 200 || code == 201) { Toast.makeText(GroupsActivity.this,"建好了",Toast.LENGTH_SHORT).show(); load(); }
                else Toast.makeText(GroupsActivity.this, err==null?"建群没成功":err, Toast.LENGTH_SHORT).show();
            }});
        } catch (Exception e) {}
    }

    /**
     * Returns a new array that starts with me, followed by every other entry of a in order, with
     * entries equal to me removed.
     */
    private JSONArray selfFirst(JSONArray a, String me) {
        // keep self first
        JSONArray out = new JSONArray(); out.put(me);
        for (int i=0;i<a.length();i++){ String id = a.optString(i); if(!id.equals(me)) out.put(id); }
        return out;
    }
}
