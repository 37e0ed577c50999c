/*
 * Shows notices as system notifications from two paths: a periodic background job that pulls
 * notices from the server, and the static show method that other callers (including the push
 * service) use. show drops any notice whose id was already marked seen in notice_seen preferences,
 * so the same id never produces a second notification. The job runs only when the notices
 * preference enabled is true and the server response has push turned on.
 */
package ai.flux.up;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NoticeJob extends JobService {
    /**
     * A fixed job id, so schedule replaces the existing job and cancel finds it.
     */
    static final int JOB = 80427;

    static void schedule(Context context, boolean enabled) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (!enabled) {
            scheduler.cancel(JOB);
            return;
        }
        // Runs every 15 minutes (15 × 60,000 ms) when any network is available. The job is
        // persisted across reboots, which on Android requires the boot-completed permission.
        scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, NoticeJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60_000L).setPersisted(true).build());
    }

    static void show(Context context, String id, String title, String body) {
        // On Android 13 and later, nothing is shown and nothing is marked seen without the
        // notification permission, so the notice can still appear once the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            return;
        SharedPreferences seen = context.getSharedPreferences("notice_seen", MODE_PRIVATE);
        if (seen.getBoolean(id, false)) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists is harmless on Android, so this runs on every
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(NotificationApi.newChannel("flux_news", "Новости и сообщения Flux AI", NotificationManager.IMPORTANCE_DEFAULT));
        // Tapping the notification brings the existing main activity to the top instead of
        // stacking a new one.
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? NotificationApi.newBuilder(context, "flux_news") : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_flux_status).setContentTitle(title).setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(open).setAutoCancel(true);
        // The id is used both as tag and, through its hash, as the numeric id, so two notices with
        // different ids stay separate even if their hashes collide.
        manager.notify(id, id.hashCode(), builder.build());
        // The id is marked seen only after notify, so a failure earlier in the method lets the
        // notice be shown again later.
        seen.edit().putBoolean(id, true).apply();
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // JobService callbacks run on the main thread, so the network request runs on its own
        // thread.
        new Thread(() -> {
            try {
                SharedPreferences prefs = getSharedPreferences("notices", MODE_PRIVATE);
                if (prefs.getBoolean("enabled", false)) {
                    JSONObject result = new Api(this, prefs.getString("origin", "")).request("/api/notices", null);
                    // Returning from inside try still reaches the finally block, so the job is
                    // always marked finished.
                    if (!result.getJSONObject("preferences").optBoolean("push")) return;
                    JSONArray items = result.optJSONArray("items");
                    if (items != null)
                        for (int index = items.length() - 1; index >= 0; index -= 1) {
                            JSONObject item = items.getJSONObject(index);
                            if (!item.optBoolean("is_read")) show(this, item.getString("id"), item.optString("title"), item.optString("body"));
                        }
                }
            } catch (Exception ignored) {
            } finally {
                // false means the run is not retried, even when the request failed. The next
                // periodic run tries again.
                jobFinished(parameters, false);
            }
        }, "flux-notices").start();
        // true tells the scheduler the work continues on the thread until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) { return true; }
}
