/*
 * Scans QR codes from the live camera preview or from a picked gallery image, then routes the text
 * by its form. Frames are requested one at a time, and each is decoded on its own background
 * thread. The busy flag holds off new frames while a decode, gallery image, lookup or result
 * dialog is pending; again() clears it and resumes. found sends group links to a membership check,
 * profile links to a user search, and anything else to a copyable dialog.
 */
package cc.torbevex.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Map;

/** 扫一扫：相机取景或相册选图识别二维码（名片 → 主页，群码 → 进群/申请，其它文字 → 可复制）。 */
public class ScanActivity extends BaseAct {

    /**
     * Request code that onRequestPermissionsResult uses to tell this request apart from any other.
     */
    private static final int REQ_CAM = 4501;
    private SurfaceView preview;
    private TextView hint;
    private Camera cam;
    /**
     * Set by the surface callbacks, because openCam needs a live surface to attach the preview to.
     */
    private boolean surfaceReady = false;
    /**
     * Without this flag, a denial would resume the activity and ask again in an endless loop.
     */
    private boolean asked = false;   // 相机权限只主动要一次
    private boolean busy = false;    // 正在识别一帧 / 正在处理结果时不取新帧

    @Override protected String title() { return "扫一扫"; }

    @Override
    protected void fill(LinearLayout page) {
        page.setBackgroundColor(U.BG);
        page.setGravity(Gravity.CENTER_HORIZONTAL);

        preview = new SurfaceView(this);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(U.dp(this, 260), U.dp(this, 260));
        plp.topMargin = U.dp(this, 28);
        page.addView(preview, plp);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            // onResume may run before the surface exists. openCam then returns early, and this
            // callback opens the camera once the surface is ready.
            public void surfaceCreated(SurfaceHolder h) { surfaceReady = true; if (camAllowed()) openCam(); }
            public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {}
            public void surfaceDestroyed(SurfaceHolder h) { surfaceReady = false; closeCam(); }
        });

        hint = U.tv(this, "把二维码放进框里，自动识别", 13, U.T2);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(U.dp(this, 16), U.dp(this, 14), U.dp(this, 16), U.dp(this, 4));
        page.addView(hint, new LinearLayout.LayoutParams(-1, -2));

        button("从相册选二维码图片", new Runnable() { public void run() { Media.pickImage(ScanActivity.this, Media.REQ_PICK); } });
    }

    // —— 相机 ——
    private boolean camAllowed() {
        return Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override protected void onResume() {
        super.onResume();
        if (camAllowed()) { openCam(); return; }
        if (!asked) { asked = true; requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAM); }
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req != REQ_CAM) return;
        // An empty result array, as when the request is interrupted, counts as a denial.
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) openCam();
        else hint.setText("没有相机权限，可以从相册选二维码图片");
    }

    @Override protected void onPause() { closeCam(); super.onPause(); }

    private void openCam() {
        if (cam != null || !surfaceReady) return;
        try {
            // Camera.open() opens the first back-facing camera and returns null when the device
            // has none.
            cam = Camera.open();
            if (cam == null) return;
            // Rotates only the on-screen preview for portrait. Frame bytes stay in sensor
            // orientation, and QR decoding works in any rotation.
            cam.setDisplayOrientation(90);
            Camera.Parameters p = cam.getParameters();
            if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE); cam.setParameters(p); }
            cam.setPreviewDisplay(preview.getHolder());
            cam.startPreview();
            // A freshly opened camera starts with busy cleared so the frame loop can begin.
            busy = false;
            nextFrame();
        } catch (Exception e) {
            closeCam();
            hint.setText("打不开相机，可以从相册选二维码图片");
        }
    }

    private void closeCam() {
        if (cam == null) return;
        // Removing the callback before stopping keeps a late frame from arriving. Release errors
        // are ignored, and cam is cleared either way.
        try { cam.setPreviewCallback(null); cam.stopPreview(); cam.release(); } catch (Exception ignored) {}
        cam = null;
    }

    /** 取一帧交给后台识别；没认出来就接着取下一帧。 */
    private void nextFrame() {
        if (cam == null || busy) return;
        cam.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            public void onPreviewFrame(final byte[] data, Camera c) {
                // Drops frames from a camera that has since been closed or replaced; the c != cam
                // check covers both cases.
                if (data == null || c != cam) return;
                busy = true;
                final Camera.Size s = c.getParameters().getPreviewSize();
                new Thread(new Runnable() { public void run() {
                    // Decodes only the luminance plane, which is the first width×height bytes of
                    // the preview buffer, over the full frame.
                    final String t = read(new PlanarYUVLuminanceSource(data, s.width, s.height, 0, 0, s.width, s.height, false));
                    runOnUiThread(new Runnable() { public void run() {
                        // Back on the UI thread, a miss clears busy and asks for another frame.
                        // That request simply stops if the camera was closed in the meantime.
                        if (t == null) { busy = false; nextFrame(); } else found(t);
                    } });
                } }).start();
            }
        });
    }

    /** 结果处理完（弹窗关了、查询失败）后接着扫。 */
    private void again() { busy = false; nextFrame(); }

    // —— 相册 ——
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != Media.REQ_PICK || res != RESULT_OK || data == null || data.getData() == null) return;
        // Holds off camera frames while the picked image is being read and decoded.
        busy = true;
        Media.readImage(this, data.getData(), 1200, new Media.BytesCb() { public void done(byte[] jpg) {
            Bitmap b = jpg == null ? null : BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
            String t = null;
            if (b != null) {
                int w = b.getWidth(), h = b.getHeight();
                // One int per pixel: a 1200×900 bitmap needs 1,080,000 ints.
                int[] px = new int[w * h];
                b.getPixels(px, 0, w, 0, 0, w, h);
                t = read(new RGBLuminanceSource(w, h, px));
            }
            // Tells an unreadable image apart from one without a code; both cases resume camera
            // scanning.
            if (t == null) { toast(b == null ? "这张图片打不开" : "图片里没有二维码"); again(); }
            else found(t);
        } });
    }

    /** 识别一张亮度图里的二维码；没有就给 null。 */
    private static String read(LuminanceSource src) {
        // A new reader is made per call, so the background frame threads share no decoder state.
        // TRY_HARDER trades speed for more thorough detection.
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // Not-found, checksum and format errors all end here as null, which every caller treats as
        // "no code".
        try { return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(src)), hints).getText(); }
        catch (Exception e) { return null; }
    }

    // —— 结果 ——
    private void found(String t) {
        // Example: the group prefix followed by "g123" opens group g123. The bare prefix yields an
        // empty id, which openGroup shows as plain text.
        if (t.startsWith("ccshangliao://group/")) { openGroup(t.substring("ccshangliao://group/".length())); return; }
        Uri u = Uri.parse(t);
        // Only hierarchical URIs whose host ends with the app's domain count as profile links.
        // Plain text such as "hello" parses with a null host and falls through to showText.
        String id = u.isHierarchical() && u.getHost() != null && u.getHost().endsWith("ccshangliao.cn") ? u.getQueryParameter("id") : null;
        // Surrounding spaces are trimmed from the id, and a blank id also falls through to
        // showText.
        if (id != null && !id.trim().isEmpty()) { openUser(id.trim()); return; }
        showText(t);
    }

    /** 名片：按 CCID 搜到这个人，进他的主页。 */
    private void openUser(final String ccid) {
        try {
            JSONObject body = new JSONObject(); body.put("q", ccid);
            Api.post("/api/jy/search", body, new Api.Cb() { @Override public void done(int c, JSONObject j, String e) {
                // Every failure path here calls again(), so the camera goes back to scanning.
                if (c != 200 || j == null) { toast(e == null || e.isEmpty() ? "网络不太顺畅，稍后再试" : e); again(); return; }
                if (j.optBoolean("limited")) { toast("今天的号码搜索次数用完了，开通会员可不限次数"); again(); return; }
                JSONArray users = j.optJSONArray("users");
                if (users != null) for (int i = 0; i < users.length(); i++) {
                    JSONObject r = users.optJSONObject(i); if (r == null) continue;
                    String show = Api.str(r, "show_id"); if (show.isEmpty()) show = Api.str(r, "account");
                    String uid = Api.str(r, "user");
                    // Opens only an exact match on show_id (or on account when show_id is empty)
                    // that also has a non-empty user id. The first such match wins.
                    if (!show.equals(ccid) || uid.isEmpty()) continue;
                    Intent p = new Intent(ScanActivity.this, ProfileActivity.class);
                    p.putExtra("uid", uid); p.putExtra("name", Api.str(r, "nickname"));
                    startActivity(p); finish(); return;
                }
                toast("没找到这个 CCID 的用户"); again();
            } });
        } catch (Exception ignored) { again(); }
    }

    /** 群码：我在群里就进群聊，不在就问要不要申请加入。 */
    private void openGroup(final String conv) {
        if (conv.isEmpty()) { showText("ccshangliao://group/"); return; }
        Api.get("/api/collections/conversations/records/" + conv, new Api.Cb() { @Override public void done(int c, JSONObject j, String e) {
            Api.Convo g = c == 200 && j != null ? Api.Convo.from(j) : null;
            if (g != null && g.members.contains(App.myID())) {
                Intent i = new Intent(ScanActivity.this, ChatActivity.class);
                i.putExtra("conv", conv); i.putExtra("title", g.title); i.putExtra("kind", "group");
                startActivity(i); finish(); return;
            }
            // 不在群里的人读不到群记录（404），所以读不到也按"不在群里"问；连不上才算失败
            if (c == 0) { toast(e == null || e.isEmpty() ? "网络不太顺畅，稍后再试" : e); again(); return; }
            String name = g == null || g.title.isEmpty() ? "这个群" : "「" + g.title + "」";
            // The dismiss listener runs after either button or a back press. Scanning therefore
            // resumes whatever the choice, even while a join request is still in flight.
            new AlertDialog.Builder(ScanActivity.this).setTitle("加入群聊").setMessage("你还不在" + name + "里，要申请加入吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("申请加入", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { apply(conv); } })
                .setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface d) { again(); } })
                .show();
        } });
    }

    /**
     * Sends the join request and only reports the outcome; resuming the scan is left to the
     * dialog's dismiss listener.
     */
    private void apply(String conv) {
        try {
            JSONObject body = new JSONObject(); body.put("conv", conv);
            Api.post("/api/jy/group-apply", body, new Api.Cb() { @Override public void done(int c, JSONObject j, String e) {
                toast(c == 200 ? "已申请，等群主或管理员同意" : (e == null || e.isEmpty() ? "申请失败，稍后再试" : e));
            } });
        } catch (Exception ignored) {}
    }

    /** 其它内容：原样给出，可复制。 */
    private void showText(final String t) {
        // Either button or a back press dismisses the dialog and calls again(), so scanning also
        // resumes after copying.
        new AlertDialog.Builder(this).setTitle("扫描结果").setMessage(t)
            .setNegativeButton("关闭", null)
            .setPositiveButton("复制", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("scan", t));
                toast("已复制");
            } })
            .setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface d) { again(); } })
            .show();
    }

    private void toast(String s) { SS.tip(this, s); }
}
