package com.jalvabex.dashboard.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.ceil

/** Segmented "LED ladder": [count] rounded bars filling bottom-up, lit through [fraction] of the range. */
object Ladder {
    // Default colours; callers can override.
    val LIT = 0xFFFFB61E.toInt()       // amber
    val UNLIT = 0xFF6A6E70.toInt()     // grey

    fun draw(canvas: Canvas, paint: Paint, box: RectF, count: Int, fraction: Float,
             gap: Float = 0.27f, lit: Int = LIT, unlit: Int = UNLIT) {
        val step = box.height() / count
        val barH = step * (1f - gap)
        // Uses ceil so any nonzero fraction lights at least one bar. For example, 0.31 of 10
        // lights 4.
        val litCount = ceil(fraction.coerceIn(0f, 1f) * count).toInt()
        val radius = barH * 0.16f
        for (i in 0 until count) {
            // i=0 is the bottom bar. The gap is left above each bar, inside its step.
            val bottom = box.bottom - i * step
            paint.color = if (i < litCount) lit else unlit
            canvas.drawRoundRect(box.left, bottom - barH, box.right, bottom, radius, radius, paint)
        }
    }
}
