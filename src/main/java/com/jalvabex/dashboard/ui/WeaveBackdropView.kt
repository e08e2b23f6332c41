package com.jalvabex.dashboard.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/**
 * Raked backdrop: twenty-six heavy lines, each paired with a hairline, over
 * a compressed accent pool. Per-screen accent from [DashTheme].
 */
class WeaveBackdropView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var accent: Int = 0xFFFFAE1A.toInt()
    private var shaderKey = -1f
    private val stripePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.BUTT }
    private val poolPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * -1 can never equal w + h, so the next draw rebuilds the shaders with the new accent.
     */
    fun applyTheme(t: DashTheme) { accent = t.accent; shaderKey = -1f; invalidate() }

    /** A new size with the same w + h (width and height swapped) also rebuilds the shaders. */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { shaderKey = -1f }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Also keeps RadialGradient from getting a zero radius, which it rejects.
        if (w <= 0f || h <= 0f) return
        // Shaders are rebuilt only when the size key or the theme changes.
        if (shaderKey != w + h) {
            poolPaint.shader = RadialGradient(w / 2f, h * 0.94f, w * 0.62f,
                intArrayOf(Colors.alpha(accent, 40), Colors.alpha(accent, 14), Colors.alpha(accent, 0)),
                floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
            stripePaint.shader = LinearGradient(0f, 0f, 0f, h,
                intArrayOf(Colors.alpha(accent, 8), Colors.alpha(accent, 20), Colors.alpha(accent, 54), Colors.alpha(accent, 16)),
                floatArrayOf(0f, 0.4f, 0.82f, 1f), Shader.TileMode.CLAMP)
            shaderKey = w + h
        }
        // Compressed pool near the bottom, held to its footprint.
        canvas.save()
        // Squashes the circle vertically about its own centre, so the pool stays centred at h *
        // 0.94 and its vertical radius becomes w * 0.26.
        canvas.scale(1f, 0.42f, w / 2f, h * 0.94f)
        canvas.drawCircle(w / 2f, h * 0.94f, w * 0.62f, poolPaint)
        canvas.restore()
        // Rakes: heavy warp, hair weft, the sett between.
        val step = w / PAIRS; val rake = h * RAKE
        // Starting one rake to the left lets the slanted lines cover the bottom-left corner. The
        // top end is x + rake, so the first line's top lands at 0.
        var x = -rake
        while (x < w + step) {
            // One paint serves both lines, so the width is set before each draw.
            stripePaint.strokeWidth = (w * HEAVY).coerceAtLeast(1f)
            canvas.drawLine(x + rake, 0f, x, h, stripePaint)
            stripePaint.strokeWidth = (w * HAIR).coerceAtLeast(1f)
            val gap = x + step * 0.42f
            canvas.drawLine(gap + rake, 0f, gap, h, stripePaint)
            x += step
        }
    }

    private companion object {
        const val PAIRS = 26f
        const val RAKE = 0.34f
        const val HEAVY = 0.0068f
        const val HAIR = 0.0016f
    }
}
