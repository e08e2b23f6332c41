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
 * Semicircular sweep gauge (180°): dial arc, sparse major ticks, finer subdivision marks (length-only), numbers only on
 * major ticks, needle with hub, centred value text.
 */
class HalfGaugeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var minValue = 0f
    private var maxValue = 100f
    private var majorStep = 10f          // unlabelled subticks between majors = majorStep / 5
    private var label = ""
    private var unit = ""
    private var decimals = 0
    private var labelSkip = 1            // print every Nth major tick's number (ticks/lines stay; only labels thin out)

    private val driver = ValueDriver { invalidate() }
    private val displayed: Float get() = driver.value

    private var theme: DashTheme = DashTheme.ALL[1]

    private val dialPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val needlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private val hubPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    private val arcRect = RectF()

    init { applyTheme(theme) }

    /** [labelSkip]: print only every Nth major tick's NUMBER (ticks, subdivision lines, needle precision unaffected) — for wide
     *  ranges the numbers would otherwise crowd the arc: e.g. 0-5000 @ step 1000 with labelSkip=2 shows only 0,2000,4000. */
    fun configure(min: Float, max: Float, majorStep: Float, label: String, unit: String, decimals: Int = 0, labelSkip: Int = 1) {
        minValue = min; maxValue = max; this.majorStep = majorStep
        this.label = label; this.unit = unit; this.decimals = decimals; this.labelSkip = labelSkip
        // Starts the displayed value at the new minimum so it is inside the new range.
        driver.jumpTo(min)
        invalidate()
    }

    fun applyTheme(t: DashTheme) {
        theme = t
        dialPaint.color = t.dial
        needlePaint.color = t.accent
        hubPaint.color = t.text
        numberPaint.color = t.textDim
        valuePaint.color = t.text
        labelPaint.color = t.textDim
        invalidate()
    }

    /**
     * Clamped so the needle never leaves the arc; angleFor would map out-of-range values past 180°
     * or 360°.
     */
    fun setValue(v: Float) { driver.animateTo(v.coerceIn(minValue, maxValue)) }

    // 180° arc opening upward: value min at 180°, increasing clockwise through 270° (top) to 360° (= 0°).
    private fun angleFor(v: Float): Float = (v - minValue) * 180f / (maxValue - minValue) + 180f

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0 || h <= 0) return
        // Dial radius bounded by both the half width AND the vertical room below the hub.
        val cx = w / 2f
        // Example: w=1000, h=400 gives r=min(480, 296)=296 and cy=340, so the arc top sits at
        // y=44, clear of the top edge.
        val r = minOf(cx * 0.96f, h * 0.74f)
        // Hub above the box bottom so the arc sits clear of the edge.
        val cy = h * 0.85f

        val stroke = r * 0.090f
        // This is the subtick spacing, not the major step. For example, majorStep 10 gives a mark
        // every 2.
        val tickStep = majorStep / 5f
        dialPaint.strokeWidth = stroke
        arcRect.set(cx - r, cy - r, cx + r, cy + r)
        if (theme.glow) {
            // The glow is drawn before the dial so the dial stroke sits on top of it.
            glowPaint.color = theme.accent; glowPaint.alpha = 30; glowPaint.strokeWidth = stroke * 2.2f
            canvas.drawArc(arcRect, 180f, 180f, false, glowPaint)
        }
        canvas.drawArc(arcRect, 180f, 180f, false, dialPaint)

        // One pass over all subticks; every 5th is a major tick (longer, thicker, optionally numbered).
        val totalTicks = ((maxValue - minValue) / tickStep).toInt()

        numberPaint.textSize = r * 0.170f
        // The range is inclusive, so the max mark is drawn when the range divides evenly. toInt
        // drops any partial last step. For example, 0-100 at step 10 gives 51 marks, with majors
        // at i=0,5,...,50.
        for (i in 0..totalTicks) {
            val v = minValue + i * tickStep
            val isMajor = i % 5 == 0
            // Screen y grows downward, so angles run clockwise and 270° points straight up, where
            // sin is -1.
            val a = Math.toRadians(angleFor(v).toDouble())
            val cosA = cos(a).toFloat(); val sinA = sin(a).toFloat()
            val r1 = r - stroke * 0.8f
            val r2 = r1 - r * (if (isMajor) 0.14f else 0.07f)
            tickPaint.color = theme.textDim
            tickPaint.strokeWidth = r * (if (isMajor) 0.022f else 0.011f)
            canvas.drawLine(cx + r1 * cosA, cy + r1 * sinA, cx + r2 * cosA, cy + r2 * sinA, tickPaint)

            // i / 5 is the index of the major tick. labelSkip must be at least 1, because 0 makes
            // the Int modulo throw ArithmeticException.
            if (isMajor && (i / 5) % labelSkip == 0) {
                // The number sits just inside the inner end of the tick. Adding a third of the
                // text size lowers the baseline so the glyphs look vertically centred on that
                // point.
                val rn = r2 - numberPaint.textSize * 0.62f
                // Tick numbers always print with no decimals, whatever the configured decimals
                // are.
                canvas.drawText("%.0f".format(v), cx + rn * cosA, cy + rn * sinA + numberPaint.textSize / 3f, numberPaint)
            }
        }

        val a = Math.toRadians(angleFor(displayed).toDouble())
        needlePaint.strokeWidth = r * 0.035f
        canvas.drawLine(cx, cy, cx + r * 0.78f * cos(a).toFloat(), cy + r * 0.78f * sin(a).toFloat(), needlePaint)
        canvas.drawCircle(cx, cy, r * 0.060f, hubPaint)

        // Value + unit centred in the hole under the arc; precision follows the configured decimals.
        valuePaint.textSize = r * 0.240f
        // A space is appended even when unit is empty.
        canvas.drawText(readout() + " " + unit, cx, cy - r * 0.34f, valuePaint)
        labelPaint.textSize = r * 0.150f
        canvas.drawText(label, cx, cy - r * 0.12f, labelPaint)
    }

    /**
     * Shows "--" until the driver has had a value.
     */
    private fun readout(): String = if (driver.hasValue) "%.${decimals}f".format(displayed) else "--"
}
