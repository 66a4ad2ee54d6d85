/*
 * Builds a shared page shell for subclasses. onCreate stacks a top bar with a back arrow, a
 * divider and a scrolling column, then hands that column to the subclass's fill. Every touch
 * passes through the swipe-back tracker first. The helpers below add cards, text, buttons and gaps
 * to the same column.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 页面骨架：原生顶部栏（左侧返回键）+ 可滚动内容区。 */
public abstract class BaseAct extends Activity {

    /**
     * Column inside the scroll view. It stays null until onCreate has run, so the helpers that
     * write to it work only from fill onward.
     */
    protected LinearLayout body;

    /** 页面标题。 */
    protected abstract String title();

    /** 往 body 里填内容（子类实现）。 */
    protected abstract void fill(LinearLayout body);

    /** 左滑返回上一页（U.swipeBackTrack）；不消费事件，原所有点击/滚动照常。 */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before normal dispatch, so the tracker also sees events that a child view later
        // consumes.
        U.swipeBackTrack(this, ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 先应用主题
        U.applyTheme(getApplicationContext());
        U.paintTop(this, U.CARD);

        LinearLayout root = U.page(this);

        LinearLayout top = U.topBar(this, title());
        TextView back = U.tv(this, "‹", 28, U.T1);
        back.setGravity(Gravity.CENTER);
        back.setPadding(U.dp(this, 14), 0, U.dp(this, 10), 0);
        U.tap(back, new Runnable() { public void run() { finish(); } });
        // Inserted at index 0 so the arrow sits left of whatever the top bar already holds.
        top.addView(back, 0, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(top, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(U.bottomLine(this));

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        body = U.col(this);
        sv.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 gives the scroll view all the height left under the bar and
        // divider.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        setContentView(root);

        // The shell is already set as content, so a failing fill still leaves the page on screen.
        // The error line is appended after any rows fill added before it threw, and the class name
        // stands in when the exception has no message.
        try {
            fill(body);
        } catch (Throwable e) {
            TextView t = U.tv(this, "这一页暂时打不开：" +
                    (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()),
                    13.5f, U.T3);
            t.setPadding(U.dp(this, 18), U.dp(this, 28), U.dp(this, 18), 0);
            body.addView(t);
        }
    }

    // ───── 通用积木 ─────

    /** 一张卡片容器（圆角 + 内边距）。 */
    protected LinearLayout card() {
        // Styled and given margins but not attached to anything; the caller must add it to body or
        // another parent.
        LinearLayout c = U.col(this);
        c.setBackground(U.round(U.CARD, 14, this));
        int p = U.dp(this, 14);
        c.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(U.dp(this, 14), U.dp(this, 10), U.dp(this, 14), 0);
        c.setLayoutParams(lp);
        return c;
    }

    protected void text(LinearLayout parent, String s, float sp, int color) {
        TextView t = U.tv(this, s, sp, color);
        t.setPadding(0, U.dp(this, 3), 0, U.dp(this, 3));
        parent.addView(t, new LinearLayout.LayoutParams(-1, -2));
    }

    protected void text(String s, float sp, int color) { text(body, s, sp, color); }

    /**
     * Unlike card, the button is added to body right away and is also returned so the caller can
     * change it.
     */
    protected TextView button(String label, Runnable r) {
        TextView b = U.tv(this, label, 15, 0xFFFFFFFF);
        b.setGravity(Gravity.CENTER);
        b.setBackground(U.round(U.BRAND, 12, this));
        b.setPadding(0, U.dp(this, 12), 0, U.dp(this, 12));
        U.tap(b, r);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(U.dp(this, 14), U.dp(this, 12), U.dp(this, 14), 0);
        body.addView(b, lp);
        return b;
    }

    protected void gap(int dp) { body.addView(U.spacer(this, dp)); }
}
