/*
 * Periodic JobScheduler job that restarts PushService when a login token is present and the
 * service's running flag is false. schedule books the job (PushService.ensure calls it), cancel
 * removes it by the same JOB_ID, and onStartJob does the check on each run.
 */
package cc.torbevex.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

// JobService 看护器：由系统按周期（约15分钟）唤醒，检查并拉起 PushService。
public class PushWatchdog extends JobService {

    /**
     * Fixed job ID: scheduling again replaces the pending job with this ID rather than adding a
     * second one, and cancel finds it by this ID.
     */
    private static final int JOB_ID = 8801;

    // 预约看护任务。
    public static void schedule(Context c) {
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            ComponentName cn = new ComponentName(c, PushWatchdog.class);
            JobInfo info = new JobInfo.Builder(JOB_ID, cn)
                    .setPeriodic(15 * 60 * 1000L) // 约15分钟一次
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true) // 重启后仍保留
                    .build();
            js.schedule(info);
        } catch (Throwable ignored) {}
    }

    public static void cancel(Context c) {
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js != null) js.cancel(JOB_ID);
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean onStartJob(JobParameters p) {
        try {
            // 登录态下发现服务没在跑：拉起来。进程可能只为本任务启动，先读回落库 token。
            Api.init(this);
            if (!Api.token().isEmpty() && !PushService.isRunning()) {
                PushService.start(this);
            }
        } catch (Throwable ignored) {}
        // 任务瞬时完成，false=无后台工作；服务自身靠 START_STICKY 持续。
        return false;
    }

    /**
     * Returning true asks for a reschedule if the system stops the job, though onStartJob has
     * already finished by returning false.
     */
    @Override
    public boolean onStopJob(JobParameters p) { return true; }
}
