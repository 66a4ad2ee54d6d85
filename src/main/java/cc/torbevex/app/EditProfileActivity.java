/*
 * Lets the current user change their avatar, nickname and signature, starting from the cached
 * App.me. A tap on the avatar opens the gallery, and onActivityResult reads the picked image,
 * shrinks it to a small JPEG and shows it at once. ensurePid then resolves the profile record id
 * before uploadAvatar PATCHes the file. saveProfile also waits on ensurePid before it PATCHes
 * nickname and bio. The uploading flag and the upHint label change together, and after either save
 * succeeds reloadMe refetches the user so that App.me and pid stay current.
 */
package cc.torbevex.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** 编辑资料：换头像（缩小 → 压成 JPEG → 直传 PB）+ 昵称 + 签名。 */
public class EditProfileActivity extends BaseAct {

    /**
     * Profile record id used in the PATCH paths and the avatar URL; an empty value means it is not
     * yet known and ensurePid has to look it up.
     */
    private String pid = "";
    private U.Avatar avatar;
    private EditText nickET, bioET;
    /**
     * Set when an avatar upload starts and cleared on every failure or completion path; pickAvatar
     * ignores taps while it is set.
     */
    private boolean uploading = false;
    private TextView upHint;

    @Override protected String title() { return "编辑资料"; }

    @Override
    protected void fill(final LinearLayout parent) {
        // Empty when no user is cached, in which case ensurePid resolves it later.
        pid = App.me == null ? "" : App.me.pid;

        // ===== 头像区 =====
        LinearLayout ab = U.col(this);
        ab.setGravity(Gravity.CENTER);
        ab.setPadding(0, U.dp(this, 22), 0, U.dp(this, 8));
        parent.addView(ab);

        FrameLayout ah = new FrameLayout(this);
        avatar = U.avatar(this, 84);
        // avatarUrl can still be empty here if the cached user has no avatar file or no pid.
        if (App.me != null) Img.into(avatarUrl(), avatar, 240);
        ah.addView(avatar, new FrameLayout.LayoutParams(U.dp(this, 84), U.dp(this, 84)));
        TextView badge = U.tv(this, "＋", 14, Color.WHITE);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(U.round(U.BRAND, 11, this));
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(U.dp(this, 22), U.dp(this, 22));
        // Margins of 62 dp place the 22 dp badge so that its far edges line up with the 84 dp
        // avatar's bottom-right corner (62 + 22 = 84).
        bp.leftMargin = U.dp(this, 62); bp.topMargin = U.dp(this, 62);
        ah.addView(badge, bp);
        ab.addView(ah);

        U.tap(ah, new Runnable() { public void run() { pickAvatar(); } });

        // Shown while uploading is set; the places that change uploading show or hide it.
        upHint = U.tv(this, "上传中…", 12, U.T3);
        upHint.setPadding(0, U.dp(this, 9), 0, 0);
        upHint.setVisibility(View.GONE);
        ab.addView(upHint);

        // ===== 资料卡 =====
        LinearLayout card = U.col(this);
        card.setBackground(U.round(U.CARD, 14, this));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.setMargins(U.dp(this, 14), U.dp(this, 14), U.dp(this, 14), 0);
        parent.addView(card, cp);

        // field adds its row to the card and returns the editor, which saveProfile reads later.
        nickET = field(card, "昵称", App.me == null ? "" : App.me.nickname, false);
        card.addView(U.hline(this));
        bioET = field(card, "个性签名", App.me == null ? "" : App.me.bio, true);

        // ccid（只读）
        LinearLayout cr = U.fullRow(this);
        cr.setGravity(Gravity.CENTER_VERTICAL);
        cr.setPadding(U.dp(this, 16), U.dp(this, 15), U.dp(this, 16), U.dp(this, 15));
        cr.addView(U.tv(this, "CCID", 15, U.T1), new LinearLayout.LayoutParams(0, -2, 1));
        cr.addView(U.tv(this, App.me == null ? "—" : App.me.ccid(), 14, U.T2));
        card.addView(cr);

        // 保存
        TextView save = U.tvBold(this, "保存", 16, Color.WHITE);
        save.setGravity(Gravity.CENTER);
        save.setBackground(U.round(U.BRAND, 12, this));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, U.dp(this, 48));
        sp.setMargins(U.dp(this, 14), U.dp(this, 22), U.dp(this, 14), 0);
        parent.addView(save, sp);
        U.tap(save, new Runnable() { public void run() { saveProfile(); } });

