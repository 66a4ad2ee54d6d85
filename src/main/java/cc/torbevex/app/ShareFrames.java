/*
 * Relays JPEG screen-share frames over HTTP endpoints under /sharem/ on one of three root hosts.
 * The sending side POSTs each frame with publish, the viewing side polls fetch with the last
 * sequence it holds, and live returns room status as JSON. roomOf turns an id into a room string
 * deterministically, so any caller with the same id gets the same room. Every request reads the
 * shared volatile root, and failures reported through noteBad rotate it to the next host, at most
 * once per minute.
 */
package cc.torbevex.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 同屏的数据通道：走服务器 /sharem/* 中转 JPEG 帧。
 *   分享端 publish(room, seq, jpegBytes)
 *   查看端 fetch(room, seq) → 拿到一帧，没有就 null
 * 请求失败时在几个根域之间轮换。
 */
final class ShareFrames {
    /**
     * Rotation order for noteBad: the first entry is the starting root, and after the last entry
     * it wraps back to the first.
     */
    private static final String[] ROOTS = {Api.at("https://share-a.example"), Api.at("https://share-b.example"), Api.at("https://share-c.example")};
    private static volatile String root = ROOTS[0];
    /**
     * Time of the last rotation. Because it starts at 0, the first failure always rotates, since
     * now minus 0 is far more than a minute.
     */
    private static volatile long rootBadAt = 0;

    private ShareFrames() {}

    /** 房间 id：两端由同一字符串算出同一串 slug。 */
    static String roomOf(String cid) {
        if (cid == null) return "";
        // Polynomial string hash in a long, with silent overflow. The mask keeps the low 48 bits,
        // so the hex part has at most 12 digits with leading zeros dropped. The length suffix
        // means a 5-char id always ends in x5. A null id gives an empty room, which every request
        // method rejects.
        long h = 1125899906842597L;
        for (int i = 0; i < cid.length(); i++) h = h * 31 + cid.charAt(i);
        return "s" + Long.toHexString(h & 0xFFFFFFFFFFFFL) + "x" + cid.length();
    }

    private static String enc(String s) {
        // Null becomes an empty parameter. The UTF-8 charset is always supported, so the catch
        // only guards.
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Throwable t) { return ""; }
    }

    /** 推送一帧，最多试两次；失败静默，返回是否成功。 */
    static boolean publish(String room, int seq, byte[] jpeg) {
        // Bodies under 200 bytes are refused before any network use; fetch likewise drops bodies
        // of 200 bytes or fewer.
        if (room == null || room.isEmpty() || jpeg == null || jpeg.length < 200) return false;
        // Each attempt re-reads the root. If the first attempt threw and noteBad rotated, the
        // second goes to the next host. A non-2xx reply retries on the same root, because only
        // exceptions call noteBad.
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpURLConnection c = null;
            try {
                String url = pickRoot() + "/sharem/pub?room=" + enc(room) + "&seq=" + seq + "&from=" + enc(App.myID());
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(3000);
                c.setReadTimeout(3000);
                c.setDoOutput(true);
                // Fixed-length streaming sends a Content-Length header, so the connection does not
                // buffer the whole body first.
                c.setFixedLengthStreamingMode(jpeg.length);
                c.setRequestProperty("Content-Type", "image/jpeg");
                OutputStream os = c.getOutputStream();
                os.write(jpeg);
                os.flush();
                os.close();
                int code = c.getResponseCode();
                // Drains and closes the response stream; errors here are ignored because the
                // status code already decides the result.
                try { c.getInputStream().close(); } catch (Throwable ig) {}
                if (code >= 200 && code < 300) {
                    return true;
                }
            } catch (Throwable t) {
                noteBad();
            }
            if (c != null) try { c.disconnect(); } catch (Throwable ig) {}
        }
        return false;
    }

    /** 拉一帧。返回 jpeg byte[] 或 null（无帧 / 服务端 204 / 出错）。
     *  响应带 X-Seq 时写到 outSeq[0]（如传入）。 */
    static byte[] fetch(String room, int afterSeq, int[] outSeq) {
        if (room == null || room.isEmpty()) return null;
        HttpURLConnection c = null;
        try {
            String url = pickRoot() + "/sharem/sub?room=" + enc(room) + "&seq=" + afterSeq;
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(2500);
            c.setReadTimeout(2500);
            c.setRequestProperty("Accept", "image/jpeg");
            int code = c.getResponseCode();
            // 204 means no newer frame, and it returns null without rotating, unlike other non-200
            // codes.
            if (code == 204) return null;
            if (code != 200) { noteBad(); return null; }
            String xs = c.getHeaderField("X-Seq");
            if (outSeq != null && xs != null) {
                // A malformed X-Seq leaves outSeq[0] unchanged instead of failing the frame.
                try { outSeq[0] = Integer.parseInt(xs.trim()); } catch (Throwable ig) {}
            }
            InputStream is = c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream(32 * 1024);
            byte[] t = new byte[16 * 1024]; int n, total = 0;
            // Example: a 700 KB body passes 614,400 bytes while reading, the buffer is reset, and
            // the empty result below becomes null.
            while ((n = is.read(t)) > 0) {
                total += n;
                if (total > 600 * 1024) { bos.reset(); break; }   // 单帧大小上限：超了整帧不要
                bos.write(t, 0, n);
            }
            try { is.close(); } catch (Throwable ig) {}
            byte[] out = bos.toByteArray();
            return out.length > 200 ? out : null;
        } catch (Throwable t) {
            noteBad();
            if (c != null) try { c.disconnect(); } catch (Throwable ig) {}
            return null;
        }
    }

    /** 房间状态，服务端返回的 JSON；出错返回 null。 */
    static org.json.JSONObject live(String room) {
        if (room == null || room.isEmpty()) return null;
        HttpURLConnection c = null;
        try {
            String url = pickRoot() + "/sharem/live?room=" + enc(room);
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(2500);
            c.setReadTimeout(2500);
            // Here neither a bad status nor an exception calls noteBad, so status polling never
            // changes the root.
            if (c.getResponseCode() != 200) return null;
            InputStream is = c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
            byte[] t = new byte[1024]; int n;
            while ((n = is.read(t)) > 0) bos.write(t, 0, n);
            try { is.close(); } catch (Throwable ig) {}
            return new org.json.JSONObject(new String(bos.toByteArray(), "UTF-8"));
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) try { c.disconnect(); } catch (Throwable ig) {}
        }
    }

    private static String pickRoot() { return root; }
    /**
     * Synchronized so that concurrent failures cannot both rotate, and within 60 s of the last
     * rotation further failures are ignored. Example: from the second root a failure moves to the
     * third, and the next failure a minute later wraps to the first. A root not in the list resets
     * to the first.
     */
    private static synchronized void noteBad() {
        long now = System.currentTimeMillis();
        if (now - rootBadAt < 60 * 1000) return;
        rootBadAt = now;
        for (int i = 0; i < ROOTS.length; i++) {
            if (ROOTS[i].equals(root)) { root = ROOTS[(i + 1) % ROOTS.length]; return; }
        }
        root = ROOTS[0];
    }
}
