/*
 * Shows a profile-style moments page: a gradient cover with avatar, name and bio, then a list of
 * moment cards fetched from the server. The uid and name extras read in onCreate drive everything
 * else: title() picks the heading, coverHead() picks App.me or App.person(uid), and fill() picks
 * which endpoint to query. fill() first puts a loading line into a separate body column, and the
 * request callback then clears that column and adds either an empty-state line or one card per
 * item from momentCard(). Each card builds its image and video URLs from the moment's own id.
 */
package cc.torbevex.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 原生「我的动态」：头部封面 + 名字 + 签名，下面我发的动态流。
 */
public class MyMomentsActivity extends BaseAct {

    /**
     * Besides selecting the mode, a non-empty value goes into the records filter and into
     * App.person(uid) for the cover.
     */
    private String uid = "";  // 空 = 自己的动态
    /**
     * Display name from the "name" extra, read only by title(); empty falls back to a generic
     * heading.
     */
    private String who = "";

    @Override
    protected String title() {
        // Example: uid "" gives "我的动态"; uid set with who "A" gives "A 的动态"; uid set with who ""
        // gives "TA 的动态".
        if (uid.isEmpty()) return "我的动态";
        return who.isEmpty() ? "TA 的动态" : who + " 的动态";
    }

    @Override
    protected void onCreate(android.os.Bundle b) {
        // A missing "uid" or "name" extra becomes "", so no later check has to handle null. Read
        // before BaseAct builds the top bar from title().
        uid = getIntent().getStringExtra("uid") == null ? "" : getIntent().getStringExtra("uid");
        who = getIntent().getStringExtra("name") != null ? getIntent().getStringExtra("name") : "";
        super.onCreate(b);
    }

