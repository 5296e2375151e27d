package ru.bravodex.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.roundToInt

/** Bitmaps for RemoteViews, which cannot draw by themselves. */
object Draw {
    /** A rounded progress bar of [wDp]×[hDp]: the [track], then [fill] for [share] (0..1). */
    fun bar(ctx: Context, wDp: Float, hDp: Float, share: Double, track: Int, fill: Int): Bitmap {
        val d = ctx.resources.displayMetrics.density
        val w = (wDp * d).roundToInt().coerceAtLeast(1)
        val h = (hDp * d).roundToInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val r = h / 2f
        p.color = track
        c.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), r, r, p)
        val part = share.coerceIn(0.0, 1.0)
        if (part > 0.0) {
            p.color = fill
            c.drawRoundRect(RectF(0f, 0f, (w * part).toFloat().coerceAtLeast(h.toFloat()), h.toFloat()), r, r, p)
        }
        return bmp
    }

    /** [color] with its alpha set to [alpha] (0..255). */
    fun withAlpha(color: Int, alpha: Int): Int =
        Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
}
