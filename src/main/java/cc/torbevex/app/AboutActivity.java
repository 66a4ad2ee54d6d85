/*
 * Builds an about page inside the body container it is given. It starts with a centered header
 * holding the logo, the app name and the installed version read from Update. Below that is a card
 * of tappable rows and a closing note. Two rows open other activities, and two hand fixed web
 * pages to whatever app handles a view intent.
 */
package cc.torbevex.app;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutActivity extends BaseAct {
    @Override protected String title() { return "关于我们"; }

    @Override protected void fill(LinearLayout body) {
        LinearLayout head = U.col(this);
        head.setGravity(Gravity.CENTER);
        head.setPadding(0, U.dp(this, 26), 0, U.dp(this, 18));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_brand_logo);
        head.addView(logo, new LinearLayout.LayoutParams(U.dp(this, 64), U.dp(this, 64)));
        TextView name = U.tvBold(this, "CC商聊", 17, U.T1);
        name.setPadding(0, U.dp(this, 10), 0, 0);
        head.addView(name);
        // The version label is read from Update while the page is built, and the same call feeds
        // the closing note, so both show one value.
        TextView ver = U.tv(this, "版本 " + Update.appVersionName(this), 12.32f, U.T2);
        ver.setPadding(0, U.dp(this, 4), 0, 0);
        head.addView(ver);
        body.addView(head);

        LinearLayout card = SS.card(this);
        card.addView(SS.cell(this, "检查更新", "有新版本直接在这里更新，不用重新下载",
                null, false, true, new SS.Run() { public void run() {
                startActivity(new Intent(AboutActivity.this, cc.torbevex.app.UpdateActivity.class));
            } }));
        card.addView(U.hlineInset(this, 16));
        card.addView(SS.cell(this, "用户协议", new SS.Run() { public void run() { open("https://chat-site.example/terms.html"); } }));
        card.addView(U.hlineInset(this, 16));
        card.addView(SS.cell(this, "隐私政策", new SS.Run() { public void run() { open("https://chat-site.example/privacy.html"); } }));
        card.addView(U.hlineInset(this, 16));
        card.addView(SS.cell(this, "官方客服", "有问题点这里找我们",
                null, false, true, new SS.Run() { public void run() {
                startActivity(new Intent(AboutActivity.this, cc.torbevex.app.ServiceActivity.class));
            } }));
        body.addView(card);

        SS.note(this, body, "CC商聊 · 版本 " + Update.appVersionName(this));
        body.addView(U.spacer(this, 30));
    }

    /**
     * Throwable is caught so that a device with no app able to handle the view intent shows a
     * short tip instead of crashing.
     */
    private void open(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Throwable t) { SS.tip(this, "打不开浏览器"); }
    }
}
