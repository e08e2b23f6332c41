/*
 * Draws a fuel gauge as a partial circle centred in the view: five fraction labels on an inner
 * radius, a thin track arc, and six dashes whose combined span grows with the percent. setValue
 * clamps the input to 0..100 and passes it to ValueDriver, whose callback invalidates the view.
 * onDraw reads driver.value and driver.hasValue on each pass. Track and dash colours come from the
 * theme at draw time, so applyTheme only sets the text colour and redraws.
 */
package com.jalvabex.dashboard.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

// Arc showing remaining fuel, with 0..1 labels inside it.
// Degrees use android canvas convention: 0=right, angles increase clockwise (top is -90).
class FuelArcView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /** 0..100 percent. */
    private val driver = ValueDriver { invalidate() }

    private var theme: DashTheme = DashTheme.ALL[0]

    private val labels = arrayOf("0", "1/4", "1/2", "3/4", "1")
    private val startAngle = 101f   // left-most value ("0")
    private val sweepAngle = -77f   // opens up and around to the top ("1")

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.BUTT }
    private val segPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.BUTT }
    private val rect = RectF()

    fun applyTheme(t: DashTheme) { theme = t; textPaint.color = t.text; invalidate() }

    fun setValue(percent: Float) { driver.animateTo(percent.coerceIn(0f, 100f)) }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0 || h <= 0) return

        val radius = min(w, h) * 0.485f
        val cx = w / 2f; val cy = h / 2f

        // arc labels
        textPaint.textSize = radius * 0.088f
        val labelRadius = radius * 0.73f
        labels.forEachIndexed { i, lab ->
            val a = Math.toRadians((startAngle + sweepAngle * i / (labels.size - 1f)).toDouble())
            val tx = cx + labelRadius * cos(a).toFloat()
            // Adding a third of the text size lowers the baseline so the glyphs sit roughly
            // centred on the arc point.
            val ty = cy + labelRadius * sin(a).toFloat() + textPaint.textSize / 3f
            canvas.drawText(lab, tx, ty, textPaint)
        }

        // track arc
        val arcR = radius * 0.855f
        rect.set(cx - arcR, cy - arcR, cx + arcR, cy + arcR)
        val stroke = radius * 0.030f
        trackPaint.strokeWidth = stroke
        trackPaint.color = Colors.alpha(theme.text, 210)
        canvas.drawArc(rect, startAngle, sweepAngle, false, trackPaint)

        // 6 filled segments (red when low). Empty (no value yet) = blank track, no segments.
        val frac = (driver.value / 100f).coerceIn(0f, 1f)
        // Until the driver has a value, only the track shows; a near-zero fraction also draws no
        // dashes.
        if (driver.hasValue && frac > 0.001f) {
        segPaint.strokeWidth = stroke
        val nSeg = 6
        // Each slot covers one sixth of the filled sweep, and each dash fills 72% of its slot. At
        // 50%, slots are about -6.4 degrees, so the last dash ends near 64 degrees.
        val segSweep = sweepAngle * frac / nSeg
        // At 15% fuel or less, the dashes switch to the warning colour.
        segPaint.color = if (frac <= 0.15f) theme.warn else theme.needleColor
        for (i in 0 until nSeg) {
            canvas.drawArc(rect, startAngle + i * segSweep, segSweep * 0.72f, false, segPaint)
        }
        }
    }
}
