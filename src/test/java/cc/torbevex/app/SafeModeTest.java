package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SafeModeTest {
    /**
     * CCApp's start health: a crash (recorded by CrashGuard) leaves the start unfinished, two unfinished starts in
     * a row turn on safe mode, a crash while the screen share was negotiating is counted and noted, and the main
     * screen coming up normally (in safe mode without calls) clears it all.
     */
    @Test public void crashesLeadToSafeMode() throws Exception {
        CCApp app = (CCApp) RuntimeEnvironment.getApplication();
        Api.setToken(app, Srv.login("meet-other@test.local", "meetpass3"));
        assertTrue(Prefs.bootDirty(app));   // set at start until the main screen resumes
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(Prefs.bootDirty(app));

        Prefs.setMbStage(app, "answer_sent");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("崩了"));
        app.onCreate();                     // the next start
        assertEquals(1, Prefs.crashStreak(app));
        assertFalse(Prefs.safeMode(app));
        assertEquals(1, Prefs.mbVideoCrash(app));
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.log").toPath()), "UTF-8");
        assertTrue(log.contains("崩了"));
        assertTrue(log.contains("共享画面崩溃 stage=answer_sent 第1次"));

        app.onCreate();                     // it went down again before the main screen came up
        assertTrue(Prefs.safeMode(app));

        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("上次打开时崩过，这次先关掉了会议和通话，聊天照常用", ShadowToast.getTextOfLatestToast());
        assertFalse(Prefs.safeMode(app));
        assertEquals(0, Prefs.crashStreak(app));
    }
}
