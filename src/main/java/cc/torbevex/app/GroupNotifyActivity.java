/*
 * Shows a group notification page with three cards: invites to join groups, pending join requests
 * the user must approve, and the user's own join requests with their status. load fires two
 * requests, and render draws only after both have answered, because the my-applies reply fills
 * both inbox and mine. Accepting or refusing goes through answer or answerApply, which post the
 * choice, show a tip and call load, so the page is fetched again and redrawn.
 */
package cc.torbevex.app;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupNotifyActivity extends BaseAct {
    private LinearLayout body;
    // 两个请求都回来才渲染，否则 invites 先到就画了、inbox 晚到会整块没了
    private boolean gInv = false, gIn = false, gMine = false;
    private JSONArray invites = new JSONArray(), inbox = new JSONArray(), mine = new JSONArray();

    @Override protected String title() { return "群通知"; }

    @Override protected void fill(LinearLayout body) {
        this.body = body;
        load();
    }

    private void load() {
        // Cleared so that, after an answer, the page is not redrawn until both fresh replies have
        // arrived.
        gInv = gIn = gMine = false;
        Api.get("/api/jy/my-pending-invites", new Api.Cb() {
            public void done(int code, JSONObject j, String err) {
                // A failed or empty reply becomes an empty array and still marks itself done, so a
                // failure shows the empty-state text instead of blocking the page.
                invites = j == null ? null : j.optJSONArray("items"); if (invites == null) invites = new JSONArray();
                gInv = true; render();
            }
        });
        Api.post("/api/jy/my-applies", new JSONObject(), new Api.Cb() {
            public void done(int code, JSONObject j, String err) {
                inbox = j == null ? null : j.optJSONArray("inbox"); if (inbox == null) inbox = new JSONArray();
                mine = j == null ? null : j.optJSONArray("mine"); if (mine == null) mine = new JSONArray();
                // One reply carries both lists, so it sets both flags.
                gIn = true; gMine = true; render();
            }
        });
    }

    private void render() {
        // Whichever reply comes second triggers the draw. Every pass removes the old views first,
        // so a reload replaces the cards instead of adding to them.
        if (body == null || !gInv || !gIn || !gMine) return;
        body.removeAllViews();
        SS.section(this, body, "别人拉我进群");
        LinearLayout invCard = SS.card(this);
        boolean any = false;
        for (int i = 0; i < invites.length(); i++) {
            JSONObject it = invites.optJSONObject(i); if (it == null) continue;
            if (any) invCard.addView(U.hlineInset(this, 16)); any = true;
            final String iid = Api.str(it, "id");
            final String gid = Api.str(it, "group");
            String gt = Api.str(it, "group_title"); if (gt.isEmpty()) gt = "群聊";
            String inviter = Api.str(it, "inviter_name"); if (inviter.isEmpty()) inviter = "群友";
            LinearLayout r = SS.cell(this, gt, inviter + " 邀请你加入", null, false, false, null);
            LinearLayout actions = U.row(this); actions.setGravity(Gravity.CENTER_VERTICAL);
            TextView rej = SS.tinyBtn(this, "拒绝", false, new SS.Run() { public void run() { answer(iid, gid, false); } });
            TextView ok = SS.tinyBtn(this, "同意", true, new SS.Run() { public void run() { answer(iid, gid, true); } });
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2); rp.rightMargin = U.dp(this, 8);
            actions.addView(rej, rp); actions.addView(ok);
            r.addView(actions);
            invCard.addView(r);
        }
        if (!any) invCard.addView(SS.empty(this, "没有待处理的入群邀请", "别人拉你进群时会显示在这里"));
        body.addView(invCard);

        SS.section(this, body, "我要批的入群申请");
        LinearLayout inCard = SS.card(this);
        any = false;
        for (int i = 0; i < inbox.length(); i++) {
            JSONObject it = inbox.optJSONObject(i); if (it == null) continue;
            // Requests that were already answered are skipped here, while the user's own requests
            // below are shown with any status.
            if (!"pending".equals(Api.str(it, "status"))) continue;
            if (any) inCard.addView(U.hlineInset(this, 16)); any = true;
            final String aid = Api.str(it, "id");
            String gt = Api.str(it, "group_title"); if (gt.isEmpty()) gt = "群聊";
            String un = Api.str(it, "user_name"); if (un.isEmpty()) un = "有人";
            LinearLayout row = SS.cell(this, un + " 想加入「" + gt + "」", "同意了就会进群", null, false, false, null);
            LinearLayout actions = U.row(this); actions.setGravity(Gravity.CENTER_VERTICAL);
            TextView rej = SS.tinyBtn(this, "拒绝", false, new SS.Run() { public void run() { answerApply(aid, false); } });
            TextView ok = SS.tinyBtn(this, "同意", true, new SS.Run() { public void run() { answerApply(aid, true); } });
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2); rp.rightMargin = U.dp(this, 8);
            actions.addView(rej, rp); actions.addView(ok);
            row.addView(actions);
            inCard.addView(row);
        }
        if (!any) inCard.addView(SS.empty(this, "没有待处理的入群申请", "有人申请进你的群时会出现在这里"));
        body.addView(inCard);

        SS.section(this, body, "我申请的群");
        LinearLayout myCard = SS.card(this);
        any = false;
        for (int i = 0; i < mine.length(); i++) {
            JSONObject it = mine.optJSONObject(i); if (it == null) continue;
            if (any) myCard.addView(U.hlineInset(this, 16)); any = true;
            String gt = Api.str(it, "group_title"); if (gt.isEmpty()) gt = "群聊";
            myCard.addView(SS.cell(this, gt, applyStatus(Api.str(it, "status")), null, false, false, null));
        }
        if (!any) myCard.addView(SS.empty(this, "没有申请记录", "申请加入群后会显示在这里"));
        body.addView(myCard);
        body.addView(U.spacer(this, 30));
    }

    /**
     * Maps both spellings the server may send. For example, rejected and refused both show 已拒绝, an
     * unknown status is shown as-is, and null or empty shows 已提交.
     */
    private String applyStatus(String status) {
        if ("pending".equals(status)) return "等待群主同意";
        if ("agreed".equals(status) || "accepted".equals(status)) return "已同意";
        if ("refused".equals(status) || "rejected".equals(status)) return "已拒绝";
        return status == null || status.isEmpty() ? "已提交" : status;
    }

    private void answer(String invite, String group, boolean agree) {
        try {
            JSONObject b = new JSONObject(); b.put("invite", invite); b.put("group", group); b.put("agree", agree);
            Api.post("/api/jy/group-invite-accept", b, new Api.Cb() {
                public void done(int c, JSONObject j, String e) {
                    String msg = j == null ? "" : Api.str(j, "message");
                    // On success the server message is replaced by a fixed text. Otherwise the
                    // server message is kept, or a generic text is used if it is empty.
                    if (c == 200) msg = agree ? "已加入群聊" : "已拒绝";
                    else if (msg.isEmpty()) msg = "没处理成功";
                    SS.tip(GroupNotifyActivity.this, msg); load();
                }
            });
        } catch (Exception ignored) {}
    }

    private void answerApply(String apply, boolean agree) {
        try {
            JSONObject b = new JSONObject(); b.put("apply", apply); b.put("agree", agree);
            Api.post("/api/jy/group-apply-answer", b, new Api.Cb() {
                public void done(int c, JSONObject j, String e) {
                    String msg = j == null ? "" : Api.str(j, "message");
                    if (c == 200) msg = agree ? "已同意" : "已拒绝";
                    else if (msg.isEmpty()) msg = "没处理成功";
                    // Reloads whether or not the request succeeded, so the list always matches the
                    // server after an action.
                    SS.tip(GroupNotifyActivity.this, msg); load();
                }
            });
        } catch (Exception ignored) {}
    }
}
