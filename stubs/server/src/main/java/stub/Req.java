// Part of the stand-in for the app's backend, written from the client's calls: one parsed request
// (query, JSON or multipart body, uploaded files, token and the signed-in user).
package stub;

import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

public class Req {
    public String method = "GET";
    public String path = "/";
    public Map<String, String> query = new LinkedHashMap<>();
    public JSONObject body = new JSONObject();
    public Map<String, Upload> files = new LinkedHashMap<>();
    /** Every file part in order (several parts may share a field name, e.g. moments images). */
    public java.util.List<Upload> uploads = new java.util.ArrayList<>();
    public String token = "";
    public JSONObject me;
    public String ip = "";
    /** The path as sent (still URL-encoded), without the /appapi prefix. */
    public String rawPath = "/";
    /** The request body as sent (the share relay reads JPEG bytes from it). */
    public byte[] raw = new byte[0];

    /** The signed-in user's users record, or 401. */
    public JSONObject user() throws Fail {
        if (me == null) throw new Fail(401, "请先登录");
        return me;
    }

    /** The signed-in user's id ("" when signed out). */
    public String uid() {
        return me == null ? "" : me.optString("id");
    }

    /** A body value (as text), else a query value, else "". */
    public String str(String key) {
        if (body.has(key) && !body.isNull(key)) {
            Object v = body.get(key);
            if (v instanceof Number) {
                double d = ((Number) v).doubleValue();
                if (d == Math.rint(d) && !Double.isInfinite(d)) return String.valueOf((long) d);
            }
            return String.valueOf(v);
        }
        String q = query.get(key);
        return q == null ? "" : q;
    }
}
