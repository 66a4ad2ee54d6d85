/*
 * Drives MomentsActivity under Robolectric against a running server, with Device accounts setting
 * up friendships and posts over REST, then checking results on screen and on the server. Posting
 * goes through publish, which opens the compose dialog, and attach, which answers the picker with
 * bytes served from a registered content URI; content sets readOnMain whenever those bytes are
 * opened on the main looper. png builds real image bytes, fetch downloads uploaded files over
 * plain HTTP, and tappableImage and find walk the view tree depth-first. Native graphics mode
 * makes the bitmap encoding and the later decode of the cover real.
 */
package cc.torbevex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** 动态 (发现 tab): the feed of my friends and me, likes, comments, posting, deleting, the cover, images and videos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MomentsActivityTest {

    /** A friend's post shows in my feed; I like and comment on it; I post text and delete my post. */
    @Test public void feedLikeCommentPostDelete() throws Exception {
        // b requests me as a friend and me accepts by patching the request's status, so b's post
        // belongs in my feed; the PATCH targets the id from the POST's answer.
        Device b = Device.login("me-feed-b@test.local", "mepass15");
        Device me = Device.loginApp("me-feed-a@test.local", "mepass14");
        String req = b.post("/api/collections/friend_requests/records", new JSONObject().put("to_user", me.id)).getString("id");
        me.patch("/api/collections/friend_requests/records/" + req, new JSONObject().put("status", "accepted"));
        String theirs = b.post("/api/collections/moments/records", new JSONObject().put("content", "乙的动态：周末去爬山")).getString("id");

        // The feed loads asynchronously, so every screen check below polls with Ui.waitFor instead
        // of asserting at once.
        Activity a = Robolectric.buildActivity(MomentsActivity.class, new Intent()).setup().get();
        View root = a.getWindow().getDecorView();
        Ui.waitFor("feed", () -> Ui.shows(root, "乙的动态"));
        assertTrue(Ui.shows(root, "朋友圈乙"));

        Ui.tap(root, "♡ 赞");
        // The like is first confirmed on the server, from b's view of the record's likes count;
        // quietly wraps this check because b.get throws checked exceptions.
        Ui.waitFor("liked", Device.quietly(() -> b.get("/api/collections/moments/records/" + theirs).getInt("likes") == 1));
        Ui.waitFor("shown", () -> Ui.shows(root, "♡ 1"));

        Ui.tap(root, "💬 评论");
        // The comment dialog is the latest AlertDialog Robolectric recorded; its input is found by
        // the text 说点什么.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        Ui.edit(d.getWindow().getDecorView(), "说点什么").setText("好羡慕");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor("commented", () -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        // The filter is URL-encoded with Api.enc; the first comment on b's post must carry my text
        // and my id as its user.
        JSONArray cs = b.get("/api/collections/moment_comments/records?filter=" + Api.enc("(moment='" + theirs + "')")).getJSONArray("items");
        assertEquals("好羡慕", cs.getJSONObject(0).getString("content"));
        assertEquals(me.id, cs.getJSONObject(0).getString("user"));

        publish(a, "甲的新动态");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor("posted", () -> Ui.shows(root, "甲的新动态"));

        // The feed is newest first, so the first 删除 belongs to the post just made; the confirm
        // dialog's positive button then deletes it.
        Dlg.tapExact(root, "删除");   // newest first: my new post
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor("deleted", () -> !Ui.shows(root, "甲的新动态") && Ui.shows(root, "乙的动态"));
        // The server's list of my own posts (mine=1) must no longer hold the text either.
        assertFalse(me.get("/api/jy/moments-feed?mine=1").toString().contains("甲的新动态"));
    }

    /** A photo post opens full screen, a video post (its file copied off the main thread) plays its upload, and a
     *  picked cover becomes my profile's. */
    @Test public void photoVideoAndCover() throws Exception {
        Device.allowPatch();
        Device me = Device.loginApp("me-feed-a@test.local", "mepass14");
        Activity a = Robolectric.buildActivity(MomentsActivity.class, new Intent()).setup().get();
        View root = a.getWindow().getDecorView();
        Ui.waitFor("feed", () -> Ui.shows(root, "换背景"));

        publish(a, "配图动态");
        // Item 0 of the chooser is 照片; the picker answers with a 64×48 red PNG, and the post goes
        // out with it.
        attach(a, 0, png(Color.RED));
        Ui.waitFor("photo posted", () -> Ui.shows(root, "配图动态"));
        // The first clickable ImageView is the post's photo; its tap must start
        // ImageViewerActivity, which, built from that same intent, must load a drawable.
        ImageView photo = tappableImage(root);
        photo.performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), view.getComponent().getClassName());
        Activity viewer = Robolectric.buildActivity(ImageViewerActivity.class, view).setup().get();
        ImageView big = find(viewer.getWindow().getDecorView(), ImageView.class);
        Ui.waitFor("full image", () -> big.getDrawable() != null);

        byte[] clip = "a short clip standing in for an mp4".getBytes();
        publish(a, "视频动态");
        // Item 1 is 视频; once the post shows, readOnMain tells whether the picked stream was opened
        // on the main looper.
        attach(a, 1, clip);
        Ui.waitFor("video posted", () -> Ui.shows(root, "视频动态"));
        assertFalse("a picked file was read on the main thread", readOnMain);
        // The 视频 label starts a player intent whose url must serve exactly the attached bytes, and
        // VideoActivity built from it must hand that url to its VideoView.
        Dlg.tapExact(root, "视频");
        Intent play = shadowOf(a).getNextStartedActivity();
        String url = play.getStringExtra("url");
        assertArrayEquals(clip, fetch(url));
        Activity player = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        VideoView vv = find(player.getWindow().getDecorView(), VideoView.class);
        assertEquals(url, shadowOf(vv).getVideoURIString());

        // Clearing toasts keeps the wait below from matching an earlier one.
        ShadowToast.reset();
        Ui.tap(root, "换背景");
        Intent pick = shadowOf(a).getNextStartedActivity();
        // The cover picker answers with a blue PNG; the 背景换好了 toast marks the upload as done.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(content(png(Color.BLUE))));
        Ui.waitFor("cover", () -> "背景换好了".equals(ShadowToast.getTextOfLatestToast()));
        // The server profile's cover file name must be non-empty, equal App.me.cover, and download
        // from the profiles file path as a decodable bitmap.
        JSONObject mine = me.get("/api/jy/native-me").getJSONObject("me");
        assertFalse(mine.getString("cover").isEmpty());
        assertEquals(mine.getString("cover"), App.me.cover);
        byte[] cover = fetch(System.getProperty("cc.server") + "/api/files/profiles/" + mine.getString("pid") + "/" + mine.getString("cover"));
        assertNotNull(android.graphics.BitmapFactory.decodeByteArray(cover, 0, cover.length));
    }

    /** Taps the camera button and types text into 发布动态. */
    private static void publish(Activity a, String text) {
        // Ui.texts may return views that only contain 动态 (such as a post's text), so the exact
        // title is filtered out; get() throws if there is none.
        View title = Ui.texts(a.getWindow().getDecorView(), "动态").stream()
                .filter(t -> t.getText().toString().equals("动态")).findFirst().get();
        ViewGroup bar = (ViewGroup) title.getParent();
        // The camera button is taken to be the title bar's last child.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        Ui.edit(d.getWindow().getDecorView(), "这一刻的想法").setText(text);
    }

    /** 加照片/视频 → 照片 (0) or 视频 (1), answered with bytes from the picker. */
    private static void attach(Activity a, int which, byte[] bytes) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling the main looper lets the chooser opened by the neutral button show before it is
        // read as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        Intent pick = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(content(bytes)));
    }

    /** Set when a picked file is opened on the main thread, where a large one would freeze the screen. */
    private static volatile boolean readOnMain;

    private static Uri content(byte[] bytes) {
        // System.nanoTime gives each call its own URI, so an earlier registration never answers a
        // later pick.
        Uri uri = Uri.parse("content://moments.test/" + System.nanoTime());
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> {
                    // The supplier runs when the stream is opened, so this records the reading
                    // thread, not the thread that registered it.
                    if (Looper.myLooper() == Looper.getMainLooper()) readOnMain = true;
                    return new ByteArrayInputStream(bytes);
                });
        return uri;
    }

    private static byte[] png(int color) {
        // One solid colour in a 64×48 bitmap, encoded as PNG, gives small but real image bytes
        // that BitmapFactory can decode.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
    }

    private static byte[] fetch(String url) throws Exception {
        // A new JDK HttpClient sends a bare GET with no auth headers; any status other than 200
        // fails the test.
        HttpResponse<byte[]> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, r.statusCode());
        return r.body();
    }

    /** The first moment image (the avatars are not ImageViews). */
    private static ImageView tappableImage(View v) {
        // Depth-first: the first ImageView with a click listener wins, and null means the subtree
        // has none.
        if (v instanceof ImageView && v.hasOnClickListeners()) return (ImageView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView f = tappableImage(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        return null;
    }

    private static <T extends View> T find(View v, Class<T> cls) {
        // The same depth-first walk, returning the first view of the given class, the root
        // included.
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), cls);
                if (f != null) return f;
            }
        return null;
    }
}
