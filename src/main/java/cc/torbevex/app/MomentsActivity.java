/*
 * Shows a feed of moments (posts) under a cover header for the signed-in user, and lets the user
 * like, comment on, delete and publish posts and change the cover image. load fetches the feed
 * into items, and render rebuilds the whole list from items each time. resolveAuthors then fetches
 * names for unknown authors and renders again. A cover change runs picker result, compressCover,
 * uploadCover, ensurePid, then doUploadCover, with uploadingCover and coverLocal steering what
 * coverHead draws along the way. Publishing keeps the draft text in pendingText while a picker is
 * open; onActivityResult fills picked or pickedVideo and calls doPublish.
 */
package cc.torbevex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MomentsActivity extends Activity {
    private LinearLayout list;
    /**
     * Feed entries in server order; cleared and refilled by load, and read by render,
     * resolveAuthors and coverHead, which shows the first entry's text.
     */
    private final List<JSONObject> items = new ArrayList<>();

    /**
     * The three request codes must stay distinct, because onActivityResult tells the picker
     * results apart by this value alone.
     */
    private static final int REQ_PICK = 4401;       // 发帖选图
    private static final int REQ_VIDEO_MOMENT = 4301; // 发帖选视频
    private byte[] picked = null;                    // 待发的 JPEG 字节
    private String pendingText = "";                  // 选图前暂存正文
    private static final int REQ_COVER = 4402;       // 换头图
    private android.widget.FrameLayout coverBox;
    private android.widget.ImageView coverImg;
    /**
     * Decoded preview of a newly chosen cover. coverHead prefers it over the server URL, so the
     * picture shows at once while the upload runs; it is cleared only when the upload fails.
     */
    private android.graphics.Bitmap coverLocal;
    /**
     * True from the moment a cover is picked until the upload or profile lookup ends; while set,
     * taps on the cover are ignored and the button shows a spinner.
     */
    private boolean uploadingCover = false;
    /**
     * Filled by ensurePid before doUploadCover builds the PATCH path from it.
     */
    private String pid = "";                          // 我的 profile id（profiles 集合主键）

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        U.paintTop(this, 0xFFFFFFFF);
        LinearLayout page = U.col(this);
        page.setBackgroundColor(U.BG);

        // Status bar height, used to push the floating top bar below the status bar while the
        // cover itself extends under it.
        int sb = U.statusBarHeight(this);
        ScrollView sc = new ScrollView(this);
        list = U.col(this);
        list.setBackgroundColor(U.CARD);
        sc.addView(list);
        // Zero height with weight 1 lets the scroll view take all the vertical space left in the
        // page.
        page.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));

        // 沉浸式：封面顶到屏幕顶，返回/标题/相机悬浮在上面
        android.widget.FrameLayout root = new android.widget.FrameLayout(this);
        // The page and the top bar share a FrameLayout so the bar is drawn over the cover instead
        // of above it.
        root.addView(page, new android.widget.FrameLayout.LayoutParams(-1, -1));
        LinearLayout bar = U.row(this);
        bar.setPadding(U.dp(this, 6), sb + U.dp(this, 2), U.dp(this, 6), 0);
        android.widget.FrameLayout back = new android.widget.FrameLayout(this);
        back.setBackground(U.round(0x47000000, 17, this));
        TextView arrow = U.tv(this, "‹", 26, 0xFFFFFFFF);
        arrow.setGravity(Gravity.CENTER);
        arrow.setPadding(0, 0, 0, U.dp(this, 3));
        back.addView(arrow, new android.widget.FrameLayout.LayoutParams(U.dp(this, 34), U.dp(this, 34)));
        bar.addView(back, new LinearLayout.LayoutParams(U.dp(this, 34), U.dp(this, 34)));
        U.tap(back, new Runnable() { public void run() { finish(); } });
        TextView title = U.tvBold(this, "动态", 17, 0xFFFFFFFF);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(3, 0, 1, 0x66000000);
        bar.addView(title, new LinearLayout.LayoutParams(0, U.dp(this, 34), 1));
        android.widget.FrameLayout camera = new android.widget.FrameLayout(this);
        camera.setBackground(U.round(0x47000000, 17, this));
        android.widget.FrameLayout.LayoutParams ic = new android.widget.FrameLayout.LayoutParams(U.dp(this, 21), U.dp(this, 21));
        ic.gravity = Gravity.CENTER;
        camera.addView(U.icon(this, R.drawable.ic_camera, 21, 0xFFFFFFFF), ic);
        bar.addView(camera, new LinearLayout.LayoutParams(U.dp(this, 34), U.dp(this, 34)));
        U.tap(camera, new Runnable() { public void run() { publishDialog(); } });
        root.addView(bar, new android.widget.FrameLayout.LayoutParams(-1, -2));

        setContentView(root);
        // The first load happens only here; later reloads come from successful delete, like and
        // publish calls.
        load();
    }

    private void load() {
        Api.get("/api/jy/moments-feed", new Api.Cb() {
            public void done(int c, JSONObject d, String e) {
                // Items are cleared before the response is checked, so a failed request (d is
                // null) renders the empty-feed message rather than stale entries.
                items.clear();
                JSONArray a = d == null ? null : d.optJSONArray("items");
                if (a != null) for (int i=0;i<a.length();i++) { JSONObject it = a.optJSONObject(i); if (it != null) items.add(it); }
                render();
                // Runs after the first render, so posts show with whatever names are already known
                // and are drawn again when more names arrive.
                resolveAuthors();   // 补查作者昵称
            }
        });
    }

    // 把本地还没有资料的作者 id 去重后批量 POST 到 native-people，结果塞进 App.people 后重画。
    private void resolveAuthors() {
        // Collects author ids that need a lookup. Duplicates are found by a linear scan of ids, so
        // a feed with the same author on five posts sends that id once.
        org.json.JSONArray ids = new org.json.JSONArray();
        for (JSONObject it : items) {
            String u = Api.str(it, "user");
            boolean dup = false;
            for (int i = 0; i < ids.length(); i++) if (u.equals(ids.optString(i))) { dup = true; break; }
            // An id is sent only when it is non-empty, not yet in the batch and has no cached
            // person record.
            if (!dup && App.person(u) == null && !u.isEmpty()) ids.put(u);
        }
        // Nothing to look up means no request and no second render.
        if (ids.length() == 0) return;
        try {
            JSONObject b = new JSONObject(); b.put("ids", ids);
            Api.post("/api/jy/native-people", b, new Api.Cb() {
                public void done(int c, JSONObject d, String e) {
                    org.json.JSONArray arr = d == null ? null : d.optJSONArray("items");
                    if (arr == null) return;
                    for (int i = 0; i < arr.length(); i++) {
                        Api.Person pn = Api.Person.from(arr.optJSONObject(i));
                        // Entries whose parsed id is empty are skipped, so they never overwrite
                        // cached people.
                        if (!pn.id.isEmpty()) App.people.put(pn.id, pn);
                    }
                    // card reads App.person for each post, so a full render is needed for the new
                    // names and avatars to appear.
                    render();   // 补到名字后回画成真名
                }
            });
        } catch (Exception ignored) {}
    }

    // images/videos 可能是 JSON 数组，也可能是字符串化的数组。统一成 JSONArray。
    private static JSONArray jsonList(Object raw) {
        // Handles both shapes: a real array is returned as is, and a string such as
        // ["a.jpg","b.jpg"] is parsed into an array.
        if (raw instanceof JSONArray) return (JSONArray) raw;
        if (raw instanceof String) {
            String s = ((String) raw).trim();
            // An empty string or the literal text null yields an empty array instead of a parse
            // error.
            if (s.isEmpty() || "null".equals(s)) return new JSONArray();
            // Any other input, including unparsable text, null or a number, also gives an empty
            // array, so callers never get null.
            try { return new JSONArray(s); } catch (Exception ignored) { return new JSONArray(); }
        }
        return new JSONArray();
    }

    private void render() {
        // Every render rebuilds the cover and all cards from scratch, which also replaces coverBox
        // and coverImg with new views.
        list.removeAllViews();
        // The cover header is added first even when the feed is empty, so the change-cover button
        // is always reachable.
        list.addView(coverHead());   // 头部封面卡
        if (items.isEmpty()) {
            TextView e = U.tv(this, "还没有动态，点右上角发第一条", 13, U.T3);
            e.setGravity(Gravity.CENTER); e.setPadding(0, U.dp(this, 60), 0, U.dp(this, 80));
            list.addView(e); return;
        }
        // One card per item, in the order the feed returned them.
        for (JSONObject it : items) list.addView(card(it));
    }

    // 我的头图地址；没有就返回空（用渐变兜底）
    private String coverUrl() {
        // Returns an empty string when there is no signed-in user, no cover name, or no profile
        // id, and coverHead then shows only the gradient.
        if (App.me == null) return "";
        String c = App.me.cover == null ? "" : App.me.cover.trim();
        if (c.isEmpty()) return "";
        // Absolute http(s) addresses and data URIs are used unchanged; only bare file names are
        // turned into a file URL.
        if (c.startsWith("http") || c.startsWith("data:")) return c;
        if (App.me.pid == null || App.me.pid.isEmpty()) return "";
        // Example: cover "bg.jpg" with pid "p1" gives BASE + "/api/files/profiles/p1/" + the
        // encoded "bg.jpg".
        return Api.BASE + "/api/files/profiles/" + App.me.pid + "/" + Api.enc(c);   // pid = profile 记录 id
    }

    private android.view.View coverHead() {
        coverBox = new android.widget.FrameLayout(this);
        // Height is 246dp plus the status bar height, because the cover sits under the status bar
        // and the floating top bar.
        coverBox.setLayoutParams(new LinearLayout.LayoutParams(-1, U.dp(this, 246) + U.statusBarHeight(this)));
        coverBox.setBackground(U.gradient(new int[]{0xFF25324A, 0xFF3F5A86, 0xFF7D9DD0}, 0, this));
        coverImg = new android.widget.ImageView(this);
        coverImg.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        coverBox.addView(coverImg, new android.widget.FrameLayout.LayoutParams(-1, -1));
        // coverLocal wins over the remote URL, so during and after an upload the chosen picture
        // stays on screen without waiting for a download.
        if (coverLocal != null) coverImg.setImageBitmap(coverLocal);
        else if (!coverUrl().isEmpty()) Img.intoPlain(coverUrl(), coverImg);
        // 底部渐变遮罩 + 头像/昵称/最近一条
        android.view.View shade = new android.view.View(this);
        shade.setBackground(new android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0x0A000000, 0x57000000}));
        coverBox.addView(shade, new android.widget.FrameLayout.LayoutParams(-1, -1));
        LinearLayout info = U.col(this); info.setGravity(Gravity.RIGHT);   // 右下角信息容器，头像/昵称/文案右对齐
        U.Avatar av = U.avatarSq(this, 54);
        av.setRing(0x8CFFFFFF, 1.6f);   // 淡描边
        if (App.me != null) Img.into(Api.avatarUrl(App.me), av);
        info.addView(av, new LinearLayout.LayoutParams(U.dp(this, 54), U.dp(this, 54)));
        TextView nm = U.tvMedium(this, App.me == null ? "我" : App.me.nameOr(), 17, 0xFFFFFFFF);   // 昵称用中等字重
        nm.setMaxLines(1);                                                 // 昵称/文案单行，超出"…"——不长到屏幕外
        nm.setEllipsize(TextUtils.TruncateAt.END);
        nm.setPadding(0, U.dp(this, 5), 0, 0);
        info.addView(nm);
        TextView sub = U.tv(this, items.isEmpty() ? "看看好友在忙什么" : Api.str(items.get(0), "content").replace("\n", " "), 12.3f, 0xD9FFFFFF);   // 最近一条动态的正文
        sub.setMaxLines(1);
        sub.setEllipsize(TextUtils.TruncateAt.END);   // 单行，不往上长
        sub.setPadding(0, U.dp(this, 2), 0, 0);
        info.addView(sub);
        // Text width is capped at the screen width minus 94dp, leaving room for the right margin
        // and the button at bottom left.
        int wcap = getResources().getDisplayMetrics().widthPixels - U.dp(this, 94);   // 文字块限宽
        nm.setMaxWidth(wcap); sub.setMaxWidth(wcap);
        info.setClipChildren(true); coverBox.setClipChildren(true);   // 超长裁掉不溢出屏幕
        android.widget.FrameLayout.LayoutParams ip = new android.widget.FrameLayout.LayoutParams(-2, -2);   // 自适应宽
        ip.gravity = Gravity.BOTTOM | Gravity.RIGHT; ip.rightMargin = U.dp(this, 16); ip.bottomMargin = U.dp(this, 20);
        coverBox.addView(info, ip);
        // "换背景"按钮
        LinearLayout btn = U.row(this);
        btn.setBackground(U.round(0x57000000, 12, this));
        btn.setPadding(U.dp(this, 10), U.dp(this, 5), U.dp(this, 10), U.dp(this, 5));
        if (uploadingCover) {
            btn.addView(new android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleSmall),
                new LinearLayout.LayoutParams(U.dp(this, 12), U.dp(this, 12)));
        } else { btn.addView(U.icon(this, R.drawable.ic_images, 12, 0xFFFFFFFF)); }
        TextView bt = U.tv(this, uploadingCover ? "上传中…" : "换背景", 11, 0xFFFFFFFF);
        bt.setPadding(U.dp(this, 5), 0, 0, 0); btn.addView(bt);
        android.widget.FrameLayout.LayoutParams bp = new android.widget.FrameLayout.LayoutParams(-2, -2);
        bp.gravity = Gravity.BOTTOM | Gravity.LEFT; bp.leftMargin = U.dp(this, 10); bp.bottomMargin = U.dp(this, 10);
        coverBox.addView(btn, bp);
        // The whole cover area is the tap target, not just the button.
        U.tap(coverBox, new Runnable() { public void run() {
            // Prevents a second picker from starting while an upload is still in progress.
            if (uploadingCover) return;
            Media.pickImage(MomentsActivity.this, REQ_COVER);
        }});
        return coverBox;
    }

    /**
     * Set by onActivityResult from compressCover and read later by the ensurePid callback in
     * uploadCover; null when compression failed.
     */
    private byte[] jpgBytes = null;   // 压缩后的头图 JPEG

    // 先本地预览，再上传到 profiles 记录的 cover 字段（PATCH）。
    private void uploadCover(final byte[] img) {
        // compressCover returns null on any decode failure, which lands here and aborts with a
        // message.
        if (img == null || img.length == 0) { Toast.makeText(this, "这张图读不出来，换一张", Toast.LENGTH_SHORT).show(); return; }
        // The preview is decoded from the compressed bytes, so it matches what will be uploaded.
        coverLocal = BitmapFactory.decodeByteArray(img, 0, img.length);
        uploadingCover = true; render();
        // The upload waits until a profile id is known; the runnable reads the jpgBytes field at
        // the moment it runs.
        ensurePid(new Runnable() { public void run() { doUploadCover(jpgBytes); } });
    }

    // 确保已拿到 profile id（先用 App.me.pid，没有就按 user 到服务端查一次）
    private void ensurePid(final Runnable go) {
        // A pid already on App.me is used directly and no request is made.
        String have = App.me != null && App.me.pid != null ? App.me.pid : "";
        if (!have.isEmpty()) { pid = have; go.run(); return; }
        String myId = App.myID();
        // Without a user id the profile cannot be looked up, so the spinner state is reset and the
        // upload is dropped silently.
        if (myId.isEmpty()) { uploadingCover = false; render(); return; }
        // Asks for at most one profiles record whose user field equals the current user id.
        Api.get("/api/collections/profiles/records?perPage=1&filter=" + Api.enc("(user=\'" + myId + "\')"),
            new Api.Cb() { public void done(int c, JSONObject d, String e) {
                JSONArray a = d == null ? null : d.optJSONArray("items");
                if (a != null && a.length() > 0) { JSONObject p = a.optJSONObject(0); pid = p == null ? "" : p.optString("id",""); }
                // An empty result or a record without an id ends the upload, resets the spinner
                // and tells the user the profile is not ready.
                if (pid.isEmpty()) { uploadingCover = false; render(); Toast.makeText(MomentsActivity.this, "资料还没建好，稍后再试", Toast.LENGTH_SHORT).show(); return; }
                go.run();
            }});
    }

    private void doUploadCover(byte[] img) {
        // A null image resets the button state so the cover becomes tappable again.
        if (img == null) { uploadingCover = false; render(); return; }
        // A fresh name per upload gives the stored file a new name each time, so the URL built by
        // coverUrl changes.
        String fn = "cover_" + System.currentTimeMillis() + ".jpg";   // 每次用新文件名
        Api.uploadFile("PATCH", "/api/collections/profiles/records/" + pid, new JSONObject(), "cover", fn, "image/jpeg", img,
            new Api.Cb() { public void done(int c, JSONObject d, String e) {
                uploadingCover = false;
                // On status 200 the server's cover field is copied to App.me so later coverUrl
                // calls point to the new file; coverLocal is kept, so the preview stays on screen.
                if (c == 200 && d != null) { if (App.me != null) App.me.cover = Api.str(d, "cover"); Img.clearMem(); Toast.makeText(MomentsActivity.this, "背景换好了", Toast.LENGTH_SHORT).show(); }
                else { coverLocal = null; Toast.makeText(MomentsActivity.this, (e == null || e.isEmpty()) ? "上传失败" : e, Toast.LENGTH_SHORT).show(); }
                render();
            }});
    }

    // 换背景先压缩：采样到长边 1600 以内，再缩到长边 1280，JPEG 82
    private byte[] compressCover(byte[] src) {
        // Two passes: a bounds-only decode reads the size, then a sampled decode. Any exception,
        // including a null input, returns null.
        try {
            BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(src, 0, src.length, o);
            // If the bounds decode fails, outWidth and outHeight are -1, the loop below does not
            // run, and the full decode returns null.
            int m = Math.max(o.outWidth, o.outHeight), inS = 1;
            while (m / inS > 1600) inS *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = inS;
            android.graphics.Bitmap bmp = BitmapFactory.decodeByteArray(src, 0, src.length, o2);
            if (bmp == null) return null;
            int w = bmp.getWidth(), h = bmp.getHeight(), mx = Math.max(w, h);
            // Only images still longer than 1280 are scaled. Example: 3000x2000 samples at 2 to
            // 1500x1000, then s is 1280/1500 and the result is 1280x853.
            if (mx > 1280) {
                float s = 1280f / mx;
                // Math.max(1, ...) keeps very thin images from rounding to a zero-pixel side.
                bmp = android.graphics.Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(w * s)), Math.max(1, Math.round(h * s)), true);
            }
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            // Quality 82 on a 0 to 100 scale; the bytes are returned as the upload payload.
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 82, bo);
            return bo.toByteArray();
        } catch (Exception e) { return null; }
    }

    private View card(JSONObject it) {
        LinearLayout c = U.fullCol(this);
        c.setBackgroundColor(U.CARD);
        c.setPadding(U.dp(this,16), U.dp(this,14), U.dp(this,16), U.dp(this,12));

        // The author's user id drives the avatar, the profile link and whether the delete action
        // appears.
        final String uid = Api.str(it,"user");
        String name = Api.str(it,"author_name");
        final Api.Person pn = App.person(uid);
        // The name falls back from the post's author_name to the cached person's name, then to a
        // fixed label.
        if (name.isEmpty() && pn != null) name = pn.nameOr();
        final String displayName = name.isEmpty()?"用户":name;

        // 头
        LinearLayout head = U.fullRow(this);
        U.Avatar av = U.avatarSq(this,42);
        // The avatar image is loaded only for authors already cached; resolveAuthors fills the
        // cache and renders again.
        if (pn != null) Img.into(Api.avatarUrl(pn), av);
        head.addView(av);
        LinearLayout hc = U.col(this); hc.setPadding(U.dp(this,11),0,0,0);
        LinearLayout nameRow = U.fullRow(this);
        nameRow.addView(U.nameLine(this, displayName, pn, 15, U.T1, 9.5f), new LinearLayout.LayoutParams(0,-2,1));
        hc.addView(nameRow);
        hc.addView(U.tv(this, App.ago(Api.str(it,"created")), 11.5f, U.T3));
        head.addView(hc, new LinearLayout.LayoutParams(0,-2,1));
        // 点头像 → 看 TA 的主页
        U.tap(av, new Runnable() { public void run() {
            Intent i = new Intent(MomentsActivity.this, ProfileActivity.class);
            // The profile screen receives the user id and the name already shown on the card.
            i.putExtra("uid", uid); i.putExtra("name", displayName);
            startActivity(i);
        }});
        c.addView(head);

        // 正文（超过四行收起）
        String content = Api.str(it,"content");
        // Posts with no text get no text view at all, so image-only posts have no empty gap.
        if (!content.isEmpty()) {
            TextView ct = U.tv(this, content, 15, U.T1);
            ct.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));  // 显式铺满宽
            ct.setLineSpacing(U.dp(this,4), 1.0f);
            ct.setPadding(0,U.dp(this,10),0,U.dp(this,8));
            U.linkify(this, ct, content);
            U.fold4(ct);              // 四行收起
            c.addView(ct);
        }

        // 图片（images 是文件名[]，最多显示三张）
        JSONArray imgs = jsonList(it.opt("images"));
        // The moment id is part of every file URL and is also the key passed to like, comment and
        // delete.
        final String mid = Api.str(it,"id");
        if (imgs != null && imgs.length() > 0) {
            LinearLayout grid = U.row(this);
            grid.setPadding(0, U.dp(this,2), 0, U.dp(this,8));
            int shown = 0;
            // Stops after three images. Empty names are skipped and not counted, so ["", "a", "b",
            // "c"] still shows a, b and c.
            for (int i=0;i<imgs.length()&&shown<3;i++) {
                String fn = imgs.optString(i); if (fn.isEmpty()) continue;
                // Each image URL joins the moment id and the encoded file name; the same URL is
                // handed to the viewer on tap.
                final String url = Api.BASE + "/api/files/moments/" + mid + "/" + Api.enc(fn);
                ImageView iv = new ImageView(this);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setBackground(U.round(0xFFEDEFF2, 8, this));
                Img.intoPlain(url, iv);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(U.dp(this,96), U.dp(this,96));
                p.rightMargin = U.dp(this,6);
                grid.addView(iv, p);
                U.tap(iv, new Runnable() { public void run() {
                    Intent vw = new Intent(MomentsActivity.this, ImageViewerActivity.class);
                    vw.putExtra("url", url); startActivity(vw);
                }});
                shown++;
            }
            c.addView(grid);
        }

        // 视频（videos 是文件名[]），只取第一个，点开用 VideoActivity 全屏播。
        JSONArray vids = jsonList(it.opt("videos"));
        // Only the first video is shown; later entries are ignored.
        String vfn = vids.length() > 0 ? vids.optString(0) : "";
        // The literal string null is treated as no video, matching how jsonList treats a whole
        // field of that value.
        if (vfn != null && !vfn.isEmpty() && !"null".equals(vfn)) {
            final String vurl = Api.BASE + "/api/files/moments/" + mid + "/" + Api.enc(vfn);
            LinearLayout vbox = U.row(this);
            vbox.setGravity(Gravity.CENTER);
            vbox.setBackground(U.round(0xFF1C1F26, 10, this));
            LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(U.dp(this,168), U.dp(this,108));
            vp.bottomMargin = U.dp(this,8); vbox.setLayoutParams(vp);
            vbox.addView(U.icon(this, R.drawable.ic_video, 26, 0xFFFFFFFF));
            TextView vt = U.tv(this, "视频", 12, 0xFFFFFFFF); vt.setPadding(U.dp(this,6),0,0,0);
            vbox.addView(vt);
            U.tap(vbox, new Runnable() { public void run() {
                Intent vv = new Intent(MomentsActivity.this, VideoActivity.class);
                vv.putExtra("url", vurl); startActivity(vv);
            }});
            c.addView(vbox);
        }

        String place = Api.str(it,"place");
        if (!place.isEmpty()) {
            TextView pl = U.tv(this, "📍 " + place, 12, U.T3);
            pl.setPadding(0,0,0,U.dp(this,6));
            c.addView(pl);
        }

        // 动作行——赞 / 评 / 删。删除只作者可见（user==我），走 DELETE /api/collections/moments/records/:id。
        LinearLayout act = U.row(this);
        act.setGravity(Gravity.RIGHT);
        // The likes number is cast to int; zero or a negative value shows the label instead of a
        // count.
        int likes = (int) Api.num(it,"likes");
        TextView lk = U.tv(this, "♡ " + (likes>0?likes:"赞"), 12.5f, U.T2);
        lk.setPadding(U.dp(this,10),U.dp(this,4),U.dp(this,14),U.dp(this,4));
        // After a successful like the whole feed is reloaded, which is how the new count appears.
        U.tap(lk, new Runnable() { public void run() { doLike(mid); }});
        act.addView(lk);
        TextView cm = U.tv(this, "💬 评论", 12.5f, U.T2);
        cm.setPadding(U.dp(this,10),U.dp(this,4),0,U.dp(this,4));
        U.tap(cm, new Runnable() { public void run() { commentDialog(mid); }});
        act.addView(cm);
        // The delete action appears only when the post's user id is non-empty and equals the
        // current user id.
        if (!uid.isEmpty() && uid.equals(App.myID())) {
            TextView del = U.tv(this, "删除", 12.5f, U.RED);
            del.setPadding(U.dp(this,14),U.dp(this,4),0,U.dp(this,4));
            U.tap(del, new Runnable() { public void run() { confirmDeleteMoment(mid); }});
            act.addView(del);
        }
        c.addView(act);

        // Each card is wrapped with a divider line below it.
        LinearLayout wrap = U.col(this);
        wrap.addView(c);
        wrap.addView(U.hline(this));
        return wrap;
    }

    // 删自己的动态 —— 二次确认 + DELETE，成功后整列表刷新。
    private void confirmDeleteMoment(final String mid) {
        new AlertDialog.Builder(this)
            .setMessage("删掉这条动态？删了找不回来。")
            .setNegativeButton("再想想", null)
            .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // Both 200 and 204 count as success, since a delete may return no body.
                    Api.call("DELETE", "/api/collections/moments/records/" + mid, null, new Api.Cb() {
                        public void done(int c, JSONObject data, String err) {
                            if (c == 200 || c == 204) {
                                Toast.makeText(MomentsActivity.this, "已删除", Toast.LENGTH_SHORT).show();
                                // A full reload removes the deleted card and also updates the
                                // recent-text line on the cover.
                                load();
                            } else {
                                Toast.makeText(MomentsActivity.this, err == null ? "删不掉，再试一次" : err, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            })
            .show();
    }

    private void doLike(String mid) {
        try {
            JSONObject b = new JSONObject(); b.put("moment", mid);
            Api.post("/api/jy/moment-like", b, new Api.Cb() {
                public void done(int c, JSONObject d, String e) {
                    // No local update on success; load redraws every card with fresh counts.
                    if (c == 200) load();
                    else Toast.makeText(MomentsActivity.this, e == null ? "点赞失败" : e, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception ignored) {}
    }

    private void commentDialog(final String mid) {
        final EditText et = new EditText(this);
        et.setHint("说点什么…");
        et.setPadding(U.dp(this,18), U.dp(this,8), U.dp(this,18), U.dp(this,8));
        new AlertDialog.Builder(this).setTitle("评论").setView(et)
            .setNegativeButton("取消", null)
            .setPositiveButton("发送", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dd, int w) {
                String t = et.getText().toString().trim();
                // Blank or whitespace-only comments are dropped without a message.
                if (t.isEmpty()) return;
                try {
                    JSONObject b = new JSONObject();
                    // The comment carries the moment id, the current user id and the author name,
                    // so the record is attributed without a server-side lookup.
                    b.put("moment", mid); b.put("user", App.myID());
                    b.put("author_name", App.me == null ? "" : App.me.nameOr()); b.put("content", t);
                    Api.post("/api/collections/moment_comments/records", b, new Api.Cb() {
                        public void done(int c, JSONObject d, String e) {
                            // The feed is not reloaded, since cards show no comments.
                            Toast.makeText(MomentsActivity.this, (c==200||c==201)?"评论成功":(e==null?"评论失败":e), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception ignored) {}
            }}).show();
    }

    // 发帖（文本，可加照片/视频）
    private void publishDialog() {
        final EditText et = new EditText(this);
        et.setHint("这一刻的想法…"); et.setMinLines(3); et.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setPadding(U.dp(this,18), U.dp(this,10), U.dp(this,18), U.dp(this,10));
        new AlertDialog.Builder(this).setTitle("发布动态").setView(et)
            .setNegativeButton("取消", null)
            .setNeutralButton("加照片/视频", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dd, int w) {
                // The draft is saved before the picker opens, because this dialog closes and the
                // text must survive until onActivityResult calls doPublish.
                pendingText = et.getText().toString().trim();
                new AlertDialog.Builder(MomentsActivity.this)
                    .setItems(new String[]{"照片","视频"}, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d2, int w2) {
                        if (w2==0) Media.pickImage(MomentsActivity.this, REQ_PICK); else Media.pickVideo(MomentsActivity.this, REQ_VIDEO_MOMENT);
                    }}).show();
            }})
            .setPositiveButton("发布", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dd, int w) {
                // Clearing picked makes sure a text-only post does not pick up image bytes left
                // from an earlier pick.
                picked = null; doPublish(et.getText().toString().trim());
            }}).show();
    }

    // 换背景 / 发帖选图 / 发帖选视频的回调
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cover pick: reads the image, compresses it, stores the result in jpgBytes and starts the
        // upload.
        if (req == REQ_COVER && res == RESULT_OK && data != null && data.getData() != null) {
            Media.readImage(this, data.getData(), 1600, new Media.BytesCb() {
                public void done(byte[] j) { jpgBytes = compressCover(j); uploadCover(jpgBytes); }
            });
            // The early return keeps a cover result from reaching the post handlers below.
            return;
        }
        if (req == REQ_PICK && res == RESULT_OK && data != null && data.getData() != null) {
            // A picked photo is published right away together with the text saved in pendingText;
            // there is no second confirmation step.
            Media.readImage(this, data.getData(), 1600, new Media.BytesCb() { public void done(byte[] j) { picked = j; doPublish(pendingText); } });
        }
        // 发视频：后台拷到缓存，超过 200MB 不收（拷到超限就停）
        if (req == REQ_VIDEO_MOMENT && res == RESULT_OK && data != null && data.getData() != null) {
            // The limit is passed to the copy so that it can stop early instead of reading the
            // whole file.
            Media.cacheAny(this, data.getData(), 200L*1024*1024, new Media.FileCb() { public void done(File vf, String name, String mime, long size, boolean tooBig) {
                if (vf == null) { Toast.makeText(MomentsActivity.this, "视频读不出来，换一个试试", Toast.LENGTH_SHORT).show(); return; }
                // The limit is 200 MiB, which is 209,715,200 bytes. The copy stops there, and the
                // partial copy is removed from the cache before returning.
                if (tooBig) {
                    try { vf.delete(); } catch (Exception ig) {}
                    Toast.makeText(MomentsActivity.this, "视频太大了（超过 200MB），选个短一点的", Toast.LENGTH_LONG).show(); return;
                }
                // Stored in a field because doPublish checks pickedVideo to decide the upload
                // type.
                pickedVideo = vf;
                doPublish(pendingText);
            } });
        }
    }

    /**
     * Set only by the video branch of onActivityResult and cleared, with its file deleted, once
     * the upload callback runs.
     */
    private File pickedVideo = null;   // 待发的朋友圈视频

    private void doPublish(String content) {
        // At least one of text, image or video is needed; otherwise the user is asked to add
        // something.
        if (content.isEmpty() && picked == null && pickedVideo == null) { Toast.makeText(this, "写点什么或者选张图", Toast.LENGTH_SHORT).show(); return; }
        try {
            JSONObject body = new JSONObject();
            body.put("user", App.myID());   // 动态按 user id 归属
            body.put("author_name", App.me == null ? "" : App.me.nameOr());
            // likes is sent as the string "0" and visibility is always "public".
            body.put("content", content); body.put("likes", "0"); body.put("visibility", "public");
            // The video takes priority over an image; a zero-length file skips this branch and
            // falls through to the image or text path.
            if (pickedVideo != null && pickedVideo.length() > 0) {   // 发视频：multipart videos 文件字段
                final File vf = pickedVideo;
                Api.uploadPath("/api/collections/moments/records", body, "videos",
                    "m_" + System.currentTimeMillis() + ".mp4", "video/mp4", vf, new Api.Cb() {
                    public void done(int c, JSONObject d, String e) {
                        pickedVideo = null; pendingText = "";
                        // The cached copy is deleted whether the upload succeeded or not, so a
                        // failed post needs the video to be picked again.
                        try { vf.delete(); } catch (Exception ig) {}
                        Toast.makeText(MomentsActivity.this, (c==200||c==201)?"发布成功":(e==null?"发布失败":e), Toast.LENGTH_SHORT).show();
                        if (c==200||c==201) load();
                    }});
                return;
            }
            // Image posts send the JPEG bytes from memory under the images field.
            if (picked != null && picked.length > 0) {
                Api.upload("/api/collections/moments/records", body, "images",
                    "m_" + System.currentTimeMillis() + ".jpg", "image/jpeg", picked, new Api.Cb() {
                    public void done(int c, JSONObject d, String e) {
                        // The picked bytes and draft are cleared even on failure, so the next
                        // attempt starts empty.
                        picked = null; pendingText = "";
                        Toast.makeText(MomentsActivity.this, (c==200||c==201)?"发布成功":(e==null?"发布失败":e), Toast.LENGTH_SHORT).show();
                        if (c==200||c==201) load();
                    }});
                return;
            }
            // Text-only posts use a plain JSON POST with no file part.
            Api.post("/api/collections/moments/records", body, new Api.Cb() {
                public void done(int c, JSONObject d, String e) {
                    pendingText = "";
                    Toast.makeText(MomentsActivity.this, (c==200||c==201)?"发布成功":(e==null?"发布失败":e), Toast.LENGTH_SHORT).show();
                    if (c==200||c==201) load();
                }});
        } catch (Exception ignored) {}
    }
}
