/*
 * Wraps the app's server calls: JSON requests, multipart uploads and a login, each doing its HTTP
 * work off the main thread and posting its callback to the main thread through MAIN. Requests
 * target BASE plus a path. When a request fails, rotateHost walks ALL in order and persists the
 * new choice. A GET with no response, and every login, instead fan out to all ALL entries at once,
 * and the first usable answer sets BASE. The token and the chosen host are shared static state,
 * restored by init from preferences and sent as Authorization on most requests. Person, Convo and
 * Msg, filled through the lenient readers str, bool and num, turn responses into fields holding
 * empty defaults rather than null.
 */
package cc.torbevex.app;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * 服务端接口层：统一走 /api/jy/*，登录后请求带 token（Authorization）。
 *
 * 多源切换：
 *  - 主域不可达时按 ALL 顺序换到下一个源，直连 IP 作最后兜底
 *  - 请求失败按状态码决定是否换源重试
 */
public class Api {
    /** 直连 IP 兜底（证书与 IP 不符，openConn 对它改按 HOSTS 的域名校验证书） */
    public static final String DIRECT = at("https://203.0.113.10/appapi");
    /** 多源 baseURL（按优先级排） */
    public static final String[] HOSTS = {
        at("https://primary.example/appapi"),
        at("https://backup.example/appapi"),
        at("https://third.example/appapi"),
        at("https://www.backup.example/appapi")
    };
    /**
     * Rotation and races use this order: the four HOSTS entries, then DIRECT. rotateHost therefore
     * reaches the direct address last and then wraps back to the first host. init restores a saved
     * host only if it equals one of these entries.
     */
    private static final String[] ALL = {
        at("https://primary.example/appapi"),
        at("https://backup.example/appapi"),
        at("https://third.example/appapi"),
        at("https://www.backup.example/appapi"),
        DIRECT
    };
    /** 设置：系统属性 cc.server（如 http://127.0.0.1:8090）给出时，代码写死的每个服务地址都换到它，路径不变 */
    static String at(String url) {
        // Read on each call, so only URLs built after the property is set pick it up. The static
        // constants are built once when the class initialises. An empty value keeps the built-in
        // URL.
        String b = System.getProperty("cc.server", "");
        // The regex strips the scheme and authority and keeps the path, so each built-in URL
        // becomes the override followed by its path. With the shown URLs, all HOSTS and ALL
        // entries then become identical.
        return b.isEmpty() ? url : b + url.replaceFirst("^https?://[^/]+", "");
    }
    /**
     * Shared and mutable, and read at the moment each request builds its URL. init, rotateHost and
     * the winners of loginRace and raceGet change it, and later URLs built from it, such as avatar
     * and file URLs, follow the change.
     */
    public static String BASE = HOSTS[0];              // 当前选择的源，rotateHost 时切
    /**
     * Results are posted here, so Cb and Runnable handlers run on the main thread even though the
     * HTTP work runs on POOL or on dedicated threads.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** 后台请求线程池 */
    private static final java.util.concurrent.ExecutorService POOL = java.util.concurrent.Executors.newFixedThreadPool(8);
    /**
     * Empty means logged out. Request code adds the Authorization header only when this is
     * non-empty, and sends the raw token with no scheme prefix.
     */
    private static String token = "";
    /**
     * Application context kept by init for preference writes from background threads. While it is
     * null, host choices are not persisted.
     */
    private static android.content.Context APP = null;

    /** 拿官方客服会话。非 200 时 conv 为空；标题缺省为"官方客服"。 */
    public static void kefu(ConvCb cb) {
        // Goes through call, so an empty JSON object is posted with the usual retry and host
        // rotation. d is null whenever the body was missing or not JSON.
        call("POST", "/api/jy/official", new org.json.JSONObject(), new Cb() {
            @Override public void done(int code, org.json.JSONObject d, String err) {
                String conv = d == null ? "" : str(d, "conv");
                String title = d == null ? "" : str(d, "title");
                // Covers both a missing field and a failed request, so the callback always gets a
                // non-empty title.
                if (title == null || title.isEmpty()) title = "官方客服";
                // The conversation id is passed only on 200. Any other code, including 0 for no
                // response, yields an empty conv, so callers test for emptiness.
                cb.done(code == 200 ? conv : "", title);
            }
        });
    }
    /** 客服会话回调。 */
    public interface ConvCb { void done(String conv, String title); }