    @Override
    protected void fill(final LinearLayout page) {
        page.addView(coverHead());

        // The feed lives in its own column so the callback can clear just it with removeAllViews,
        // leaving the cover from coverHead() in place.
        final LinearLayout body = U.col(this);
        page.addView(body, new LinearLayout.LayoutParams(-1, -2));
        TextView tip = U.tv(this, "加载中…", 14, U.T3);
        tip.setGravity(Gravity.CENTER);
        tip.setPadding(0, U.dp(this, 40), 0, 0);
        body.addView(tip);

        // 别人的动态用 moments 集合按 user 过滤；自己的动态走 moments-feed(mine=1)
        String q;
        // Both branches ask for the 30 newest records and there is no paging. The filter
        // expression is URL-encoded through Api.enc before being appended to the query string.
        if (!uid.isEmpty()) {
            q = "/api/collections/moments/records?perPage=30&sort=-created&filter="
                    + Api.enc("(user='" + uid + "')");
        } else {
            q = "/api/jy/moments-feed?page=1&perPage=30&mine=1";
        }
        Api.get(q, new Api.Cb() {
            @Override public void done(int c, JSONObject o, String e) {
                body.removeAllViews();
                // A null response object lands in the same empty-state branch as an empty list, so
                // a failed request shows "no moments" rather than an error. The array is looked up
                // under "items" first, then "list".
                JSONArray items = o == null ? null : o.optJSONArray("items");
                if (items == null && o != null) items = o.optJSONArray("list");  // 兼容 moments-feed 返回 list
                if (items == null || items.length() == 0) {
                    TextView t = U.tv(MyMomentsActivity.this, uid.isEmpty() ? "还没有发过动态" : "TA 还没有发过动态", 14, U.T3);
                    t.setGravity(Gravity.CENTER);
                    t.setPadding(0, U.dp(MyMomentsActivity.this, 40), 0, 0);
                    body.addView(t);
                    return;
                }
                // Cards keep the server's order. Entries that are null or not JSON objects are
                // skipped without a placeholder.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject m = items.optJSONObject(i);
                    if (m == null) continue;
                    body.addView(momentCard(m));
                }
            }
        });
    }

    // ── 头部封面：底图 210 高；资料卡列距手机边 16，避开圆角 ───────────────────────────
    private View coverHead() {
        // An empty uid picks App.me below. Otherwise the person comes from App.person(uid),
        // and either may be null.
        final int H = U.dp(this, 210);

        // The cover has a fixed 210dp height. The gradient stays visible as the background
        // whenever no cover image is added.
        FrameLayout cover = new FrameLayout(this);
        cover.setLayoutParams(new LinearLayout.LayoutParams(-1, H));
        cover.setBackground(U.gradient(new int[]{
                Color.parseColor("#25324A"), Color.parseColor("#3F5A86"), Color.parseColor("#7D9DD0")}, 0, this));
        cover.setClipChildren(true);

        // 自己用 App.me，别人用 App.person(id)
        Api.Person p = uid.isEmpty() ? App.me : App.person(uid);
        String coverFile = p == null || p.cover == null ? "" : p.cover.trim();
        if (!coverFile.isEmpty() && p != null && !p.pid.isEmpty()) {
            ImageView bg = new ImageView(this);
            bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Img.intoPlain(Api.BASE + "/api/files/profiles/" + Api.enc(p.pid) + "/" + Api.enc(coverFile), bg);
            cover.addView(bg, new FrameLayout.LayoutParams(-1, -1));
        }
        // 上浅下深的遮罩，衬托底部文字
        View soft = new View(this);
        // Added after the cover image so it darkens it, and before the info column so the text
        // stays on top.
        soft.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor("#0A000000"), Color.parseColor("#57000000")}));
        cover.addView(soft, new FrameLayout.LayoutParams(-1, -1));

        // 资料卡（不描边外轮廓，仅头像圈）
        LinearLayout info = U.col(this);
        // Right gravity aligns the avatar, name and bio to the column's right edge.
        info.setGravity(Gravity.RIGHT);

        // 头像 54，淡色圈
        final int A = 54;
        U.Avatar av = U.avatarSq(this, A);
        av.setRing(Color.parseColor("#8CFFFFFF"), 1.6f);
        if (p != null) Img.into(Api.avatarUrl(p), av);
        info.addView(av, new LinearLayout.LayoutParams(U.dp(this, A), U.dp(this, A)));

        // With no known person the name falls back to "我", and the avatar above stays unloaded.
        TextView nm = U.tvMedium(this, p == null ? "我" : p.nameOr(), 17, Color.WHITE);
        nm.setMaxLines(1); nm.setEllipsize(TextUtils.TruncateAt.END);
        nm.setPadding(0, U.dp(this, 5), 0, 0);
        info.addView(nm);

        // 签名，字号 12.3
        String bio = p == null || p.bio == null ? "" : p.bio.trim();
        // A null or blank bio shows the placeholder sentence instead.
        TextView bi = U.tv(this, bio.isEmpty() ? "这个人很懒，什么都没写" : bio, 12.3f,
                Color.parseColor("#D9FFFFFF"));
        bi.setMaxLines(1); bi.setEllipsize(TextUtils.TruncateAt.END);
        bi.setPadding(0, U.dp(this, 2), 0, 0);
        info.addView(bi);

        // 收窄文字列：全宽减去 94，确保不越过手机边圆角
        int textMax = getResources().getDisplayMetrics().widthPixels - U.dp(this, 94);
        nm.setMaxWidth(textMax);
        bi.setMaxWidth(textMax);

        // The wrap-content column is anchored to the cover's bottom-right corner, inset 16dp from
        // the right and 34dp from the bottom.
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(-2, -2);
        ip.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        ip.rightMargin = U.dp(this, 16);   // 列在手机边内 16，避开圆角
        ip.bottomMargin = U.dp(this, 34);
        cover.addView(info, ip);

        return cover;
    }

    /**
     * Builds one card from a moment's JSON. Every text field is read through Api.str and tested
     * with isEmpty, so absent fields fall back to defaults rather than being shown.
     */
    private LinearLayout momentCard(JSONObject m) {
        LinearLayout card = U.col(this);
        card.setBackground(U.round(U.CARD, 14, this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        // The 10dp top margin spaces consecutive cards in the body column.
        lp.setMargins(0, U.dp(this, 10), 0, 0);
        card.setLayoutParams(lp);
        card.setPadding(U.dp(this, 14), U.dp(this, 12), U.dp(this, 14), U.dp(this, 12));

        String author = Api.str(m, "author_name");
        String time = App.when(Api.str(m, "created"));
        LinearLayout head = U.row(this);
        // The author name takes weight 1, which pushes the time label to the right edge of the
        // head row.
        head.addView(U.tvMedium(this, author.isEmpty() ? "动态" : author, U.FS_SUB, U.T1),
                new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(U.tv(this, time, U.FS_TINY, U.T3));
        card.addView(head);

        // The body text is the first non-empty value of "content", "text" or "body". The text view
        // is left out entirely if all three are empty.
        String text = Api.str(m, "content");
        if (text.isEmpty()) text = Api.str(m, "text");
        if (text.isEmpty()) text = Api.str(m, "body");
        if (!text.isEmpty()) {
            TextView t = U.tv(this, text, U.FS_SUB, U.T1);
            t.setPadding(0, U.dp(this, 8), 0, 0);
            card.addView(t);
        }
        // 图片用 PocketBase 文件 URL 拼（moments 集合的 images 是文件字段）
        JSONArray imgs = m.optJSONArray("images");
        String momentId = Api.str(m, "id");
        if (imgs != null && imgs.length() > 0) {
            LinearLayout row = U.row(this);
            row.setPadding(0, U.dp(this, 8), 0, 0);
            // At most three thumbnails are shown, and empty names are skipped. Example: five
            // images with the second one empty shows two thumbnails, for indices 0 and 2.
            int n = Math.min(3, imgs.length());
            for (int i = 0; i < n; i++) {
                String fn = imgs.optString(i);
                if (fn.isEmpty()) continue;
                ImageView iv = new ImageView(this);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setBackgroundColor(U.BG);
                LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(U.dp(this, 96), U.dp(this, 96));
                plp.rightMargin = U.dp(this, 6);
                row.addView(iv, plp);
                // Values starting with "http" or "data:" are used as they are. Anything else is
                // treated as a file name and loaded from the moments collection under this
                // moment's id, at 200dp.
                String url = (fn.startsWith("http") || fn.startsWith("data:"))
                        ? fn : Api.BASE + "/api/files/moments/" + momentId + "/" + Api.enc(fn);
                Img.intoPlain(url, iv, U.dp(this, 200));
            }
            card.addView(row);
        }
        JSONArray videos = m.optJSONArray("videos");
        if (videos != null && videos.length() > 0) {
            TextView vt = U.tv(this, "▶ 视频动态，点开播放", U.FS_TINY, U.BRAND);
            vt.setPadding(0, U.dp(this, 8), 0, 0);
            // Only the first video is linked. Tapping the line opens VideoActivity with its file
            // URL as the "url" extra.
            final String vurl = Api.BASE + "/api/files/moments/" + momentId + "/" + Api.enc(videos.optString(0));
            U.tap(vt, new Runnable() { public void run() {
                startActivity(new Intent(MyMomentsActivity.this, VideoActivity.class).putExtra("url", vurl));
            } });
            card.addView(vt);
        }
        // With zero or no likes the text is empty, but the view and its 8dp padding are still
        // added.
        int likes = m.optInt("likes", 0);
        TextView k = U.tv(this, likes > 0 ? "♥ " + likes : "", U.FS_TINY, U.T3);
        k.setPadding(0, U.dp(this, 8), 0, 0);
        card.addView(k);
        return card;
    }
}
