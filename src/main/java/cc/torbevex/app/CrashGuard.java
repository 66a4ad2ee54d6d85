/*
 * Installs a process-wide uncaught-exception handler that records the crash and then hands the
 * exception on to the default handler that was set before install ran. A handler set later by
 * other code replaces this one rather than wrapping it. The crash path and reportNote both go
 * through write, which appends one timestamped entry per call.
 */
package cc.torbevex.app;

import android.app.Application;
import android.content.Context;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃兜底：没接住的异常先记一笔（下次启动的 bootHealth 把这次算作没正常结束），再交回系统默认处理；
 * 诊断备注写进同一个本地日志 files/crash.log。
 */
final class CrashGuard {
    private CrashGuard() {}

    static void install(Application app) {
        final Context c = app.getApplicationContext();
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                // Everything here is guarded, so a failure while recording still lets the previous
                // handler run.
                try {
                    // 进程马上就没了：脏标记同步写盘（Prefs 的 apply 来不及落盘）。同一个文件和键，见 Prefs.bootDirty。
                    c.getSharedPreferences("cc_pref", Context.MODE_PRIVATE).edit().putBoolean("boot_dirty", true).commit();
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    write(c, "崩溃 线程=" + t.getName() + "\n" + sw);
                } catch (Throwable ignore) { }
                // 默认处理（系统的崩溃流程）照走
                if (prev != null) prev.uncaughtException(t, e);
            }
        });
    }

    /** 记一条诊断备注 */
    static void reportNote(Context c, String note) { write(c, note); }

    /**
     * synchronized, so a crash entry and a note written from another thread never interleave. Each
     * call opens the file in append mode and prefixes a local timestamp. Any I/O error is dropped.
     */
    private static synchronized void write(Context c, String text) {
        try (FileWriter w = new FileWriter(new java.io.File(c.getFilesDir(), "crash.log"), true)) {
            w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()) + " " + text + "\n");
        } catch (Throwable ignore) { }
    }
}
