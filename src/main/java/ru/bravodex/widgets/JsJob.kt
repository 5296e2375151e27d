package ru.bravodex.widgets

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import android.util.Log

/**
 * Разбудить JS, когда приложение не открыто: Headless JS запускается
 * через JobService ([JsJobService]).
 */
object JsJob {
    const val TASK_KEY = "BravodexWidgetTask"
    /**
     * Job ids run from BASE_ID to BASE_ID + 15, one per slot.
     */
    private const val BASE_ID = 0x4D4F0000
    private const val REFRESH_GAP_MS = 20L * 60 * 1000

    /** Ставит обновление, только если с прошлого прошло не меньше [REFRESH_GAP_MS]. */
    fun maybeRefresh(ctx: Context) {
        // Both refresh and midnight jobs update last_refresh, so either one restarts this
        // 20-minute gap.
        if (System.currentTimeMillis() - Store.getLong(ctx, "last_refresh") >= REFRESH_GAP_MS) {
            schedule(ctx, "refresh")
        }
    }

    fun schedule(ctx: Context, reason: String) {
        // Without a scheduler service nothing is scheduled and last_refresh stays unchanged.
        val scheduler = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
        // Свой id на каждый запрос из 16 слотов по кругу.
        val slot = Store.nextCounter(ctx, "job_counter") % 16
        val extras = PersistableBundle()
        extras.putString("reason", reason)

        fun builder(): JobInfo.Builder =
            JobInfo.Builder(BASE_ID + slot, ComponentName(ctx, JsJobService::class.java))
                .setExtras(extras)

        // Плановые обновления могут подождать до 5 с, остальное — сразу.
        val deferIfNoNetwork = reason == "refresh" || reason == "midnight"

        // Action from widget is user-initiated. On Android 12+, request expedited
        // treatment; if it is not accepted, fall back to a regular job.
        var result = JobScheduler.RESULT_FAILURE
        // Expedited jobs exist only from API 31, and only these three reasons ask for them.
        if ((reason == "action" || reason == "added" || reason == "settings") && Build.VERSION.SDK_INT >= 31) {
            try {
                result = scheduler.schedule(builder().setExpedited(true).build())
            } catch (_: Exception) { /* дальше обычная попытка */ }
        }
        // Also reached when the expedited attempt threw or was refused, so a regular job still
        // runs.
        if (result != JobScheduler.RESULT_SUCCESS) {
            try {
                scheduler.schedule(
                    builder()
                        .setOverrideDeadline(if (deferIfNoNetwork) 5000 else 0)
                        .build()
                )
            } catch (e: Exception) {
                Log.w("BravodexWidgets", "фоновая задача не поставилась", e)
            }
        }
        if (reason == "refresh" || reason == "midnight") {
            // Stamped when the job is scheduled, even if it later fails to run.
            Store.putLong(ctx, "last_refresh", System.currentTimeMillis())
        }
    }
}