        parent.addView(U.spacer(this, 30));
    }

    /** 一行：左标签固定宽 + 右可编辑。 */
    private EditText field(LinearLayout parent, String label, String value, boolean multi) {
        LinearLayout r = U.fullRow(this);
        // The multi-line signature row aligns to the top, and its label gets 4 dp of top padding
        // to sit level with the first text line.
        r.setGravity(multi ? Gravity.TOP : Gravity.CENTER_VERTICAL);
        r.setPadding(U.dp(this, 16), U.dp(this, 12), U.dp(this, 16), U.dp(this, 12));
        TextView lb = U.tv(this, label, 15, U.T1);
        lb.setWidth(U.dp(this, 74));
        if (multi) lb.setPadding(0, U.dp(this, 4), 0, 0);
        r.addView(lb);
        EditText et = new EditText(this);
        et.setText(value);
        et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        et.setTextColor(U.T1);
        et.setBackground(null);
        et.setPadding(0, 0, 0, 0);
        // The nickname stays on one line, while the signature can wrap.
        et.setSingleLine(!multi);
        et.setHint(multi ? "介绍一下自己" : "起个名字");
        et.setHintTextColor(U.T3);
        r.addView(et, new LinearLayout.LayoutParams(0, -2, 1));
        parent.addView(r);
        return et;
    }

    /** 我当前头像的 URL。 */
    private String avatarUrl() {
        if (App.me == null || App.me.avatar.isEmpty() || pid.isEmpty()) return "";
        return Api.BASE + "/api/files/profiles/" + pid + "/" + App.me.avatar;
    }

    // ===================== 换头像 =====================

    private void pickAvatar() {
        // A second pick is ignored until the current upload finishes or fails.
        if (uploading) return;
        Intent it = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        it.setType("image/*");
        // Request code 81 is the one onActivityResult checks for; if no app can handle the pick, a
        // toast is shown instead.
        try { startActivityForResult(it, 81); }
        catch (Exception e) { Toast.makeText(this, "打不开相册", Toast.LENGTH_SHORT).show(); }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores other requests, cancellations, and results that carry no image Uri.
        if (req != 81 || res != RESULT_OK || data == null || data.getData() == null) return;
        try {
            Uri uri = data.getData();
            InputStream in = getContentResolver().openInputStream(uri);
            // The whole file is read into memory before compress decodes it.
            final byte[] raw = Api.readAllBytes(in);
            if (in != null) in.close();
            final byte[] jpg = compress(raw);
            if (jpg == null || jpg.length == 0) { Toast.makeText(this, "这张图读不出来，换一张", Toast.LENGTH_SHORT).show(); return; }
            // Shows the compressed image locally right away, before the upload has finished.
            avatar.setBitmap(BitmapFactory.decodeByteArray(jpg, 0, jpg.length));   // 先立刻看到
            uploading = true; upHint.setVisibility(View.VISIBLE);
            // The upload waits until a profile id is available.
            ensurePid(new Runnable() { public void run() { uploadAvatar(jpg); } });
        } catch (Exception e) { Toast.makeText(this, "这张图读不出来，换一张", Toast.LENGTH_SHORT).show(); }
    }

    /** 把图压成小头像：按比例缩到长边 ≤400px → JPEG 质量 72。 */
    private byte[] compress(byte[] raw) {
        try {
            final int MAX = 400;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // Bounds-only decoding reads the image size without allocating pixels.
            BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
            int inSample = 1, side = Math.max(o.outWidth, o.outHeight);
            while (side / inSample > MAX * 2) inSample *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = inSample;
            Bitmap src = BitmapFactory.decodeByteArray(raw, 0, raw.length, o2);
            if (src == null) return null;

            // 长边超过 MAX 时等比缩小
            int w = src.getWidth(), h = src.getHeight(), s = Math.max(w, h);
            // Exact scaling down to a 400 px long side: a 750×500 bitmap gives k ≈ 0.533, so it
            // becomes 400×267. Math.max(1, …) keeps very thin images at least 1 px wide or high.
            if (s > MAX) {
                float k = (float) MAX / s;
                src = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(w * k)), Math.max(1, Math.round(h * k)), true);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            src.compress(Bitmap.CompressFormat.JPEG, 72, baos);
            return baos.toByteArray();
        } catch (Exception e) { return null; }
    }

    /** 确保 pid 有效：有就直接用，没有就自查一次 profiles 行。 */
    private void ensurePid(final Runnable then) {
        // When pid is already known, the continuation runs immediately on the calling thread.
        if (!pid.isEmpty()) { then.run(); return; }
        String myID = App.myID();
        // With no user id there is nothing to look up, so the upload state is reset and picking
        // works again.
        if (myID.isEmpty()) { Toast.makeText(this, "资料还没建好，稍后再试", Toast.LENGTH_SHORT).show(); uploading = false; upHint.setVisibility(View.GONE); return; }
        // Asks for at most one profile record whose user field equals the current user id; the
        // filter expression is encoded by Api.enc.
        Api.get("/api/collections/profiles/records?perPage=1&filter=" + Api.enc("(user='" + myID + "')"),
            new Api.Cb() { public void done(int code, JSONObject d, String err) {
                if (d != null) {
                    JSONArray it = d.optJSONArray("items");
                    if (it != null && it.length() > 0) {
                        JSONObject p = it.optJSONObject(0);
                        pid = p == null ? "" : p.optString("id", "");
                    }
                }
                // If no id was found, the upload state is reset and the continuation is dropped.
                if (pid.isEmpty()) { uploading = false; upHint.setVisibility(View.GONE); Toast.makeText(EditProfileActivity.this, "资料还没建好，稍后再试", Toast.LENGTH_SHORT).show(); }
                else then.run();
            } });
    }

    /** 直传 PB 的 avatar 字段（PATCH profiles）。 */
    private void uploadAvatar(byte[] jpgBytes) {
        // A timestamp in the name gives each upload a distinct file name.
        String fn = "avatar_" + System.currentTimeMillis() + ".jpg";
        // The empty JSON object sends no other fields; the JPEG goes in the multipart part named
        // avatar.
        Api.uploadFile("PATCH", "/api/collections/profiles/records/" + pid, new JSONObject(),
                "avatar", fn, "image/jpeg", jpgBytes, new Api.Cb() {
            public void done(int code, JSONObject d, String err) {
                // Cleared before the branch, so both success and failure re-enable picking.
                uploading = false; upHint.setVisibility(View.GONE);
                if (code == 200 && d != null) {
                    // The server's stored file name replaces the cached one, so avatarUrl points
                    // to the new file.
                    if (App.me != null) App.me.avatar = Api.str(d, "avatar");
                    // Clears the in-memory image cache so the old avatar is not shown again from
                    // memory.
                    Img.clearMem();
                    Toast.makeText(EditProfileActivity.this, "头像换好了", Toast.LENGTH_SHORT).show();
                    reloadMe();
                } else {
                    Toast.makeText(EditProfileActivity.this, err == null || err.isEmpty() ? "上传失败" : err, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // ===================== 保存资料（昵称/签名） =====================

    private void saveProfile() {
        // Both values are trimmed; an empty nickname is rejected before any request is sent, while
        // an empty signature is allowed.
        final String nick = nickET.getText().toString().trim();
        final String bio = bioET.getText().toString().trim();
        if (nick.isEmpty()) { Toast.makeText(this, "昵称不能空着", Toast.LENGTH_SHORT).show(); return; }
        try {
            final JSONObject body = new JSONObject();
            body.put("nickname", nick);
            body.put("bio", bio);
            // The body is built now, but the path reads pid only when ensurePid runs the
            // continuation, after the lookup has filled it.
            ensurePid(new Runnable() { public void run() {
                Api.call("PATCH", "/api/collections/profiles/records/" + pid, body, new Api.Cb() {
                    public void done(int code, JSONObject d, String err) {
                        // Only 200 counts as success: the cached user is updated and the screen
                        // closes, so the reloadMe result may arrive after finish.
                        if (code == 200) {
                            if (App.me != null) {
                                App.me.nickname = nick;
                                App.me.bio = bio;
                            }
                            Toast.makeText(EditProfileActivity.this, "已保存", Toast.LENGTH_SHORT).show();
                            reloadMe();
                            finish();
                        } else {
                            Toast.makeText(EditProfileActivity.this, err == null || err.isEmpty() ? "保存失败" : err, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }});
        } catch (Exception ignored) {}
    }

    /**
     * Fetches the current user; on a 200 response with a "me" object it replaces App.me and pid,
     * and any failure is ignored silently.
     */
    private void reloadMe() {
        Api.get("/api/jy/native-me", new Api.Cb() {
            public void done(int code, JSONObject d, String err) {
                JSONObject p = (d == null ? null : d.optJSONObject("me"));
                if (code == 200 && p != null) { App.me = Api.Person.from(p); pid = App.me.pid; }
            }
        });
    }
}
