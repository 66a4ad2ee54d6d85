package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app's start from the launcher: routing by token, the main screen's background work, the update check (boot health: SafeModeTest). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The call watcher is process-wide: an earlier test's main screen may have left it marked as running. */
    @Before public void loggedOut() { Api.clearToken(app); App.clear(); CallEngine.get().stopWatch(); }

    /** Stops the watcher this test's main screen started, and puts back the update check's throttle (see startForUpdate). */
    @After public void tidy() throws Exception {
        CallEngine.get().stopWatch();
        throttle(System.currentTimeMillis());
    }

    /** No token → the login screen; a saved token → four tabs, PushService, and the call watcher rings for a call to me. */
    @Test public void coldStartRoutesByToken() throws Exception {
        MainActivity out = Robolectric.buildActivity(MainActivity.class).create().get();   // finishing in onCreate: no resume
        assertTrue(out.isFinishing());
        assertNotNull(Srv.started(LoginActivity.class));

        Api.setToken(app, Srv.login("20261011", "startpass11"));
        App.clear();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = m.getWindow().getDecorView();
        for (String tab : new String[]{"消息", "通讯录", "发现", "我的"}) assertTrue(tab, Ui.shows(root, tab));
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Ui.waitFor("my profile", () -> App.me != null && "20261011".equals(App.me.showId));

        String caller = Srv.login("20261012", "startpass12");
        Srv.call("POST", "/api/collections/calls/records", caller, new JSONObject().put("kind", "direct").put("from_user", Srv.uid(caller))
                .put("to_user", App.me.id).put("from_name", "起步来电").put("status", "ringing").put("offer", "v=0"));
        try {
            Srv.waitTicking("the call screen", Duration.ofMillis(500), () -> Srv.started(CallActivity.class) != null);
        } finally {
            CallEngine.get().reject();
        }
    }

    /** A newer version.json shows the update dialog at start; 稍后 keeps that version quiet for 24 hours. */
    @Test public void newerVersionAsksOnceADay() throws Exception {
        Api.setToken(app, Srv.login("20261011", "startpass11"));
        AlertDialog d = startForUpdate();
        assertNotNull("update dialog", d);
        Dlg.press(d, DialogInterface.BUTTON_NEGATIVE);
        assertNull(startForUpdate());
        app.getSharedPreferences("cc", 0).edit()
                .putLong("skip_version_at", System.currentTimeMillis() - 25L * 3600 * 1000).commit();
        assertNotNull("asks again a day later", startForUpdate());
    }

    /** Starts the main screen past the update check's 10-minute throttle; the update dialog it shows within 3 s, or null. */
    private AlertDialog startForUpdate() throws Exception {
        throttle(0L);
        int seen = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        long end = System.currentTimeMillis() + 3000;
        Ui.waitFor("update check", () -> updateDialog(seen) != null || System.currentTimeMillis() > end);
        return updateDialog(seen);
    }

    /** Sets when MainActivity last checked for updates (process-wide; a check within 10 minutes is skipped). */
    private static void throttle(long at) throws Exception {
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("lastUpdateCheckAt");
        f.setAccessible(true);
        f.setLong(null, at);
    }

    private static AlertDialog updateDialog(int seen) {
        java.util.List<android.app.Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = seen; i < all.size(); i++)
            if (all.get(i) instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) all.get(i)).getTitle()).startsWith("发现新版本 9.9.9"))
                return (AlertDialog) all.get(i);
        return null;
    }
}
