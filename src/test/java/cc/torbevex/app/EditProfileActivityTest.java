/*
 * Tests the profile editor end to end against a live server. The avatar is picked through a faked
 * album result, and the test checks that the server stored a resized copy. It then edits the
 * nickname and bio and checks both the server's profile record and the in-app App.me copy. The
 * avatar upload and the reload that follows it must settle before the save, because the profile
 * record is read back after each step.
 */
package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** 编辑资料 (tap the header of 我的): a new avatar from the album, nickname and bio. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProfileActivityTest {

    @Test public void avatarNicknameAndBio() throws Exception {
        Device.allowPatch();
        Device me = Device.loginApp("me-edit@test.local", "mepass06");
        Activity a = Robolectric.buildActivity(EditProfileActivity.class, new Intent()).setup().get();
        View root = a.getWindow().getDecorView();

        Ui.tap(root, "＋");
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A solid 1200×900 image whose long side is the width. Shrinking it to a 400 px long side
        // should leave a width of 400, which is what the check on the stored file expects.
        Bitmap big = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.rgb(30, 120, 200));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        big.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://edit.test/avatar");
        // Robolectric's content resolver returns a fresh stream of the PNG bytes on each request,
        // so the activity reads the picked URI as if an album had supplied it.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        // Delivering the pick result starts the upload, and a non-empty App.me.avatar is the sign
        // that it finished.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Ui.waitFor("avatar uploaded", () -> !App.me.avatar.isEmpty());
        MeetingTest.answered();   // its reload of my card too, which would otherwise land after the save's
        JSONObject mine = me.get("/api/jy/native-me").getJSONObject("me");
        assertEquals(App.me.avatar, mine.getString("avatar"));
        // Fetches the stored file directly from the server named by the cc.server property, using
        // a path built from the profile id and the avatar file name.
        HttpResponse<byte[]> file = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                System.getProperty("cc.server") + "/api/files/profiles/" + mine.getString("pid") + "/" + mine.getString("avatar"))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, file.statusCode());
        Bitmap stored = android.graphics.BitmapFactory.decodeByteArray(file.body(), 0, file.body().length);
        assertEquals(400, stored.getWidth());   // shrunk to a 400 px long side

        // Each field is found by its hint text.
        Ui.edit(root, "起个名字").setText("新名字");
        Ui.edit(root, "介绍一下自己").setText("今天也很开心");
        Ui.tap(root, "保存");
        // The activity finishes once the save returns, so isFinishing marks the point where the
        // server record can be read.
        Ui.waitFor("saved", a::isFinishing);
        mine = me.get("/api/jy/native-me").getJSONObject("me");
        assertEquals("新名字", mine.getString("nickname"));
        assertEquals("今天也很开心", mine.getString("bio"));
        assertEquals("新名字", App.me.nickname);
    }
}
