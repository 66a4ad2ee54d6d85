/*
 * While the meeting engine is in the IN state, adds a tappable "in meeting" ball to the decor view
 * of any activity other than the meeting page. The tag keeps each window to at most one ball. A
 * self-reposting check runs every second and removes the ball once the state leaves IN. detach
 * removes it on demand, and the check loop then stops because the ball no longer has a parent.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 会议悬浮球：会议进行中、会议页收起时，挂在当前前台 Activity 的右下角，点一下回到会议页；
 * 会议结束自己消失。挂在 Activity 的 decor 上，不是系统悬浮窗。
 */
final class MeetingFloat {
    private MeetingFloat() {}

    private static final String TAG = "cc_meeting_float";

    static void attach(final Activity a) {
        if (a instanceof MeetingActivity) return;   // 会议页自己在前台，不用球
        if (MeetingEngine.get().state != MeetingEngine.IN) return;
        final ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        // The tag lookup makes repeated attach calls on the same window harmless instead of
        // stacking balls.
        if (decor.findViewWithTag(TAG) != null) return;

        final TextView ball = U.tvBold(a, "会议中", 12, Color.WHITE);
        ball.setTag(TAG);
        ball.setGravity(Gravity.CENTER);
        ball.setBackground(U.round(0xFF18A04C, 28, a));
        ball.setElevation(U.dp(a, 6));
        U.tap(ball, new Runnable() { public void run() { MeetingActivity.open(a); } });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(U.dp(a, 56), U.dp(a, 56), Gravity.END | Gravity.BOTTOM);
        lp.rightMargin = U.dp(a, 16);
        lp.bottomMargin = U.dp(a, 120) + U.bottomInset(a);   // 让开底部 tab 栏
        decor.addView(ball, lp);

        // 每秒看一眼：会议结束了就把球拿掉
        ball.postDelayed(new Runnable() { public void run() {
            // A ball already removed by detach ends the loop here instead of rescheduling forever.
            if (ball.getParent() == null) return;
            if (MeetingEngine.get().state != MeetingEngine.IN) { decor.removeView(ball); return; }
            ball.postDelayed(this, 1000);
        }}, 1000);
    }

    static void detach(Activity a) {
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        View ball = decor.findViewWithTag(TAG);
        if (ball != null) decor.removeView(ball);
    }
}
