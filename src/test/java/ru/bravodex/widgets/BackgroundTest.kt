/*
 * Checks the background work under Robolectric. JsJobService must run the app's headless JS task
 * and report the job finished, and a stopped job must end at once without rescheduling. The
 * midnight alarm must redraw widgets, queue a JS job and leave tomorrow's midnight armed. A
 * running pomodoro's alarm at its deadline must redraw it. Each test starts from Host.reset, and
 * idle() drains the main looper so that posted work runs before the assertions.
 */
package ru.bravodex.widgets

import android.app.AlarmManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import com.facebook.react.jstasks.HeadlessJsTaskContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.bravodex.app.MainApplication

/** The background work: the JS job and the alarms. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @Before
    fun setUp() = Host.reset()

    /** The parameters that JobScheduler hands a job queued with [reason]. */
    private fun params(reason: String): JobParameters {
        val extras = PersistableBundle().apply { putString("reason", reason) }
        // JobParameters has no public constructor, so the test takes the constructor with the most
        // parameters through reflection and fills the parameters by type: the extras bundle
        // carries the reason, every int gets 1, booleans get false and any other type gets null.
        val c = JobParameters::class.java.declaredConstructors.maxByOrNull { it.parameterCount }!!
        val args = c.parameterTypes.map {
            when (it) {
                PersistableBundle::class.java -> extras
                Bundle::class.java -> Bundle()
                Int::class.javaPrimitiveType -> 1
                Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        }
        return c.newInstance(*args.toTypedArray()) as JobParameters
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun theJobRunsTheHeadlessTaskAndFinishesWhenItEnds() {
        val first = Robolectric.setupService(JsJobService::class.java)
        // Returning true means the work goes on after onStartJob returns, so the job only counts
        // as finished once the looper has run.
        assertTrue(first.onStartJob(params("action")))
        assertFalse(shadowOf(first).isJobFinished)
        idle()
        assertTrue(shadowOf(first).isJobFinished)
        // The job ended normally, so it asks for no retry.
        assertFalse(shadowOf(first).isRescheduleNeeded)
        // The React context is up now: the next job starts its task in it.
        val second = Robolectric.setupService(JsJobService::class.java)
        second.onStartJob(params("midnight"))
        idle()
        assertTrue(shadowOf(second).isJobFinished)
        // The second job reuses the React context the first one created. Both tasks are checked by
        // key and reason in start order, and the first task's timeout is 25 seconds.
        val react = (Host.ctx as MainApplication).reactHost.currentReactContext!!
        val tasks = HeadlessJsTaskContext.getInstance(react).started
        assertEquals(listOf("BravodexWidgetTask:action", "BravodexWidgetTask:midnight"), tasks.map { it.taskKey + ":" + it.data["reason"] })
        assertEquals(25_000L, tasks[0].timeout)
    }

    @Test
    fun aStoppedJobFinishesAtOnce() {
        val job = Robolectric.setupService(JsJobService::class.java)
        job.onStartJob(params("refresh"))
        // Returning false tells the scheduler not to retry the stopped job.
        assertFalse(job.onStopJob(params("refresh")))
        assertTrue(shadowOf(job).isJobFinished)
        idle()
        assertFalse(shadowOf(job).isRescheduleNeeded)
    }

    @Test
    fun midnightRedrawsWakesJsAndSetsTheNextMidnight() {
        val id = Host.place(StepsWidget::class.java)
        Host.write()
        val am = shadowOf(Host.ctx.getSystemService(AlarmManager::class.java)!!)
        // Exactly one alarm must be set for the start of tomorrow. The stored snapshot changes
        // only after that alarm is found, so the 9,000 shown afterwards comes from the redraw that
        // the alarm triggers.
        val midnight = am.scheduledAlarms.single { it.triggerAtTime == Days.cal(Host.day(1)).timeInMillis }
        Store.writeSnapshot(Host.ctx, Host.snapshot { getJSONObject("steps").put("steps", 9000) }.toString())
        am.fireAlarm(midnight)
        idle()
        assertTrue(Host.shown(id).contains("9,000"))
        val jobs = Host.ctx.getSystemService(JobScheduler::class.java)!!.allPendingJobs
        assertTrue(jobs.any { it.extras.getString("reason") == "midnight" })
        // After the alarm has fired, an alarm at tomorrow's midnight must still be set.
        assertTrue(am.scheduledAlarms.any { it.triggerAtTime == Days.cal(Host.day(1)).timeInMillis })
    }

    @Test
    fun aRunningPomodoroRedrawsAtItsEnd() {
        val id = Host.place(PomodoroWidget::class.java)
        val end = System.currentTimeMillis() + 600_000
        // The deadline is 10 minutes ahead, and writing a snapshot whose state is run must set an
        // alarm at exactly that time.
        Host.write(Host.snapshot { getJSONObject("pomodoro").put("state", "run").put("deadline", end) })
        val am = shadowOf(Host.ctx.getSystemService(AlarmManager::class.java)!!)
        // The stored snapshot goes back to the example one, so the redraw at the deadline shows
        // the idle 25:00 face.
        Store.writeSnapshot(Host.ctx, Host.snapshot().toString())
        am.fireAlarm(am.scheduledAlarms.single { it.triggerAtTime == end })
        idle()
        assertEquals("Pomodoro | 25:00 | Ready to start", Host.shown(id))
    }
}