    /** 启动时读回 token 与上次使用的 host */
    public static void init(android.content.Context ctx) {
        // A null ctx keeps any context stored earlier, so a later call without a context does not
        // lose it.
        if (ctx != null) APP = ctx.getApplicationContext();
        if (APP == null) return;
        android.content.SharedPreferences sp = APP.getSharedPreferences("cc", android.content.Context.MODE_PRIVATE);
        String savedHost = sp.getString("host", "");
        // Only a saved value equal to an ALL entry is accepted; an unknown host leaves BASE as it
        // is. The direct address also counts, because rotateHost can save it.
        for (String h : ALL) if (h.equals(savedHost)) BASE = h;   // 上次使用的优先
        // A token already set in memory before init wins over the stored one.
        if (token.isEmpty()) token = sp.getString("token", "");   // 读回落库 token
    }
    public static String token() { return token; }
    public static void setToken(android.content.Context ctx, String t) {
        // null is stored as empty, meaning logged out. ctx must be non-null, because the
        // preference write dereferences it.
        token = (t == null) ? "" : t;
        // 落库，杀应用后仍保持登录
        ctx.getApplicationContext().getSharedPreferences("cc", android.content.Context.MODE_PRIVATE).edit().putString("token", token).apply();
    }
    public static void clearToken(android.content.Context ctx) {
        // Memory is cleared first, so requests started after this call go out without
        // Authorization. The stored copy is then removed asynchronously through apply.
        token = "";
        ctx.getApplicationContext().getSharedPreferences("cc", android.content.Context.MODE_PRIVATE).edit().remove("token").apply();
    }
    /** 登录竞速：先打当前 host，500ms 后其余 host 并发补打，首个回 token 的赢。
     *  12s 内无结果或所有路都失败时回调错误。 */
    public static void loginRace(org.json.JSONObject body, final Cb cb) {
        // done flips exactly once for the whole race. Whichever of a success, a definite error
        // message, all routes failing or the 12 second timer sets it first delivers the only
        // callback. Later finishers see it set and stay silent.
        final java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean(false);
        final java.util.concurrent.atomic.AtomicInteger failed = new java.util.concurrent.atomic.AtomicInteger(0);
        // Holds the first server message from other 4xx replies. It becomes the error text if
        // every route fails or the timer expires; otherwise a generic network message is used.
        final String[] bestMsg = new String[]{ null };
        final int total = ALL.length;
        // One flag per ALL entry, so each host is tried at most once. The starting host is fired
        // immediately and again by the 500 ms sweep.
        final java.util.concurrent.atomic.AtomicBoolean[] fired =
                new java.util.concurrent.atomic.AtomicBoolean[ALL.length];
        for (int i = 0; i < fired.length; i++) fired[i] = new java.util.concurrent.atomic.AtomicBoolean(false);
        final Runnable[] fire = new Runnable[total];
        Runnable allFail = new Runnable() { @Override public void run() {
            if (!done.compareAndSet(false, true)) return;
            final String fm = bestMsg[0] == null ? "连不上服务器，换个网络（Wi-Fi 和数据流量互换）再点登录" : bestMsg[0];
            MAIN.post(new Runnable() { @Override public void run() { if (cb != null) cb.done(0, null, fm); } });
        } };
        // Overall deadline. It is never cancelled, but after a result it finds done already set
        // and returns without a callback.
        MAIN.postDelayed(allFail, 12000);
        for (int i = 0; i < total; i++) {
            final int idx = i;
            fire[i] = new Runnable() { @Override public void run() {
                // compareAndSet makes firing idempotent: the 500 ms sweep reruns every entry, and
                // only those not yet started go out.
                if (!fired[idx].compareAndSet(false, true)) return;
                if (done.get()) return;                      // 已有结果，不再发起
                final String host = ALL[idx];
                final boolean direct = host.equals(DIRECT);
                loginFireOne(host, direct, body, cb, done, failed, bestMsg, total);
            } };
        }
        int start = 0;
        // Index of the current BASE in ALL. If BASE is not found, start stays 0 and the first host
        // goes first.
        for (int i = 0; i < total; i++) if (ALL[i].equals(BASE)) start = i;
        // The current host is tried at once, so on a healthy network the login usually finishes
        // before the others are contacted.
        fire[start].run();
        // After 500 ms without a result, every remaining host fires in parallel. With five ALL
        // entries that is four more threads, each with its own 9 second timeouts.
        MAIN.postDelayed(new Runnable() { @Override public void run() {
            if (done.get()) return;
            for (int i = 0; i < fire.length; i++) if (fire[i] != null) fire[i].run();
        } }, 500);
    }
    /** 向一个 host 发 id-login（direct 表示直连 IP，赢了也不记为 BASE） */
    private static void loginFireOne(final String host, final boolean direct, final org.json.JSONObject body, final Cb cb,
                                     final java.util.concurrent.atomic.AtomicBoolean done, final java.util.concurrent.atomic.AtomicInteger failed,
                                     final String[] bestMsg, final int total) {
        // A fresh thread per host rather than POOL, so a login never waits behind queued requests.
        // No Authorization header is sent here.
        new Thread(new Runnable() { @Override public void run() {
            HttpURLConnection c = null;
            try {
                // openConn applies the domain-based certificate check when host is the direct
                // address.
                c = openConn(host + "/api/jy/id-login");
                c.setRequestMethod("POST");
                c.setConnectTimeout(9000); c.setReadTimeout(9000);
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty("User-Agent", "CCTorbevex-Android/1.0");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] b = body.toString().getBytes("UTF-8");
                c.setFixedLengthStreamingMode(b.length);
                OutputStream os = c.getOutputStream(); os.write(b); os.flush(); os.close();
                int code = c.getResponseCode();
                // Bodies of codes 400 and above come from getErrorStream, and readAll turns a null
                // stream into an empty string. A body that is not JSON leaves data null.
                String txt = readAll(code >= 400 ? c.getErrorStream() : c.getInputStream());
                org.json.JSONObject data = null;
                if (txt != null && txt.length() > 0) { try { data = new org.json.JSONObject(txt); } catch (Exception ignore) {} }
                // Success needs status 200, a JSON body and a non-empty token field. A 200 without
                // a token falls through and counts as a failed route.
                if (code == 200 && data != null && str(data, "token").length() > 0) {
                    // 第一个回 token 的赢家；非直连时记住该 host，其他线程静默退出
                    if (!done.compareAndSet(false, true)) return;
                    // The direct address is never stored as BASE here, so later requests keep
                    // using a named host even though this login succeeds.
                    if (!direct) {
                        BASE = host;
                        try { if (APP != null) APP.getSharedPreferences("cc", android.content.Context.MODE_PRIVATE).edit().putString("host", host).apply(); } catch (Throwable ign) {}
                    }
                    final org.json.JSONObject fd = data;
                    MAIN.post(new Runnable() { @Override public void run() { if (cb != null) cb.done(200, fd, null); } });
                    return;
                }
                // 400/401/404 带消息（账号或密码错等）——直接结束竞速并回调该消息
                if ((code == 400 || code == 401 || code == 404) && data != null) {
                    // These codes end the race only when the body carries a non-empty message, and
                    // that message is passed through as is, not through human. If another route
                    // already finished, this thread falls through and is counted as a failure.
                    String m = data.optString("message");
                    if (m != null && m.length() > 0) {
                        if (done.compareAndSet(false, true)) {
                            MAIN.post(new Runnable() { @Override public void run() { if (cb != null) cb.done(0, null, m); } });
                            return;
                        }
                    }
                }
                // 其余 4xx 记下第一条消息，等所有路败完才统一回调
                if (code >= 400 && code < 500 && data != null) {
                    // Only the first such message is kept, and it is shown only if no route
                    // succeeds.
                    String m = data.optString("message");
                    if (m.length() > 0 && bestMsg[0] == null) bestMsg[0] = m;
                }
            } catch (Exception ignore) {
            } finally {
                try { if (c != null) c.disconnect(); } catch (Throwable ign) {}
            }
            // 这路败了。所有路都败完（failed 满）才统一回调
            if (failed.incrementAndGet() >= total) {
                // Each route that ends without a result increments failed once. With five hosts,
                // the fifth failure reports the error, unless the timer or another branch already
                // set done.
                if (done.compareAndSet(false, true)) {
                    final String fm = bestMsg[0] == null ? "连不上服务器，换个网络（Wi-Fi 和数据流量互换）再点登录" : bestMsg[0];
                    MAIN.post(new Runnable() { @Override public void run() { if (cb != null) cb.done(0, null, fm); } });
                }
            }
        } }).start();
    }

    /** 切到下一个 host。请求失败需换源时调 */
    public static void rotateHost() {
        int idx = -1;
        // Finds the current BASE in ALL. If it is absent, idx stays -1 and the next host is
        // ALL[0].
        for (int i = 0; i < ALL.length; i++) if (ALL[i].equals(BASE)) idx = i;
        // Wraps around, so the direct address is followed by the first host again. Example: with
        // five entries and BASE at index 3 the next is 4, and from 4 it is (4+1)%5 = 0.
        BASE = ALL[(idx + 1) % ALL.length];
        // 持久记住当前 host，下次冷启动直接用
        try { if (APP != null) APP.getSharedPreferences("cc", android.content.Context.MODE_PRIVATE).edit().putString("host", BASE).apply(); } catch (Throwable ignore) {}
    }
    /** 打开连接 —— 直连 IP 的证书与 IP 不符，对它改按 HOSTS 的域名校验证书 */
    static java.net.HttpURLConnection openConn(String url) throws Exception {
        java.net.URL u = new java.net.URL(url);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) u.openConnection();
        // Only URLs with the literal direct prefix get the custom verifier. Every other URL keeps
        // the platform's default check.
        if (url.startsWith("https://203.0.113.10")) {
            if (c instanceof javax.net.ssl.HttpsURLConnection) {
                ((javax.net.ssl.HttpsURLConnection) c).setHostnameVerifier(new javax.net.ssl.HostnameVerifier() {
                    @Override public boolean verify(String host, javax.net.ssl.SSLSession session) {
                        // Delegates to the platform's default verifier and only changes the name
                        // being checked, so the usual certificate matching rules apply to each
                        // candidate.
                        javax.net.ssl.HostnameVerifier def = javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier();
                        // The certificate is accepted if it matches the host name of any HOSTS
                        // entry, tried in order. The host argument itself is not used, and an
                        // entry that fails to parse is skipped through the caught exception.
                        for (String h : HOSTS) {
                            try {
                                String name = java.net.URI.create(h).getHost();
                                if (name != null && def.verify(name, session)) return true;
                            } catch (Exception ignore) {}
                        }
                        return false;
                    }
                });
            }
        }
        return c;
    }

    /** GET（带 token；失败换源重试，连不上时改走竞速，见 callRetry） */
    public static void get(String path, Cb cb) { call("GET", path, null, cb); }
    /** POST JSON（带 token；失败换源重试，见 callRetry） */
    public static void post(String path, org.json.JSONObject body, Cb cb) { call("POST", path, body, cb); }

    /**
     * code is the HTTP status, or 0 when no response arrived. data is the parsed JSON body or
     * null. err is a user-facing message when the status is 400 or more or the request failed, and
     * null otherwise.
     */
    public interface Cb { void done(int code, org.json.JSONObject data, String err); }

    /** 用户信息 */
    public static class Person {
        /**
         * Every field defaults to an empty string, false or 0, and from fills them through str,
         * bool and num, so none is null after parsing.
         */
        public String id = ""; public String pid = ""; public String nickname = "";
        public String showId = ""; public String avatar = ""; public String cover = "";
        public String vipLevel = ""; public String vipExpire = "";
        public boolean vip = false; public boolean redName = false;
        public boolean banned = false; public boolean canceled = false; public boolean real = false;
        public String bio = "";
        public double coins = 0;
        /** 展示名：昵称优先，空就回退到 CCID，再空为"用户" */
        public String nameOr() {
            // A nickname of only whitespace counts as missing. Example: a blank nickname and a
            // non-empty showId give the trimmed showId; both blank give the fixed fallback label,
            // which convoTitle compares against.
            if (nickname != null && nickname.trim().length() > 0) return nickname.trim();
            String c = ccid();
            return c.length() > 0 ? c : "用户";
        }
        /**
         * A show id equal to the literal text null is treated as missing, the same as blank.
         */
        public String ccid() { return showId != null && showId.trim().length() > 0 && !showId.equals("null") ? showId.trim() : ""; }
        /** VIP 标记 + 未过期（到期信息缺失或无法解析时按有 VIP 算） */
        public boolean vipAlive() {
            // The vip flag must be set first. Expiry can only switch an active flag off.
            if (!vip) return false;
            // Fewer than 10 characters means there is no usable year-month-day prefix, so VIP
            // counts as active.
            if (vipExpire == null || vipExpire.length() < 10) return true;
            try {
                // Replacing T makes both ISO-style and space-separated timestamps yield the day in
                // their first 10 characters. The time part is dropped.
                String day = vipExpire.replace("T", " ").substring(0, 10);
                java.util.Date d = new java.text.SimpleDateFormat("yyyy-MM-dd").parse(day);
                // The parsed day is midnight in the device's default time zone. Adding one day in
                // milliseconds keeps VIP active through the whole expiry day, ending at the next
                // midnight.
                return d != null && d.getTime() + 86400000L > System.currentTimeMillis();
            } catch (Exception e) { return true; }
        }
        public static Person from(org.json.JSONObject o) {
            // A null object yields an empty Person instead of failing; peopleBulk then skips it
            // because its id is empty.
            Person p = new Person(); if (o == null) return p;
            p.id = str(o,"id"); p.pid = str(o,"pid"); p.nickname = str(o,"nickname");
            p.showId = str(o,"show_id"); p.avatar = str(o,"avatar"); p.vipLevel = str(o,"vip_level");
            p.vipExpire = str(o,"vip_expire"); p.cover = str(o,"cover"); p.bio = str(o,"bio");
            p.vip = bool(o,"vip"); p.redName = bool(o,"red_name"); p.banned = bool(o,"banned");
            p.canceled = bool(o,"canceled"); p.real = bool(o,"real"); p.coins = num(o,"coins");
            return p;
        }
    }
    /** 用户头像 URL：pid + 头像文件名 → 文件 URL；没有头像返回 "" */
    public static String avatarUrl(Person p) {
        // An empty string is returned whenever no URL can be built, so callers only check for
        // emptiness.
        if (p == null) return "";
        String a = p.avatar == null ? "" : p.avatar;
        if (a.isEmpty()) return "";
        // Values that are already absolute http(s) or data URLs, such as those from dataURL, are
        // returned unchanged.
        if (a.startsWith("http") || a.startsWith("data:")) return a;
        if (p.pid == null || p.pid.isEmpty()) return "";
        // Built from BASE at call time, so it points at whichever host is current. Profile files
        // are keyed by pid, not by the user id.
        return BASE + "/api/files/profiles/" + p.pid + "/" + a;
    }
    /** 会话头像 URL */
    public static String convoAvatarUrl(Convo c) {
        if (c == null) return "";
        String a = c.avatar == null ? "" : c.avatar;
        if (a.isEmpty()) return "";
        if (a.startsWith("http") || a.startsWith("data:")) return a;
        // Conversation files are keyed by the conversation id instead of a profile pid.
        return BASE + "/api/files/conversations/" + c.id + "/" + a;
    }
    /** 会话展示名：单聊 → 对方昵称；群聊 → 群名 */
    public static String convoTitle(Convo c) {
        if (c == null) return "聊天";
        // Groups use their own title and never consult App.person.
        if (c.isGroup()) return (c.title != null && !c.title.isEmpty()) ? c.title : "群聊";
        Person p = App.person(c.peerId(App.myID()));
        // If App.person gives no person, or only the fixed fallback label from nameOr, the
        // conversation's own title is used, then a generic label.
        if (p != null) { String n = p.nameOr(); if (n != null && !n.isEmpty() && !"用户".equals(n)) return n; }
        return (c.title != null && !c.title.isEmpty()) ? c.title : "聊天";
    }
    /** 单聊对方 Person（展示用） */
    public static Person convoPerson(Convo c) {
        return (c == null || c.isGroup()) ? null : App.person(c.peerId(App.myID()));
    }
    /** 会话列表头像 URL：单聊优先对方头像，没有再用会话头像 */
    public static String convoAvatar(Convo c) {
        if (c == null) return "";
        // Direct chats prefer the peer's profile picture. With no person or no avatar, they fall
        // back to the conversation avatar as groups do.
        if (!c.isGroup()) {
            Person p = App.person(c.peerId(App.myID()));
            if (p != null) { String a = avatarUrl(p); if (!a.isEmpty()) return a; }
        }
        return convoAvatarUrl(c);
    }
    /**
     * 批量拉取资料：把列表中所有未缓存的用户一次性拉回（/native-people）放入 App.people，
     * 完成后调 done。
     */
    public static void peopleBulk(java.util.Collection<String> ids, final Runnable done) {
        // need collects the ids to fetch: non-empty, not returned by App.person, and free of
        // duplicates, in first-seen order.
        final java.util.List<String> need = new java.util.ArrayList<String>();
        if (ids != null) for (String id : ids) {
            if (id == null || id.isEmpty()) continue;
            if (App.person(id) != null) continue; // 已缓存
            if (!need.contains(id)) need.add(id);
        }
        // With nothing to fetch, done runs synchronously on the calling thread. Otherwise it runs
        // later on the main thread from the request callback.
        if (need.isEmpty()) { if (done != null) done.run(); return; }
        try {
            org.json.JSONArray a = new org.json.JSONArray();
            for (String id : need) a.put(id);
            org.json.JSONObject b = new org.json.JSONObject();
            b.put("ids", a);
            // post applies call's retries, and done still runs once the request finally fails. Ids
            // the server does not return stay unfetched.
            post("/api/jy/native-people", b, new Cb() { @Override public void done(int code, org.json.JSONObject data, String err) {
                if (code == 200 && data != null) {
                    org.json.JSONArray items = data.optJSONArray("items");
                    if (items != null) for (int i = 0; i < items.length(); i++) {
                        Person p = Person.from(items.optJSONObject(i));
                        // Entries without an id are skipped, which also drops null items parsed by
                        // Person.from.
                        if (!p.id.isEmpty()) App.people.put(p.id, p);
                    }
                }
                // done runs whatever the outcome, so callers can refresh after both success and
                // failure.
                if (done != null) done.run();
            } });
        } catch (Exception e) { if (done != null) done.run(); }
    }
    /** 会话摘要 */
    public static class Convo {
        /**
         * Defaults make a missing kind a direct chat and leave the lists empty rather than null.
         */
        public String id = ""; public String kind = "direct"; public String title = "";
        public String lastText = ""; public String lastTime = ""; public String avatar = "";
        public String groupNo = ""; public String owner = ""; public String groupType = "";
        public java.util.List<String> admins = new java.util.ArrayList<String>();
        public int memberCount = 0; public int unread = 0;
        public java.util.List<String> members = new java.util.ArrayList<String>();
        /**
         * Any kind other than the exact text group, including the default, counts as a direct
         * chat.
         */
        public boolean isGroup() { return "group".equals(kind); }
        public boolean lucky() { return U.isLuckyNumber(groupNo); }
        public String peerId(String myId) {   // 单聊：对方 id
            // Groups, and conversations without members, have no peer.
            if (isGroup() || members == null || members.isEmpty()) return "";
            // The peer is the first member that differs from myId. Example: members [me, other]
            // with myId me give other. An empty myId returns the first non-empty member.
            for (String m : members) if (m != null && !m.isEmpty() && !m.equals(myId)) return m;
            return "";
        }
        public static Convo from(org.json.JSONObject o) {
            Convo c = new Convo();
            // An empty or missing kind falls back to direct, keeping isGroup false.
            c.id = str(o,"id"); c.kind = str(o,"kind"); if (c.kind.isEmpty()) c.kind = "direct";
            c.title = str(o,"title"); c.lastText = str(o,"last_text"); c.lastTime = str(o,"last_time");
            c.avatar = str(o,"avatar"); c.groupNo = str(o,"group_no");
            c.owner = str(o,"owner"); c.groupType = str(o,"group_type");
            // admins 是 JSON 数组字符串，解出来
            String adminsRaw = o.optString("admins", "");
            // admins arrives as a string holding a JSON array. A value not starting with a bracket
            // is ignored, and a parse error leaves the list empty instead of failing the whole
            // conversation.
            if (adminsRaw != null && adminsRaw.startsWith("[")) {
                try {
                    org.json.JSONArray aa = new org.json.JSONArray(adminsRaw);
                    for (int i = 0; i < aa.length(); i++) { String s = aa.optString(i); if (s != null && !s.isEmpty()) c.admins.add(s); }
                } catch (Exception ignore) {}
            }
            // member_count is taken only when it is a JSON number; a numeric string leaves the
            // count at 0.
            Object mc = o.opt("member_count"); if (mc instanceof Number) c.memberCount = ((Number)mc).intValue();
            org.json.JSONArray m = o.optJSONArray("members");
            // Blank entries are skipped, so peerId never sees them.
            if (m != null) for (int i = 0; i < m.length(); i++) { String s = m.optString(i); if (s!=null&&!s.isEmpty()) c.members.add(s); }
            return c;
        }
    }
    /** 消息摘要 */
    public static class Msg {
        /**
         * from never sets mine, name or avatar; they keep their defaults until callers fill them.
         */
        public String id = ""; public String sender = ""; public String kind = "text";
        public String text = ""; public String image = ""; public String audio = ""; public String file = ""; public String meta = "";
        public String quote = "";
        public String created = ""; public String conversation = ""; public boolean read = false;
        public boolean mine = false; public String name = ""; public String avatar = "";
        public boolean isText() { return "text".equals(kind); }
        public boolean isImage() { return "image".equals(kind); }
        public boolean isAudio() { return "audio".equals(kind); }
        public boolean isSys() { return "sys".equals(kind); }
        public boolean isCard() { return "card".equals(kind); }
        public boolean isPacket() { return "packet".equals(kind); }
        public boolean isGpacket() { return "gpacket".equals(kind); }   // 群红包
        public boolean isTransfer() { return "transfer".equals(kind); }
        public boolean isGift() { return "gift".equals(kind); }
        public boolean isFile() { return "file".equals(kind); }
        public boolean isVideo() { return "video".equals(kind); }
        /** 充值回执 */
        public boolean isTopup() { return "topup".equals(kind); }
        /** 是否已过期：meta 标记 expired，或缺少对应的文件 */
        public boolean isExpired() {
            // A plain text match on meta. expired must appear as 1 or as the string 1, with no
            // space after the colon.
            if (meta != null && (meta.contains("\"expired\":1") || meta.contains("\"expired\":\"1\""))) return true;
            // Media messages also count as expired when the field holding their file name is
            // empty. Audio may keep its name in audio or in file, matching audioURL.
            if (isImage()) return (image == null || image.isEmpty());
            if (isAudio()) return (audio == null || audio.isEmpty()) && (file == null || file.isEmpty());
            // Files and videos need both a file name and a message id to count as present.
            if (isFile() || isVideo()) return (file == null || file.isEmpty()) || id.isEmpty();
            return false;
        }
        public String imageURL() {
            // Both the file name and the message id are needed. Otherwise an empty string tells
            // the caller there is nothing to load.
            if (image == null || image.isEmpty() || id.isEmpty()) return "";
            // The name is URL-encoded through enc, which turns spaces into plus signs, and the
            // host is the current BASE.
            return BASE + "/api/files/messages/" + id + "/" + enc(image);
        }
        /** 语音文件 URL（audio 为空时用 file） */
        public String audioURL() {
            // Example: an empty audio and a file set to a name use that name; both empty give an
            // empty string.
            String f = audio != null && !audio.isEmpty() ? audio : (file != null ? file : "");
            if (f.isEmpty() || id.isEmpty()) return "";
            return BASE + "/api/files/messages/" + id + "/" + enc(f);
        }
        /** 语音秒数（meta.secs，至少 1） */
        public int secs() { if (meta==null||meta.isEmpty()) return 1; try { return Math.max(1, new org.json.JSONObject(meta).optInt("secs",0)); } catch (Exception e){ return 1; } }
        /**
         * A null o yields an empty text message, because str and bool return defaults for a null
         * object.
         */
        public static Msg from(org.json.JSONObject o) {
            Msg m = new Msg(); m.id = str(o,"id"); m.sender = str(o,"sender"); m.conversation = str(o,"conversation");
            // A missing or empty kind is treated as text.
            m.kind = str(o,"kind"); if (m.kind.isEmpty()) m.kind = "text";
            m.text = str(o,"text"); m.image = str(o,"image"); m.audio = str(o,"audio"); m.file = str(o,"file");
            m.meta = str(o,"meta"); m.quote = str(o,"quote"); m.created = str(o,"created");
            m.read = bool(o,"read"); return m;
        }
    }
    /** 会话列表：items → Convo，跳过无 id 的 */
    public static java.util.List<Convo> convos(org.json.JSONObject d) {
        // Never returns null: a missing body or items array gives an empty list.
        java.util.List<Convo> out = new java.util.ArrayList<Convo>();
        org.json.JSONArray items = d == null ? null : d.optJSONArray("items");
        if (items == null) return out;
        for (int i = 0; i < items.length(); i++) {
            org.json.JSONObject o = items.optJSONObject(i); if (o == null) continue;
            // Non-object entries and conversations without an id are dropped.
            Convo c = Convo.from(o); if (!c.id.isEmpty()) out.add(c);
        }
        return out;
    }
    /** 消息列表：items → Msg，跳过无 id 的，并翻转顺序 */
    public static java.util.List<Msg> msgs(org.json.JSONObject d) {
        // Filters as convos does: missing items give an empty list, and non-object or id-less
        // entries are skipped.
        java.util.List<Msg> out = new java.util.ArrayList<Msg>();
        org.json.JSONArray items = d == null ? null : d.optJSONArray("items");
        if (items == null) return out;
        for (int i = 0; i < items.length(); i++) {
            org.json.JSONObject o = items.optJSONObject(i); if (o == null) continue;
            Msg m = Msg.from(o); if (!m.id.isEmpty()) out.add(m);
        }
        // Kept messages are returned in reverse of the server's array order. Example: items a, b,
        // c come back as c, b, a.
        java.util.Collections.reverse(out);
        return out;
    }
    /** 拿未读数（POST /jy/unread），只保留大于 0 的 */
    public static void unread(android.content.Context ctx, final java.util.Map<String,Integer> out, final Runnable done) {
        // Runs through post, so the callback, the changes to out and done all run on the main
        // thread.
        post("/api/jy/unread", new org.json.JSONObject(), new Cb() { public void done(int code, org.json.JSONObject d, String err) {
            // out is emptied before the result is checked, so a failed request leaves an empty map
            // rather than old counts.
            out.clear();
            if (code == 200 && d != null) {
                org.json.JSONObject c = d.optJSONObject("counts");
                if (c != null) {
                    // Counts may be JSON numbers or numeric strings; anything unparsable counts as
                    // 0. Only positive counts are kept, so a key absent from out means nothing
                    // unread. Example: {a: 3, b: "2", c: 0} gives a=3 and b=2.
                    for (Iterator<String> it = c.keys(); it.hasNext();){ String k=it.next(); Object v=c.opt(k); int n = 0; if (v instanceof Number) n = ((Number)v).intValue(); else { try{ n = Integer.parseInt(String.valueOf(v)); }catch(Exception e){} }
                        if (n>0) out.put(k,n); }
                }
            }
            if (done != null) done.run();
        } });
    }

    /** 标记已读（POST /jy/read 与 /jy/read-mark） */
    public static void markRead(String conv) {
        try {
            // Blank ids return before any request is built.
            if (conv == null || conv.trim().isEmpty()) return;
            org.json.JSONObject b = new org.json.JSONObject();
            b.put("conv", conv);
            // Both endpoints get the same body and are sent independently with no callback.
            // Neither waits for the other, and failures are not reported.
            post("/api/jy/read", b, null);
            post("/api/jy/read-mark", b, null);
        } catch (Exception ignore) {}
    }

    /**
     * 记住登录过的账号，供一键切换。
     * 存 token+昵称+CCID（有当前用户时连带头像/pid/uid）；同 token 的旧记录去掉，新的置顶。
     */
    public static void rememberAccount(android.content.Context ctx, String id, String nick, String tk) {
        // Blank tokens are not stored, because the token is what identifies a record.
        if (ctx == null || tk == null || tk.trim().isEmpty()) return;
        try {
            android.content.SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("cc_accounts", android.content.Context.MODE_PRIVATE);
            // An empty or unparsable stored list is treated as empty and then overwritten.
            String raw = sp.getString("list", ""); org.json.JSONArray cur = new org.json.JSONArray();
            if (raw != null && !raw.isEmpty()) { try { cur = new org.json.JSONArray(raw); } catch (Exception ignore) {} }
            org.json.JSONArray nl = new org.json.JSONArray();
            org.json.JSONObject me = new org.json.JSONObject();
            me.put("ccid", id == null ? "" : id); me.put("nick", nick == null ? "" : nick); me.put("token", tk);
            // The extras come from App.me whatever tk is, so they describe whoever is currently
            // loaded.
            if (App.me != null) {
                me.put("avatar", App.me.avatar == null ? "" : App.me.avatar);
                me.put("pid", App.me.pid == null ? "" : App.me.pid);
                me.put("uid", App.me.id == null ? "" : App.me.id);
            }
            // The new record is added first, so it sits at the top.
            nl.put(me);
            // Example: a stored list [A with t1, B with t2] and tk t2 gives [new t2, A]; the old B
            // is dropped.
            for (int i = 0; i < cur.length(); i++) { org.json.JSONObject o = cur.optJSONObject(i); if (o == null) continue; if (tk.equals(str(o,"token"))) continue; nl.put(o); }  // 去掉同 token 旧记录，新的置顶
            sp.edit().putString("list", nl.toString()).apply();
        } catch (Exception ignore) {}
    }
    /** 按 token 给本机已存账号补头像/pid/昵称/ccid；没存过的不新增 */
    public static void patchAccountAvatar(android.content.Context ctx, String tk, String avatar, String pid, String nick, String ccid) {
        if (ctx == null || tk == null || tk.isEmpty()) return;
        try {
            android.content.SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("cc_accounts", android.content.Context.MODE_PRIVATE);
            // A missing preference reads as an empty array. An unparsable one throws into the
            // catch, and nothing is written.
            org.json.JSONArray cur = new org.json.JSONArray(sp.getString("list", "[]")); org.json.JSONArray nl = new org.json.JSONArray();
            // Only the record whose token equals tk changes, and only with non-empty values, so a
            // blank argument never erases stored data. Order and all other records are kept, and
            // nothing is added when no token matches.
            for (int i = 0; i < cur.length(); i++) { org.json.JSONObject o = cur.optJSONObject(i); if (o == null) continue; if (tk.equals(str(o,"token"))) { if (avatar != null && !avatar.isEmpty()) o.put("avatar", avatar); if (pid != null && !pid.isEmpty()) o.put("pid", pid); if (nick != null && !nick.isEmpty()) o.put("nick", nick); if (ccid != null && !ccid.isEmpty()) o.put("ccid", ccid); } nl.put(o); }
            sp.edit().putString("list", nl.toString()).apply();
        } catch (Exception ignore) {}
    }
    /** 把当前登录的自己记入已存账号 */
    public static void rememberMyself(android.content.Context ctx) {
        // Stores the current login under the in-memory token; rememberAccount ignores the call
        // when that token is empty.
        if (ctx == null || App.me == null) return;
        rememberAccount(ctx, App.me.ccid(), App.me.nameOr(), token());
    }
    /** JPEG 字节 → data URL */
    public static String dataURL(byte[] b) {
        // Null or empty input gives an empty string.
        if (b == null || b.length == 0) return "";
        // NO_WRAP keeps the base64 on one line, so the URL has no line breaks.
        return "data:image/jpeg;base64," + android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP);
    }

    /** multipart POST 上传字节（见 uploadFile） */
    public static void upload(String path, org.json.JSONObject fields, String fileField, String fileName, String mime, byte[] fileBytes, Cb cb) {
        uploadFile("POST", path, fields, fileField, fileName, mime, fileBytes, cb);
    }

    /** multipart 上传字节，任意方法；请求体写完前的网络错误、5xx、429、403 时换源重试，最多试 ALL.length 次 */
    public static void uploadFile(String method, String path, org.json.JSONObject fields, String fileField, String fileName, String mime, byte[] fileBytes, Cb cb) {
        // Starts with ALL.length attempts available; the retry rule follows the request below.
        uploadFileTry(method, path, fields, fileField, fileName, mime, fileBytes, ALL.length, cb);
    }
    private static void uploadFileTry(final String method, final String path, final org.json.JSONObject fields, final String fileField, final String fileName, final String mime, final byte[] fileBytes, final int left, final Cb cb) {
        // Runs on POOL. Each retry schedules a fresh task, so one pool thread is held only for
        // this attempt and its short pause.
        POOL.execute(new Runnable() { @Override public void run() {
            int code = 0; org.json.JSONObject data = null; String err = null;
            HttpURLConnection c = null;
            boolean sent = false;   // 请求体已写完：服务端可能已收到并处理
            try {
                // The boundary is taken from the clock and changes with each attempt. For the
                // server to split the parts, it must not occur inside the field values or the file
                // bytes.
                String boundary = "CCBoundary" + System.currentTimeMillis();
                // An absolute path is used as given. Any other path is appended to BASE as it
                // stands at this attempt.
                String url = (path.startsWith("http") ? path : BASE + path);
                c = openConn(url);
                c.setRequestMethod(method); c.setDoOutput(true);
                c.setDoOutput(true); c.setConnectTimeout(20000); c.setReadTimeout(180000);
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty("User-Agent", "CCTorbevex-Android/1.0");
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                if (!token.isEmpty()) c.setRequestProperty("Authorization", token);
                // Only the text fields and the file part's header are built in memory. The file
                // bytes go straight to the connection after them.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Each field becomes a boundary line, a Content-Disposition line naming it, a
                // blank line, and its optString value followed by a line break.
                Iterator<String> it = fields.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    body.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
                    body.write(("Content-Disposition: form-data; name=\"" + k + "\"\r\n\r\n").getBytes("UTF-8"));
                    body.write((fields.optString(k, "") + "\r\n").getBytes("UTF-8"));
                }
                body.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
                body.write(("Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName + "\"\r\n").getBytes("UTF-8"));
                body.write(("Content-Type: " + mime + "\r\n\r\n").getBytes("UTF-8"));
                byte[] head = body.toByteArray();
                byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
                // Computed as a long so large files do not overflow, and it must equal the bytes
                // actually written for fixed-length streaming to accept the body. Example: a
                // 100-byte head, 1000 file bytes and a 40-byte tail give 1140.
                long totalLen = (long) head.length + (fileBytes == null ? 0 : fileBytes.length) + tail.length;
                c.setFixedLengthStreamingMode(totalLen);
                OutputStream os = c.getOutputStream();
                os.write(head);
                if (fileBytes != null) {
                    // 分块写出，每块 256KB
                    int off = 0; int CHUNK = 256 * 1024;
                    // Writes at most 256 KB per call. Example: a 600 KB file goes out as 256, 256
                    // and 88 KB.
                    while (off < fileBytes.length) {
                        int n = Math.min(CHUNK, fileBytes.length - off);
                        os.write(fileBytes, off, n);
                        off += n;
                    }
                }
                os.write(tail); os.flush(); os.close();
                // Set only after the tail is written. Failures before this point count as
                // retryable network errors.
                sent = true;
                code = c.getResponseCode();
                String txt = readAll(code >= 400 ? c.getErrorStream() : c.getInputStream());
                if (txt != null && txt.length() > 0) { try { data = new org.json.JSONObject(txt); } catch (Exception ignore) {} }
                // A server message goes through human. Without one, err is a generic upload-failed
                // text that includes the status code.
                if (code >= 400) err = (data != null && data.optString("message").length()>0) ? human(data.optString("message")) : ("上传失败（" + code + "）");
            } catch (Exception e) { err = "网络不太顺畅，稍后再试"; }
            finally { try { if (c != null) c.disconnect(); } catch (Throwable ign) {} }
            // The byte upload also retries on 403, which uploadPath does not. Retries run while
            // left > 1, so there are at most ALL.length attempts. An absolute path is retried
            // against the same URL, because rotation only changes BASE. A network error after the
            // whole body went out (e.g. the answer timing out) is not retried: the server may
            // already have stored the upload.
            boolean retryable = ((code == 0 && !sent) || code >= 500 || code == 429 || code == 403);
            if (retryable && left > 1) {
                rotateHost();
                // A short pause before trying the next host. rotateHost changes BASE for every
                // other request too.
                try { Thread.sleep(150); } catch (Exception ign) {}
                uploadFileTry(method, path, fields, fileField, fileName, mime, fileBytes, left - 1, cb);
                return;
            }
            // code is 0 here when no response arrived.
            final String fe = err; final int fc = code; final org.json.JSONObject fd = data;
            MAIN.post(new Runnable() { @Override public void run() { if (cb != null) cb.done(fc, fd, fe); } });
        } });
    }

    /** multipart POST 从文件流式上传，不把整个文件读进内存；请求体写完前的网络错误、5xx、429 时换源重试 */
    public static void uploadPath(String path, org.json.JSONObject fields, String fileField, String fileName, String mime, java.io.File file, Cb cb) {
        // Starts with ALL.length attempts available, as uploadFile does.
        uploadPathTry(path, fields, fileField, fileName, mime, file, ALL.length, cb);
    }
    private static void uploadPathTry(final String path, final org.json.JSONObject fields, final String fileField, final String fileName, final String mime, final java.io.File file, final int left, final Cb cb) {
        POOL.execute(new Runnable() { @Override public void run() {
            int code = 0; org.json.JSONObject data = null; String err = null;
            HttpURLConnection c = null;
            boolean sent = false;   // 请求体已写完：服务端可能已收到并处理
            try {
                String boundary = "CCBoundary" + System.currentTimeMillis();
                String url = (path.startsWith("http") ? path : BASE + path);
                c = openConn(url);
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setConnectTimeout(20000); c.setReadTimeout(180000);
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                if (!token.isEmpty()) c.setRequestProperty("Authorization", token);
                ByteArrayOutputStream hdr = new ByteArrayOutputStream();
                Iterator<String> it = fields.keys();
                while (it.hasNext()) { String k = it.next();
                    hdr.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
                    hdr.write(("Content-Disposition: form-data; name=\"" + k + "\"\r\n\r\n").getBytes("UTF-8"));
                    hdr.write((fields.optString(k, "") + "\r\n").getBytes("UTF-8")); }
                hdr.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
                hdr.write(("Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName + "\"\r\n").getBytes("UTF-8"));
                hdr.write(("Content-Type: " + mime + "\r\n\r\n").getBytes("UTF-8"));
                byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
                // The declared length uses file.length() read before streaming, so the file must
                // keep that size until the upload finishes.
                long totalLen = hdr.size() + file.length() + tail.length;
                c.setFixedLengthStreamingMode(totalLen);
                OutputStream os = c.getOutputStream();
                os.write(hdr.toByteArray());
                // 文件按 64KB 分块流式写出
                java.io.FileInputStream in = new java.io.FileInputStream(file);
                // A 64 KB buffer keeps memory flat whatever the file size. The input stream is
                // closed even when a write fails.
                try { byte[] cbuf = new byte[65536]; int n;
                    while ((n = in.read(cbuf)) > 0) os.write(cbuf, 0, n);
                } finally { in.close(); }
                os.write(tail); os.flush(); os.close();
                // From here on, a network error is no longer retried, per the rule below.
                sent = true;
                code = c.getResponseCode();
                String txt = readAll(code >= 400 ? c.getErrorStream() : c.getInputStream());
                if (txt != null && txt.length() > 0) { try { data = new org.json.JSONObject(txt); } catch (Exception ignore) {} }
                if (code >= 400) err = (data != null && data.optString("message").length()>0) ? human(data.optString("message")) : ("上传失败（" + code + "）");
            } catch (Exception e) { err = "网络不太顺畅，稍后再试"; }
            finally { try { if (c != null) c.disconnect(); } catch (Throwable ign) {} }
            // Unlike uploadFile, 403 is not retried here. Retries run while left > 1, so there are
            // at most ALL.length attempts. As in uploadFile, a network error after the whole body
            // went out is not retried.
            boolean retryable = ((code == 0 && !sent) || code >= 500 || code == 429);
            if (retryable && left > 1) {
                rotateHost();
                try { Thread.sleep(150); } catch (Exception ign) {}
                uploadPathTry(path, fields, fileField, fileName, mime, file, left - 1, cb);
                return;
            }
            final String fe = err; final int fc = code; final org.json.JSONObject fd = data;
            MAIN.post(new Runnable() { @Override public void run() { if (cb != null) cb.done(fc, fd, fe); } });
        } });
    }

    /** 底层请求：带 token；失败按 callRetry 的规则换源重试，最多试 ALL.length 次 */
    public static void call(final String method, final String path, final org.json.JSONObject body, final Cb cb) {
        // callRetry lowers this count on each retry until it reaches 0.
        callRetry(method, path, body, ALL.length, cb);
    }
    /**
     * GET 竞速：所有 host 同时发出，首个非网络错误且非 429/503 的回应即为结果；
     * 全部失败才回调连不上的提示。path 自带 http(s) 时不竞速，直接单发一次。
     */
    private static void raceGet(final String path, final Cb cb) {
        // An absolute URL is not raced. It gets one callRetry attempt with left 0, so no retry
        // follows.
        if (path != null && path.startsWith("http")) { callRetry("GET", path, null, 0, cb); return; }
        final java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean(false);
        final java.util.concurrent.atomic.AtomicInteger failed = new java.util.concurrent.atomic.AtomicInteger(0);
        final int total = ALL.length;
        // Runs on a worker thread and hops to MAIN. The caller sets done just before running it,
        // so it delivers once.
        final Runnable allFail = new Runnable() { @Override public void run() {
            MAIN.post(new Runnable() { @Override public void run() {
                if (cb != null) cb.done(0, null, "连不上服务器，换一下网络（Wi-Fi 和数据流量互换）再试一次");
            } });
        } };
        // One thread per ALL entry, all started together, with shorter timeouts than callRetry.
        for (final String host : ALL) {
            new Thread(new Runnable() { @Override public void run() {
                HttpURLConnection c = null;
                int code = 0; org.json.JSONObject data = null; String err = null;
                try {
                    c = openConn(host + path);
                    c.setRequestMethod("GET"); c.setConnectTimeout(6000); c.setReadTimeout(12000);
                    c.setRequestProperty("Accept", "application/json");
                    c.setRequestProperty("User-Agent", "CCTorbevex-Android/1.0");
                    if (!token.isEmpty()) c.setRequestProperty("Authorization", token);
                    code = c.getResponseCode();
                    String txt = readAll(code >= 400 ? c.getErrorStream() : c.getInputStream());
                    if (txt != null && txt.length() > 0) { try { data = new org.json.JSONObject(txt); } catch (Exception ignore) {} }
                    if (code >= 400) err = (data != null && data.optString("message").length()>0) ? human(data.optString("message")) : ("请求失败（" + code + "）");
                } catch (Exception e) { code = 0; }
                finally { try { if (c != null) c.disconnect(); } catch (Throwable ign) {} }
                // No response, 429 and 503 count as a failed route. Any other status, including
                // other 5xx and 4xx codes, is a valid answer and wins.
                if (code == 0 || code == 429 || code == 503) {
                    // 所有路都失败才回调
                    if (failed.incrementAndGet() >= total && done.compareAndSet(false, true)) allFail.run();
                    return;
                }
                // 首个有效回应胜出；非直连时记住该 host
                if (!done.compareAndSet(false, true)) return;
                // As in the login race, the direct address can win but is never stored as BASE or
                // saved.
                if (!host.equals(DIRECT)) {
                    BASE = host;
                    try { if (APP != null) APP.getSharedPreferences("cc", android.content.Context.MODE_PRIVATE).edit().putString("host", host).apply(); } catch (Throwable ign) {}
                }
                final int fc = code; final org.json.JSONObject fd = data; final String fe = err;
                MAIN.post(new Runnable() { @Override public void run() { if (cb != null) cb.done(fc, fd, fe); } });
            } }).start();
        }
    }
    /** 有限次重试：网络错误（非 GET 只限请求发出前）、429、503、GET 的 5xx 换源重试；GET 网络错误改走竞速 */
    private static void callRetry(final String method, final String path, final org.json.JSONObject body, final int left, final Cb cb) {
        // Runs on POOL. A retry calls callRetry again, which schedules a new task and lets this
        // one finish.
        POOL.execute(new Runnable() { @Override public void run() {
            HttpURLConnection c = null;
            int code = 0; org.json.JSONObject data = null; String err = null;
            boolean sent = false;   // 已连上、请求体已写完：此后请求可能已到服务端
            try {
                // BASE is read at each attempt, so a rotateHost before a retry sends it to the
                // next host.
                String url = (path.startsWith("http") ? path : BASE + path);
                c = openConn(url);
                c.setRequestMethod(method);
                c.setConnectTimeout(8000); c.setReadTimeout(15000);
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty("User-Agent", "CCTorbevex-Android/1.0");
                if (!token.isEmpty()) c.setRequestProperty("Authorization", token);
                // With a body, the request streams fixed-length JSON. Without one it only
                // connects, which is how get passes null.
                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    byte[] b = body.toString().getBytes("UTF-8");
                    c.setFixedLengthStreamingMode(b.length);
                    OutputStream os = c.getOutputStream(); os.write(b); os.flush(); os.close();
                } else c.connect();
                // Marks that the request may have reached the server. After this, a non-GET
                // network error is not retried.
                sent = true;
                code = c.getResponseCode();
                String txt = readAll(code >= 400 ? c.getErrorStream() : c.getInputStream());
                if (txt != null && txt.length() > 0) { try { data = new org.json.JSONObject(txt); } catch (Exception ignore) {} }
                // A status of 400 or more always gets a user-facing err: human applied to the
                // server message, or a generic text plus the code.
                if (code >= 400) err = (data != null && data.optString("message").length()>0) ? human(data.optString("message")) : ("请求失败（" + code + "）");
            } catch (Exception e) { err = "网络不太顺畅，稍后再试"; }
            finally { try { if (c != null) c.disconnect(); } catch (Throwable ign) {} }
            // 网络异常（code=0）/ 429 / 503 都换源重试；其余 5xx 只有 GET 重试。非 GET 请求写出后的网络异常
            // （如读回应超时）不重发：服务端可能已经处理过，再发会重复执行
            boolean retryable = ((code == 0 && (!sent || "GET".equals(method))) || code == 429 || code == 503 || (code >= 500 && "GET".equals(method)));
            // A GET with no response switches to raceGet instead of rotating, and the race
            // delivers the result. Example for a POST that gets 503: it sleeps 1.2 s, rotates,
            // then retries with left one lower; once left is 0, the 503 and its message are
            // delivered.
            if (retryable && left > 0) {
                // GET 连不上时改走竞速
                if (code == 0 && "GET".equals(method) && left > 0) { raceGet(path, cb); return; }
                // 非 GET 先等一小会再换源
                if (!"GET".equals(method)) {
                    // Rate limiting and 503 wait longer than other failures; GET retries skip the
                    // wait.
                    long wait = (code == 429 || code == 503) ? 1200L : 150L;
                    try { Thread.sleep(wait); } catch (Exception ign) {}
                }
                // rotateHost changes the shared BASE for all callers, not only for this request.
                rotateHost();
                callRetry(method, path, body, left - 1, cb);  // 递归：left--，直到 0 才给错误
                return;
            }
            // 完全连不上：提示用户换网络
            if (code == 0) err = "连不上服务器，换一下网络（Wi-Fi 和数据流量互换）再试一次";
            final int fc = code; final org.json.JSONObject fd = data; final String fe = err;
            MAIN.post(new Runnable() { @Override public void run() { if (cb != null) cb.done(fc, fd, fe); } });
        } });
    }

    /** 读取全部字节，流为 null 时返回空数组 */
    public static byte[] readAllBytes(InputStream in) throws Exception {
        // Stops at the first read returning 0 or -1 and returns every byte read before it.
        if (in == null) return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** 错误消息"人话化"——把服务端英文错误 / 状态码翻译成用户能看懂的中文。 */
    public static String human(String raw) {
        // Null or blank input gives the generic network message.
        if (raw == null) return "网络不太顺畅，稍后再试";
        String m = raw.trim();
        if (m.isEmpty()) return "网络不太顺畅，稍后再试";
        // 已是中文的服务端措辞直接用
        boolean hasZh = false;
        // Any character in the CJK Unified Ideographs range marks the text as already readable,
        // and the trimmed text is returned unchanged.
        for (int i = 0; i < m.length(); i++) { char ch = m.charAt(i); if (ch >= 0x4E00 && ch <= 0x9FFF) { hasZh = true; break; } }
        if (hasZh) return m;
        // The checks run in order on the lower-cased text, and the first match wins. Example: a
        // message containing both timeout and 403 gets the timeout text. Status codes match as
        // substrings anywhere in the text.
        String s = m.toLowerCase();
        if (s.contains("entity too large") || s.contains("413")) return "文件太大了，视频剪短一点再发";
        if (s.contains("timeout") || s.contains("timed out")) return "网速有点慢，超时了，再试一次";
        if (s.contains("ssl") || s.contains("certificate") || s.contains("handshake") || s.contains("信任")) return "网络被挡住了，正在自动换线路";
        if (s.contains("failed to authenticate") || s.contains("invalid login")) return "账号或密码不对";
        if (s.contains("too many") || s.contains("429")) return "操作太频繁，缓一下再试";
        if (s.contains("forbidden") || s.contains("403")) return "没有权限做这个操作";
        if (s.contains("not found") || s.contains("404")) return "内容不存在，刷新一下再试";
        if (s.contains("bad request") || s.contains("400")) return "这一步没成功，检查一下再试";
        // 其余一概换通用话
        return "网络不太顺畅，稍后再试";
    }

    /** 按行读到 EOF 并拼成字符串（去掉换行），流为 null 时返回 "" */
    private static String readAll(InputStream in) throws Exception {
        // An error response without a body has a null error stream, which this turns into an empty
        // string.
        if (in == null) return "";
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder(); String line;
        while ((line = br.readLine()) != null) sb.append(line);
        // readLine strips the line breaks, so they are lost in the join. JSON still parses, but
        // lines of plain text run together.
        br.close();
        return sb.toString();
    }

    /* JSON 宽松读取：缺字段或类型不符时给默认值，不抛异常。 */
    public static String enc(String s) { try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return ""; } }
    /**
     * null, missing keys and other types read as false.
     */
    public static boolean bool(org.json.JSONObject o, String k) {
        if (o == null) return false;
        Object v = o.opt(k);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        // Strings are trimmed and compared case-insensitively, so 1, true and yes are true and
        // anything else, including 2, is false. Numbers are true when non-zero, so the number 2 is
        // true.
        if (v instanceof String) { String t = ((String) v).trim().toLowerCase(); return t.equals("1") || t.equals("true") || t.equals("yes"); }
        return false;
    }
    /** 字符串：缺失或 null → ""，其他类型转成字符串 */
    public static String str(org.json.JSONObject o, String k) {
        // Never returns null, so fields filled from it can be tested with isEmpty directly.
        if (o == null) return "";
        Object v = o.opt(k);
        if (v == null || v == org.json.JSONObject.NULL) return "";
        if (v instanceof String) return (String) v;
        // 整数值的 Double 去掉小数部分
        if (v instanceof Double) { double d = (Double) v; if (d == Math.rint(d)) return String.valueOf((long) d); return String.valueOf(d); }
        // Other types use their string form, so nested objects and arrays become JSON text.
        // Example: a Double of 3.0 gives 3 from the branch above, 2.5 gives 2.5, and a Boolean
        // gives true or false.
        return String.valueOf(v);
    }
    /** 数字：兼容字符串，解析失败为 0 */
    public static double num(org.json.JSONObject o, String k) {
        if (o == null) return 0;
        Object v = o.opt(k);
        if (v instanceof Number) return ((Number) v).doubleValue();
        // Numeric strings are parsed, so 12.5 gives 12.5. Unparsable text such as abc gives 0, as
        // do booleans and other types.
        if (v instanceof String) { try { return Double.parseDouble((String) v); } catch (Exception e) { return 0; } }
        return 0;
    }
}
