/*
 * Draws every placed noise widget from the snapshot's noise object. build chooses a first-open,
 * sign-in, error or noise view. noise shows the sound and play state and wires three controls as
 * ACTION_CLICK broadcasts to NoiseWidget with act "noise". NoiseWidget passes them to
 * MoWidget.click with a null kind, so they join the same action inbox as other widgets' taps.
 */
package ru.bravodex.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews

/**
 * Виджет «Шум»: звук из состояния снапшота `noise` ({sound, playing}) и кнопки
 * назад / играть-стоп / вперёд, которые ставят действия в очередь для JS.
 */
object Noise {
    /**
     * Only membership and the first entry are used here: a sound not in the list shows as the
     * first one.
     */
    val SOUNDS = listOf("white", "pink", "brown", "rain", "forest", "ocean", "creek", "fire", "thunder", "wind")

    fun renderAll(ctx: Context) {
        val mgr = AppWidgetManager.getInstance(ctx)
        // If the id lookup throws, there are no ids and nothing is drawn.
        val ids = try {
            mgr.getAppWidgetIds(ComponentName(ctx, NoiseWidget::class.java))
        } catch (e: Exception) {
            IntArray(0)
        }
        for (id in ids) {
            // A failure for one id is logged, and the remaining widgets are still updated.
            try {
                mgr.updateAppWidget(id, build(ctx, id))
            } catch (e: Exception) {
                Log.w("BravodexWidgets", "лаунчер не принял шум #$id", e)
            }
        }
    }

    private fun build(ctx: Context, id: Int): RemoteViews {
        val snap = Snap.load(ctx)
        val pal = Palette(ctx, snap, WSettings())
        val tx = Tx(ctx, snap)
        // A missing snapshot is checked before sign-in, so a first open never reads signedIn.
        if (snap == null)
            return Render.message(ctx, id, pal, tx, tx.get("first_open"), tx.get("open"), "bravodex://", R.drawable.mo_ic_sparkles)
        if (!snap.signedIn)
            return Render.message(ctx, id, pal, tx, tx.get("signin"), tx.get("open"), Links.get(snap, "app"), R.drawable.mo_ic_lock)
        // Any exception while drawing falls back to the error message instead of leaving the
        // widget stale.
        return try {
            noise(ctx, id, snap, pal, tx)
        } catch (e: Exception) {
            Log.w("BravodexWidgets", "не нарисовался шум #$id", e)
            Render.message(ctx, id, pal, tx, tx.get("error"), tx.get("open"), "bravodex://", R.drawable.mo_ic_sparkles)
        }
    }

    private fun noise(ctx: Context, id: Int, snap: Snap, pal: Palette, tx: Tx): RemoteViews {
        val o = snap.obj("noise")
        val sound = o?.optString("sound")?.takeIf { it in SOUNDS } ?: SOUNDS[0]
        // A missing noise object counts as not playing.
        val playing = o?.optBoolean("playing") ?: false

        val v = RemoteViews(ctx.packageName, R.layout.mo_w_noise)
        pal.background(v, R.id.mo_bg)
        v.setTextViewText(R.id.mo_title, tx.get("noise_title"))
        v.setTextViewText(R.id.mo_text, tx.get("noise_$sound"))
        v.setTextViewText(R.id.mo_subtitle, if (playing) tx.get("noise_playing") else "")
        pal.text(v, R.id.mo_title) { it.muted }
        pal.text(v, R.id.mo_text) { it.text }
        pal.text(v, R.id.mo_subtitle) { it.accent }
        pal.tint(v, R.id.mo_btn_a) { it.muted }
        pal.tint(v, R.id.mo_btn_c) { it.muted }
        pal.tint(v, R.id.mo_btn_b_bg) { it.accent }
        pal.tint(v, R.id.mo_btn_b_icon) { it.onAccent }
        v.setImageViewResource(R.id.mo_btn_b_icon, if (playing) R.drawable.mo_ic_stop else R.drawable.mo_ic_play)

        // While playing, the middle button sends "stop" and shows the stop icon; otherwise it
        // sends "play".
        val play = if (playing) "stop" else "play"
        listOf(Triple(R.id.mo_btn_a, "prev", Launch.SLOT_A), Triple(R.id.mo_btn_b, play, Launch.SLOT_B), Triple(R.id.mo_btn_c, "next", Launch.SLOT_C))
            .forEach { (view, value, slot) ->
                v.setOnClickPendingIntent(view, control(ctx, id, slot, value, sound))
                // The description key follows the value, for example noise_prev or noise_stop.
                v.setContentDescription(view, tx.get("noise_$value"))
            }
        // A tap anywhere outside the buttons opens the snapshot's noise link, using its own slot.
        v.setOnClickPendingIntent(R.id.mo_root, Launch.open(ctx, id, Launch.SLOT_BG, Links.get(snap, "noise")))
        return v
    }

    /** Broadcast [Launch.ACTION_CLICK] to the noise provider with the control's action. */
    private fun control(ctx: Context, id: Int, slot: Int, value: String, sound: String): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, Launch.code(id, slot),
            Intent(ctx, NoiseWidget::class.java).setAction(Launch.ACTION_CLICK)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtras(Launch.extras("act" to "noise", "value" to value, "target" to sound)),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}

/** Провайдер виджета «Шум»; его кнопки ставят действия в очередь, как тапы других виджетов. */
class NoiseWidget : AppWidgetProvider() {
    /**
     * With a null kind, "day" and "quote" taps return early in click. Inbox acts such as "noise"
     * are still queued.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action == Launch.ACTION_CLICK) MoWidget.click(ctx, null, intent) else super.onReceive(ctx, intent)
    }

    /**
     * The given ids are ignored; every noise widget is redrawn.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) = Noise.renderAll(ctx)
}
