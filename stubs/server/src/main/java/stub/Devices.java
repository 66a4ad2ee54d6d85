// Stand-in for the backend's login-device list: answers /api/jy/devices for the signed-in account
// from the "logins" records ({user, device, created}) that Accounts writes at each id-login.
package stub;

import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class Devices {
    public static void install() {
        // GET /api/jy/devices → {items: [{id, device, created}]}, newest first.
        Server.jy("devices", r -> {
            String uid = r.user().optString("id");
            List<JSONObject> ls = Server.db.list("logins", x -> uid.equals(x.optString("user")));
            ls.sort((a, b) -> b.optString("created").compareTo(a.optString("created")));
            JSONArray items = new JSONArray();
            for (JSONObject x : ls)
                items.put(new JSONObject().put("id", x.optString("id")).put("device", x.optString("device"))
                        .put("created", x.optString("created")));
            return new JSONObject().put("items", items);
        });
    }
}
