package cc.torbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SafeModeTest {
    /**
     * CCApp's start health: a crash (recorded by CrashGuard) leaves the start unfinished, two unfinished starts in
     * a row turn on safe mode, and a crash while the screen share was negotiating is counted and noted.
     */
    @Test public void crashesLeadToSafeMode() throws Exception {
        CCApp app = (CCApp) RuntimeEnvironment.getApplication();
        assertTrue(Prefs.bootDirty(app));   // set at start until a normal resume
        Prefs.setBootDirty(app, false);     // what MainActivity.onResume does once the app is up

        Prefs.setMbStage(app, "answer_sent");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("崩了"));
        app.onCreate();                     // the next start
        assertEquals(1, Prefs.crashStreak(app));
        assertFalse(Prefs.safeMode(app));
        assertEquals(1, Prefs.mbVideoCrash(app));
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.log").toPath()), "UTF-8");
        assertTrue(log.contains("崩了"));
        assertTrue(log.contains("共享画面崩溃 stage=answer_sent 第1次"));

        app.onCreate();                     // it crashed again before coming up
        assertEquals(2, Prefs.crashStreak(app));
        assertTrue(Prefs.safeMode(app));
    }
}
