package cc.torbevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** The other phone of a call: its own account and token against the stub server, and its own peer connection. */
final class Device {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    final String id, token;

    private Device(String id, String token) { this.id = id; this.token = token; }

    static Device login(String email, String password) throws Exception {
        String t = send("POST", "/api/jy/id-login", null, new JSONObject().put("id", email).put("password", password)).getString("token");
        return new Device(send("GET", "/api/jy/native-me", t, null).getJSONObject("me").getString("id"), t);
    }

    /** Logs the app itself in as this device's account (token and App.me), as LoginActivity leaves it. */
    static Device loginApp(String email, String password) throws Exception {
        Device d = login(email, password);
        Api.setToken(RuntimeEnvironment.getApplication(), d.token);
        App.me = Api.Person.from(send("GET", "/api/jy/native-me", d.token, null).getJSONObject("me"));
        return d;
    }

    JSONObject get(String path) throws Exception { return send("GET", path, token, null); }

    JSONObject post(String path, JSONObject body) throws Exception { return send("POST", path, token, body); }

    JSONObject patch(String path, JSONObject body) throws Exception { return send("PATCH", path, token, body); }

    /** Makes this account and other friends both ways: a friend request the other side accepts. */
    void befriend(Device other) throws Exception {
        String req = post("/api/jy/friend-request", new JSONObject().put("to", other.id)).getString("id");
        if (!"accepted".equals(get("/api/collections/friend_requests/records/" + req).optString("status")))
            other.patch("/api/collections/friend_requests/records/" + req, new JSONObject().put("status", "accepted"));
    }

    /** Sets one privacy pref of this account (as PrivacyActivity pushes them). */
    void pref(String key, Object value) throws Exception {
        post("/api/jy/prefs", new JSONObject().put("prefs", new JSONObject().put(key, value)));
    }

    /** A group this account owns with the others in it at once (their join pref set to auto first); its id. */
    String group(String title, Device... others) throws Exception {
        org.json.JSONArray m = new org.json.JSONArray();
        for (Device d : others) { d.pref("join_group", "auto"); m.put(d.id); }
        return post("/api/collections/conversations/records", new JSONObject().put("kind", "group").put("title", title)
                .put("members", m)).getString("id");
    }

    /** A direct conversation of this account and the other; its id. */
    String direct(Device other) throws Exception {
        return post("/api/collections/conversations/records", new JSONObject().put("kind", "direct")
                .put("members", new org.json.JSONArray().put(id).put(other.id))).getString("id");
    }

    /** Sends a text message into a conversation. */
    void say(String conv, String text) throws Exception {
        post("/api/collections/messages/records", new JSONObject().put("conversation", conv).put("kind", "text").put("text", text));
    }

    /** The newest call record ringing for this device, or null. */
    JSONObject ringing() throws Exception {
        return get("/api/collections/calls/records?perPage=3&sort=-created&filter="
                + Api.enc("(status='ringing'&&to_user='" + id + "')")).getJSONArray("items").optJSONObject(0);
    }

    JSONObject call(String recId) throws Exception { return get("/api/collections/calls/records/" + recId); }

    /** Makes this phone's offer (audio, and video when asked) as CallEngine does. */
    static String offer(boolean video) throws Exception {
        PeerConnection pc = peer(false);
        CountDownLatch set = new CountDownLatch(1);
        pc.createOffer(sdp(d -> pc.setLocalDescription(sdp(null, set::countDown), d), null), Rtc.constraints(video));
        if (!set.await(5, TimeUnit.SECONDS)) throw new AssertionError("no offer");
        return Rtc.pack(pc.getLocalDescription());
    }

    /** Answers an offer with a microphone track, and a camera track when camera is set. */
    static String answer(String offerPack, boolean camera) throws Exception {
        PeerConnection pc = peer(camera);
        CountDownLatch set = new CountDownLatch(1);
        pc.setRemoteDescription(sdp(null, () -> pc.createAnswer(sdp(d -> pc.setLocalDescription(sdp(null, set::countDown), d), null),
                Rtc.constraints(camera))), Rtc.unpack(offerPack));
        if (!set.await(5, TimeUnit.SECONDS)) throw new AssertionError("no answer");
        return Rtc.pack(pc.getLocalDescription());
    }

    private static PeerConnection peer(boolean camera) {
        PeerConnection pc = Rtc.newPeer((PeerConnection.Observer) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[]{PeerConnection.Observer.class}, (p, m, a) -> null));
        pc.addTrack(Rtc.newAudioTrack(), Collections.singletonList("d-audio"));
        if (camera) pc.addTrack(Rtc.newVideoTrack(RuntimeEnvironment.getApplication(), Rtc.newTextureHelper()), Collections.singletonList("d-video"));
        return pc;
    }

    private static SdpObserver sdp(java.util.function.Consumer<SessionDescription> created, Runnable set) {
        return new SdpObserver() {
            public void onCreateSuccess(SessionDescription d) { created.accept(d); }
            public void onSetSuccess() { if (set != null) set.run(); }
            public void onCreateFailure(String e) { throw new AssertionError(e); }
            public void onSetFailure(String e) { throw new AssertionError(e); }
        };
    }

    /** Runs the main looper, with its clock moving (the engines poll on timers), until cond holds; 20 s at most. */
    static void until(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    interface Check { boolean test() throws Exception; }

    static BooleanSupplier quietly(Check c) {
        return () -> { try { return c.test(); } catch (Exception e) { return false; } };
    }

    /**
     * Android's HttpURLConnection sends PATCH (Api uses it for records); the JDK's, which serves the app under
     * Robolectric, refuses the method name. This lets it through (in place of TRACE, which the app never sends).
     */
    static void allowPatch() throws Exception {
        Field f = java.net.HttpURLConnection.class.getDeclaredField("methods");
        f.setAccessible(true);
        String[] m = (String[]) f.get(null);
        if (!Arrays.asList(m).contains("PATCH")) m[Arrays.asList(m).indexOf("TRACE")] = "PATCH";
    }

    private static JSONObject send(String method, String path, String token, JSONObject body) throws Exception {
        HttpResponse<String> r = request(method, path, token, body);
        if (r.statusCode() >= 300) throw new AssertionError(method + " " + path + ": " + r.statusCode() + " " + r.body());
        return new JSONObject(r.body());
    }

    private static HttpResponse<String> request(String method, String path, String token, JSONObject body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(System.getProperty("cc.server") + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()))
                .header("Content-Type", "application/json");
        if (token != null) b.header("Authorization", token);
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }
}
