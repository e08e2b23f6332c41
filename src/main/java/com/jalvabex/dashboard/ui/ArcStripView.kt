package com.jalvabex.dashboard.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/**
 * Shallow arc-shaped bar: a dimmed track, a fill growing from the left end toward
 * the right, and three tick marks at the ends and the middle. [sag] sets how deep
 * the arc bends.
 */
class ArcStripView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var minValue = 0f
    private var maxValue = 100f
    private val driver = ValueDriver { invalidate() }

    var sag = 0.55f

    /** True → fill drawn in the warn color instead of ok. */
    var low = false
        set(value) { if (field != value) { field = value; invalidate() } }

    private var theme: DashTheme = DashTheme.ALL[0]
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val box = RectF()

    fun configure(min: Float, max: Float) {
        this.minValue = min; this.maxValue = max
        driver.jumpTo(min)
        invalidate()
    }

    fun applyTheme(t: DashTheme) {
        theme = t
        invalidate()
    }

    fun setValue(v: Float) {
        driver.animateTo(v.coerceIn(minValue, maxValue))
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0 || h <= 0) return
        val thick = h * THICK
        val cx = w / 2f
        val halfThick = thick / 2f
        val halfChord = cx - halfThick
        val depth = (h - thick) * sag
        // Too narrow or too flat to form an arc, so nothing is drawn.
        if (halfChord <= 0 || depth <= 0) return
        // Circle through both ends of the chord whose lowest point sits at the bottom edge.
        val radius = (halfChord * halfChord + depth * depth) / (depth * 2f)
        // The center sits above the view, so the arc's lowest point is half a stroke above the
        // bottom edge.
        val cy = h - halfThick - radius
        // Example: 100 / 260 gives about 22.6°. The arc is drawn symmetric about 90°, the bottom.
        val halfAngle = Math.toDegrees(Math.asin((halfChord / radius).toDouble())).toFloat()
        box.set(cx - radius, cy - radius, cx + radius, cy + radius)
        paint.strokeWidth = thick
        paint.color = Colors.darken(theme.accent, 0.3f)
        canvas.drawArc(box, 90f - halfAngle, halfAngle * 2f, false, paint)
        // Needs maxValue != minValue.
        val frac = ((driver.value - minValue) / (maxValue - minValue)).coerceIn(0f, 1f)
        if (frac > 0.005f) {
            paint.color = if (low) theme.warn else theme.ok
            // Starts at the left end (90° + halfAngle) and sweeps negatively toward the right.
            canvas.drawArc(box, halfAngle + 90f, -halfAngle * 2f * frac, false, paint)
        }
        paint.strokeWidth = 0.22f * thick
        paint.color = Colors.alpha(theme.text, 190)
        for (i in 0 until 3) {
            // Ticks at the left end, the middle (90°) and the right end.
            val a = Math.toRadians((halfAngle + 90f - i * halfAngle).toDouble())
            val cosv = cos(a).toFloat()
            val sinv = sin(a).toFloat()
            val tickLen = 0.62f * thick
            // Ticks reach 0.62 thick on each side of the centerline, so they stick out past the
            // 0.5-thick stroke.
            val rInner = radius - tickLen
            val rOuter = tickLen + radius
            canvas.drawLine(cosv * rInner + cx, rInner * sinv + cy, cx + cosv * rOuter, cy + sinv * rOuter, paint)
        }
    }

    private companion object {
        /** Stroke thickness as a fraction of the view height. */
        const val THICK = 0.34f
    }
}
