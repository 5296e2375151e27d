package ru.bravodex.widgets

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Будильники перерисовки: в местную полночь (и разбудить JS) и в конце помидора.
 */
object Clock {
    const val MIDNIGHT = "ru.bravodex.widgets.MIDNIGHT"
    const val POMODORO_END = "ru.bravodex.widgets.POMODORO_END"

    /** Sets the alarm for the next local midnight; setting it again replaces it. */
    fun ensure(ctx: Context) {
        set(ctx, 1, MIDNIGHT, Days.cal(Days.plus(Days.today(), 1)).timeInMillis)
    }

    /** Redraws the widgets at [at], the running pomodoro's end (wall-clock ms). */
    fun pomodoroEnd(ctx: Context, at: Long) {
        set(ctx, 2, POMODORO_END, at)
    }

    private fun set(ctx: Context, code: Int, action: String, at: Long) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pi = PendingIntent.getBroadcast(ctx, code, Intent(ctx, Receiver::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        am.set(AlarmManager.RTC, at, pi)
    }

    class Receiver : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // Render.all sets the next midnight again.
            Render.all(ctx)
            if (intent.action == MIDNIGHT) JsJob.schedule(ctx, "midnight")
        }
    }
}
