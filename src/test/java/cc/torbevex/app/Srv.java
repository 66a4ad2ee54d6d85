package cc.torbevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;

/** Test helpers for the accounts jobs: other users' requests to the stub server, mailed codes, typing into fields. */
final class Srv {
    private Srv() {}

    /** A request as another signed-in user (token may be null); the answer's JSON with its status as "_status". */
    static JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("cc.server") + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) { if (in != null) in.transferTo(out); }
        String txt = out.toString(StandardCharsets.UTF_8);
        return (txt.isEmpty() ? new JSONObject() : new JSONObject(txt)).put("_status", code);
    }

    /** A session token of an account (id-login). */
    static String login(String id, String password) throws Exception {
        return call("POST", "/api/jy/id-login", null, new JSONObject().put("id", id).put("password", password)).getString("token");
    }

    /** The user id behind a token. */
    static String uid(String token) throws Exception {
        return call("GET", "/api/jy/native-me", token, null).getJSONObject("me").getString("id");
    }

    /** The newest code the server mailed to an address (the stub server's outbox, path given as cc.outbox). */
    static String mailCode(String email) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("cc.outbox")), StandardCharsets.UTF_8);
        for (int i = lines.size() - 1; i >= 0; i--)
            if (lines.get(i).startsWith(email + " ")) return lines.get(i).substring(email.length() + 1).trim();
        throw new AssertionError("no mail to " + email);
    }

    /** Types text into the field whose hint contains part. */
    static void type(View root, String hint, String text) {
        EditText e = Ui.edit(root, hint);
        if (e == null) throw new AssertionError("no field " + hint);
        e.setText(text);
    }

    /** The next started activity of the given class (others started before it are skipped), or null. */
    static Intent started(Class<?> cls) {
        Intent it;
        while ((it = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (it.getComponent() != null && cls.getName().equals(it.getComponent().getClassName())) return it;
        return null;
    }

    /** Like Ui.waitFor, but lets the app's clock run on (step by step) for its timers and polls. */
    static void waitTicking(String what, Duration step, BooleanSupplier cond) {
        Ui.waitFor(what, () -> {
            if (cond.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(step);
            return cond.getAsBoolean();
        });
    }
}
