/*
 * Draws the group meeting screen from the public fields of the GroupCallEngine singleton: title,
 * elapsed seconds, tip, mute flag, joined names and invited count. onCreate builds the view tree
 * once and makes the page the engine's only listener. onResume takes the listener back, and
 * onDestroy releases it only while this page still holds it. Engine changes arrive through
 * onGroupCallChanged, which redraws and closes the page once the engine is IDLE. The mute and
 * hang-up buttons call the engine directly, then redraw or finish.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * 群会议页：展示会议中的成员名与时长，提供静音与挂断。
 * 会议状态由 GroupCallEngine 维护；本页只负责画面。
 */
public class GroupCallActivity extends Activity implements GroupCallEngine.Listener {

    /**
     * Static count raised in onCreate and lowered in onDestroy, so isLive reports whether an
     * instance of this page exists, in any task.
     */
    private static int live = 0;

    public static boolean isLive() { return live > 0; }

    /**
     * NEW_TASK lets a non-Activity context such as a service start the page; any exception from
     * startActivity is swallowed, so the caller gets no sign of failure.
     */
    public static void open(Context c) {
        try {
            Intent it = new Intent(c, GroupCallActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(it);
        } catch (Throwable ignored) { }
    }

    private TextView timer;
    private TextView status;
    private LinearLayout people;
    private TextView muteBtn;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        U.paintTop(this, Color.parseColor("#141820"));
        live++;

        LinearLayout root = U.col(this);
        root.setBackground(U.gradient(new int[]{Color.parseColor("#1B2130"), Color.parseColor("#0E1118")}, 0, this));
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(0, U.statusBarHeight(this) + U.dp(this, 40), 0, U.dp(this, 30) + U.bottomInset(this));

        TextView tip = U.tvMedium(this, "群会议", 15, 0xCCFFFFFF);
        tip.setGravity(Gravity.CENTER);
        root.addView(tip);

        TextView title = U.tvBold(this, GroupCallEngine.get().title, 24, Color.WHITE);
        title.setGravity(Gravity.CENTER);
        title.setPadding(U.dp(this, 24), U.dp(this, 14), U.dp(this, 24), 0);
        title.setSingleLine(true);
        root.addView(title);

        timer = U.tv(this, "00:00", 15, 0x99FFFFFF);
        timer.setGravity(Gravity.CENTER);
        timer.setPadding(0, U.dp(this, 10), 0, 0);
        root.addView(timer);

        status = U.tv(this, "", 13.5f, 0x99FFFFFF);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, U.dp(this, 8), 0, 0);
        root.addView(status);

        people = U.col(this);
        people.setGravity(Gravity.CENTER);
        people.setPadding(U.dp(this, 20), U.dp(this, 26), U.dp(this, 20), 0);
        // Width -1 (match parent), height 0 and weight 1 make the member area take all leftover
        // height, which pushes the action row to the bottom.
        root.addView(people, new LinearLayout.LayoutParams(-1, 0, 1));

        // 底栏：静音 + 挂断
        LinearLayout actions = U.row(this);
        actions.setGravity(Gravity.CENTER);
        actions.setPadding(0, U.dp(this, 20), 0, 0);

        muteBtn = roundBtn("静音");
        actions.addView(muteBtn, btnLp());
        U.tap(muteBtn, new Runnable() {
            // render runs right away so the label flips without waiting for the listener callback
            // that toggleMute posts.
            @Override public void run() { GroupCallEngine.get().toggleMute(); render(); }
        });

        TextView hang = roundBtn("挂断");
        hang.setBackground(U.round(0xFFE5484D, 34f, this));
        LinearLayout.LayoutParams hlp = btnLp();
        hlp.leftMargin = U.dp(this, 26);
        actions.addView(hang, hlp);
        U.tap(hang, new Runnable() {
            // hangup(true) marks the records ended and resets the engine; finish closes the page
            // at once rather than waiting for the IDLE callback.
            @Override public void run() { GroupCallEngine.get().hangup(true); finish(); }
        });

        root.addView(actions);
        setContentView(root);

        // The listener is set only after timer, status, muteBtn and people exist, because any
        // callback calls render, which uses all four.
        GroupCallEngine.get().setListener(this);
        render();
    }

    private TextView roundBtn(String text) {
        TextView t = U.tvMedium(this, text, 14, Color.WHITE);
        t.setGravity(Gravity.CENTER);
        t.setBackground(U.round(0x22FFFFFF, 34f, this));
        return t;
    }

    private LinearLayout.LayoutParams btnLp() {
        return new LinearLayout.LayoutParams(U.dp(this, 96), U.dp(this, 68));
    }

    /** The page in front takes the listener back, e.g. when a newer instance above it closes. */
    @Override protected void onResume() {
        super.onResume();
        GroupCallEngine.get().setListener(this);
        render();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        live--;
        // Clearing the listener stops the engine posting updates to a destroyed page; a listener
        // that is another instance stays.
        if (GroupCallEngine.get().listener() == this) GroupCallEngine.get().setListener(null);
    }

    /**
     * The engine already posts on the main looper, so runOnUiThread runs at once; when a remote
     * end, a failure or a hang-up has made the engine IDLE, the page closes.
     */
    @Override public void onGroupCallChanged() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                render();
                if (GroupCallEngine.get().state == GroupCallEngine.IDLE) finish();
            }
        });
    }

    /**
     * Rebuilds the whole screen from engine fields on every call, which the ticker triggers every
     * 1.5 s; 125 seconds show as "02:05", and minutes do not wrap, so 3725 shows as "62:05".
     */
    private void render() {
        GroupCallEngine g = GroupCallEngine.get();
        int s = g.seconds;
        timer.setText(String.format(Locale.CHINA, "%02d:%02d", s / 60, s % 60));
        String tip = g.tip;
        if (tip == null || tip.isEmpty()) tip = (g.state == GroupCallEngine.TALKING) ? "会议中" : "正在开会…";
        status.setText(tip);
        muteBtn.setText(g.muted ? "取消静音" : "静音");

        // Clearing first keeps repeated renders from stacking rows.
        people.removeAllViews();
        // 成员一行排开
        LinearLayout grid = U.row(this);
        grid.setGravity(Gravity.CENTER);
        List<String> names = g.joinedNames;
        for (int i = 0; i < names.size(); i++) {
            LinearLayout cell = U.col(this);
            cell.setGravity(Gravity.CENTER);
            U.Avatar av = U.avatarSq(this, 52);
            av.setCorner(-1);
            av.setSeed(names.get(i));
            cell.addView(av);
            TextView nm = U.tv(this, names.get(i), 11.5f, 0xCCFFFFFF);
            nm.setGravity(Gravity.CENTER);
            nm.setSingleLine(true);
            nm.setEllipsize(TextUtils.TruncateAt.END);
            nm.setPadding(0, U.dp(this, 6), 0, 0);
            cell.addView(nm, new LinearLayout.LayoutParams(U.dp(this, 66), -2));
            cell.setLayoutParams(new LinearLayout.LayoutParams(U.dp(this, 72), -2));
            grid.addView(cell);
        }
        // joinedNames includes the local user, so with 3 joined and invitedCount 1 the invited
        // figure reads max(1, 2) = 2.
        TextView sub = U.tv(this, "已加入 " + names.size() + " 人 · 已邀请 " + Math.max(g.invitedCount, names.size() - 1) + " 人", 12.5f, 0x80FFFFFF);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, U.dp(this, 18), 0, 0);
        people.addView(grid);
        people.addView(sub);
    }
}
