/*
 * Exercises ScanActivity's album path end to end. Each scan encodes a bitmap as PNG, serves it
 * through a registered content URI and delivers it as the picker's result. It then waits for
 * whichever answer comes first: a started screen, a toast or a dialog. Codes come from the app's
 * own MyQrActivity screen or from Qrs.make. Logins go through Api.call against the test server, so
 * the token and App.me always belong to the scanning user. The last ScanActivity is kept in the
 * scanned field for checks made after the scan.
 */
package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** 扫一扫: QR images picked from the album open a profile, a group chat or the join offer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {

    /** A user's card, made by their own 我的二维码 screen, opens their profile when I scan it. */
    @Test public void userCardOpensProfile() {
        // The card has to be drawn while B is logged in, because MyQrActivity renders the code for
        // the current user.
        login("scan-b@test.local");
        String uidB = App.myID();
        Activity qr = Robolectric.buildActivity(MyQrActivity.class, new Intent()).setup().get();
        Bitmap card = qrBitmapOf(qr);

        // Switching to A after the bitmap is taken means the scan runs as someone other than the
        // card's owner.
        login("scan-a@test.local");
        Intent next = scan(card);
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uidB, next.getStringExtra("uid"));
    }

    /** A group's code opens the chat for a member and offers to apply to anyone else. */
    @Test public void groupCodeOpensChatOrOffersToApply() {
        login("scan-a@test.local");
        String conv = newGroup("扫码群");
        // The group code is made directly with Qrs.make instead of through a screen.
        Bitmap code = Qrs.make("ccshangliao://group/" + conv, 440);

        // newGroup lists only the creator as a member, so A is a member and the scan goes straight
        // to the chat.
        Intent next = scan(code);
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(conv, next.getStringExtra("conv"));

        login("scan-c@test.local");
        // C is not a member, so no screen opens and the answer is the apply dialog instead.
        assertEquals(null, scan(code));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertTrue(shadowOf(d).getMessage().toString().contains("要申请加入吗"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // String.valueOf turns a missing toast into the text "null", so startsWith never sees null
        // while the apply request is still pending.
        Ui.waitFor("apply answer", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已申请"));
    }

    /** A picture without a code says so; a code with other text is shown and can be copied. */
    @Test public void otherImagesAndText() {
        login("scan-a@test.local");
        // An all-white bitmap holds no code at all.
        Bitmap blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        assertEquals(null, scan(blank));
        assertEquals("图片里没有二维码", ShadowToast.getTextOfLatestToast());
        // Reading the request from the last ScanActivity shows that the screen asked for the
        // camera even though the album path was used.
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(scanned).getLastRequestedPermission().requestedPermissions[0]);

        // Text that is neither a user nor a group code is shown in a dialog whose positive button
        // copies it.
        assertEquals(null, scan(Qrs.make("WIFI:S:office;;", 320)));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("WIFI:S:office;;", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets any work posted by the click finish before the clipboard is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("WIFI:S:office;;", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // —— helpers ——

    private Activity scanned;

    /** Picks bmp in ScanActivity's album picker; returns the screen it opened (null if none) once it has answered. */
    private Intent scan(Bitmap bmp) {
        // A fresh ScanActivity for each scan keeps started intents and results from earlier scans
        // apart.
        Activity a = Robolectric.buildActivity(ScanActivity.class, new Intent()).setup().get();
        scanned = a;
        Ui.tap(a.getWindow().getDecorView(), "从相册选二维码图片");
        // The first started intent is the album picker; it is kept so receiveResult can answer
        // that exact request.
        Intent pick = shadowOf(a).getNextStartedActivity();
        // Drains every further started intent so the wait below can only see what the scan result
        // itself starts.
        while (shadowOf(a).getNextStartedActivity() != null) { }   // the camera permission request
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect and the decoder sees exactly
        // the pixels of bmp.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        // nanoTime gives each scan its own URI, so a stream supplier registered by an earlier scan
        // is never reused.
        Uri uri = Uri.parse("content://scan.test/pic" + System.nanoTime());
        // The supplier builds a new stream on every call, so the activity can open the URI more
        // than once.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        // Both resets keep a toast or dialog left over from an earlier step from ending the wait
        // early.
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        AtomicReference<Intent> next = new AtomicReference<>();
        // getNextStartedActivity consumes the intent, so each result is saved in next the moment
        // it is found.
        Ui.waitFor("scan answer", () -> {
            next.set(shadowOf(a).getNextStartedActivity());
            return next.get() != null || ShadowToast.getTextOfLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        // Null when the scan answered with a toast or a dialog instead of a new screen.
        return next.get();
    }

    /**
     * Returns the first ImageView bitmap that is at least 320 pixels wide, which skips smaller
     * bitmaps on the screen; it fails if there is none.
     */
    private static Bitmap qrBitmapOf(Activity a) {
        for (android.view.View v : all(a.getWindow().getDecorView()))
            if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
                if (b != null && b.getWidth() >= 320) return b;
            }
        throw new AssertionError("no QR image");
    }

    /**
     * Collects v and all of its descendants depth-first, with each parent placed before its
     * children.
     */
    private static java.util.List<android.view.View> all(android.view.View v) {
        java.util.List<android.view.View> out = new java.util.ArrayList<>();
        out.add(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.addAll(all(((android.view.ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Logs in a seed user through the app's own API calls and loads App.me. */
    private static void login(String email) {
        // Clearing the token and App.me first means the login request is sent without the previous
        // user's session and no old profile is left behind.
        Api.clearToken(RuntimeEnvironment.getApplication());
        App.me = null;
        JSONObject body = new JSONObject();
        try { body.put("id", email); body.put("password", "scanpass1"); body.put("device", "android"); } catch (Exception e) { throw new AssertionError(e); }
        JSONObject tok = answer("POST", "/api/jy/id-login", body);
        Api.setToken(RuntimeEnvironment.getApplication(), tok.optString("token"));
        JSONObject me = answer("GET", "/api/jy/native-me", null);
        App.me = Api.Person.from(me.optJSONObject("me"));
    }

    private static String newGroup(String title) {
        JSONObject body = new JSONObject();
        try {
            body.put("kind", "group"); body.put("title", title); body.put("owner", App.myID());
            body.put("members", new JSONArray().put(App.myID()));
        } catch (Exception e) { throw new AssertionError(e); }
        return answer("POST", "/api/collections/conversations/records", body).optString("id");
    }

    /**
     * Blocks on an async Api.call through Ui.waitFor. A 200 or 201 counts as success, and a null
     * body becomes an empty object so callers can use opt methods. Any other status fails the test
     * with the code and the error text.
     */
    private static JSONObject answer(String method, String path, JSONObject body) {
        AtomicReference<JSONObject> out = new AtomicReference<>();
        AtomicReference<String> err = new AtomicReference<>();
        Api.call(method, path, body, (c, j, e) -> { if (c == 200 || c == 201) out.set(j == null ? new JSONObject() : j); else err.set(c + " " + e); });
        Ui.waitFor(path, () -> out.get() != null || err.get() != null);
        if (out.get() == null) throw new AssertionError(path + ": " + err.get());
        return out.get();
    }
}
