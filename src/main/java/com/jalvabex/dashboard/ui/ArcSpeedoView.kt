package com.jalvabex.dashboard.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Large open-arc gauge: a segmented value ring with tick numbers, a centered numeric
 * readout with its [unit], an optional caption, a dashed secondary ring below the
 * readout and an optional subtitle.
 */
class ArcSpeedoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var minValue = 0f
    private var maxValue = 100f
    private var majorStep = 20f
    /**
     * With this default, nothing is drawn in warn until configure passes a real redline.
     */
    private var redlineFrom = Float.MAX_VALUE
    private var unit = ""
    private var tickDivisor = 1f  // display ticks/numbers as value/divisor

    /** Draw only every Nth major tick number to avoid crowding on huge ranges. */
    private var labelSkip = 1

    private val driver = ValueDriver { invalidate() }

    fun configure(min: Float, max: Float, majorStep: Float, redlineFrom: Float, unit: String,
                  tickDivisor: Float = 1f, labelSkip: Int = 1) {
        this.minValue = min; this.maxValue = max; this.majorStep = majorStep
        this.redlineFrom = redlineFrom; this.unit = unit
        this.tickDivisor = tickDivisor; this.labelSkip = labelSkip
        // Resets the driver to min, so a new range does not start from the old reading.
        driver.jumpTo(min); invalidate()
    }

    private var secondary = 0f            // 0..1 fraction of the bottom ring lit
    private var secondaryCaption = ""     // caption under the readout
    private var theme: DashTheme = DashTheme.ALL[0]

    /** True → caption tinted COLD. */
    var cold = false
        set(value) { if (field != value) { field = value; invalidate() } }

    /** True → bottom ring drawn in the warn color and blinking. */
    var secondaryAlert = false

    private fun displayed(): Float = driver.value  // animated value

    private val segPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.BUTT }
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val hairPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /** The faint bottom-ring track, drawn under the fill. */
    private val dashTrackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val dashPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val arcRect = RectF()
    private var dashPathDim = -1f              // rebuild dash intervals when size changes
    private val startAngle = 170f
    private val sweepAngle = 200f

    fun applyTheme(t: DashTheme) {
        theme = t
        numberPaint.color = t.text
        valuePaint.color = t.accent
        labelPaint.color = t.textDim
        invalidate()
    }

    fun setValue(v: Float) {
        // Clamped so the animation never targets a value outside the dial.
        driver.animateTo(v.coerceIn(minValue, maxValue))
    }

    /** Bottom-ring fill fraction and the caption under the readout. */
    fun setSecondary(fraction: Float, caption: String) {
        secondary = fraction.coerceIn(0f, 1f); secondaryCaption = caption; invalidate()
    }

    /** Optional line under the bottom ring. */
    private var subtitle = ""
    fun setSubtitle(text: String) { subtitle = text; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0 || h <= 0) return
        val r = min(w * 0.36f, h * 0.52f)
        val cx = w / 2f; val cy = h * 0.56f
        // Needs maxValue != minValue. The value is clamped so an out-of-range reading pins to an
        // end of the dial.
        val vfrac = ((displayed() - minValue) / (maxValue - minValue))
            .coerceIn(0f, 1f)
        // Reference radius all sizes scale with. Example: r = 210 gives rRef = 500, so segments
        // are 29 px long and 10 px wide.
        val rRef = r / 0.42f    // reference radius all sizes scale with
        // Rebuild the dash effect only when the size changes, not on every animation frame. The
        // track shares the same effect object.
        if (dashPathDim != rRef) {
            dashPaint.pathEffect = DashPathEffect(floatArrayOf(0.038f * rRef, 0.030f * rRef), 0f)
            dashTrackPaint.pathEffect = dashPaint.pathEffect; dashPathDim = rRef
        }

        // ── 58 short segments sweeping the dial; accent up to the value, warn from redlineFrom on
        val segH = rRef * 0.058f
        segPaint.strokeWidth = rRef * 0.020f
        val segCount = 58
        // The inclusive range draws segCount + 1 lines, so both ends of the sweep get a segment.
        for (i in 0..segCount) {
            val t = i.toFloat() / segCount
            val a = Math.toRadians((startAngle + sweepAngle * t).toDouble())
            val cosv = cos(a).toFloat(); val sinv = sin(a).toFloat()
            val lit = t <= vfrac
            // Hot depends on the segment's own scale position, not on the reading, and it takes
            // priority over lit.
            val hot = (minValue + (maxValue - minValue) * t) >= redlineFrom
            segPaint.color = when {
                hot -> theme.warn
                lit -> lerp(theme.accent, theme.accentAlt, t)
                else -> theme.dial
            }
            // Alpha is set after color because setting the color also replaces its alpha.
            segPaint.alpha = if (lit) 255 else 130
            val rOuter = r; val rInner = r - segH
            canvas.drawLine(cx + cosv * rOuter, cy + sinv * rOuter,
                cx + cosv * rInner, cy + sinv * rInner, segPaint)
        }
        // Glowing dot marking the current value on the segment ring.
        val dotAngle = Math.toRadians((startAngle + sweepAngle * vfrac).toDouble())
        val dotCos = cos(dotAngle).toFloat(); val dotSin = sin(dotAngle).toFloat()
        val dotR = r - segH / 2f
        val dotX = cx + dotCos * dotR; val dotY = cy + dotSin * dotR
        // Color first, then alpha, for the same reason as the segments.
        glowPaint.color = theme.accent; glowPaint.alpha = 70
        canvas.drawCircle(dotX, dotY, 0.062f * rRef, glowPaint)
        glowPaint.alpha = 255
        canvas.drawCircle(dotX, dotY, 0.033f * rRef, glowPaint)
        // Thin hairline arc just inside the segments, in the warn color.
        hairPaint.strokeWidth = rRef * 0.006f
        hairPaint.color = theme.warn; hairPaint.alpha = 130
        val hairR = r - segH - rRef * 0.018f
        arcRect.set(cx - hairR, cy - hairR, cx + hairR, cy + hairR)
        // Overhangs the segment sweep by 4° at each end.
        canvas.drawArc(arcRect, startAngle - 4f, sweepAngle + 8f, false, hairPaint)

        // ── Major tick numbers (fit comfortably inside the ring) ──
        val numberHeight = rRef * 0.05f
        val numberRadius = r - segH - numberHeight
        // Five minor steps per major step. Example: 0..100 with majorStep 20 gives tickStep 4 and
        // totalTicks 25, so numbers are drawn at 0, 20 … 100.
        val tickStep = majorStep / 5f
        // Truncates, so a trailing partial step past the last whole tickStep gets no tick.
        val totalTicks = ((maxValue - minValue) / tickStep).toInt()
        // Text size comes from the widest expected label (the max value after tickDivisor) and the
        // arc room between the labels actually drawn.
        ScaleText.fit(numberPaint, String.format("%.0f", maxValue / tickDivisor),
            ScaleText.arcRoom(numberRadius, sweepAngle, majorStep * labelSkip, maxValue - minValue),
            rRef * 0.056f)
        // Numbers only (the outer ring already marks the scale). Skip labels when crowded so
        // big ranges stay legible.
        for (i in 0..totalTicks) {
            // Only majors are labeled, and only every labelSkip-th one. With labelSkip 2 the
            // example above shows 0, 40, 80.
            if (i % 5 != 0 || (i / 5) % labelSkip != 0) continue
            val v = minValue + i * tickStep
            val frac = (v - minValue) / (maxValue - minValue)
            val ang = Math.toRadians((startAngle + sweepAngle * frac).toDouble())
            numberPaint.color = if (v >= redlineFrom) theme.warn else theme.text
            canvas.drawText(String.format("%.0f", v / tickDivisor),
                cx + cos(ang).toFloat() * numberRadius, cy + sin(ang).toFloat() * numberRadius +
                    numberPaint.textSize / 3f, numberPaint)
        }

        // ── Center readout: huge number, unit ──
        valuePaint.textSize = rRef * 0.20f
        val valueBaseline = cy - r * 0.06f
        // Until the driver has a value, the readout shows "--" instead of a number.
        val labelText = if (driver.hasValue) String.format("%.0f", displayed()) else "--"
        canvas.drawText(labelText, cx, valueBaseline, valuePaint)
        // The color is reset here because the caption and subtitle below reuse labelPaint with
        // other colors.
        labelPaint.color = theme.textDim
        labelPaint.textSize = rRef * 0.068f
        canvas.drawText(unit, cx, valueBaseline + rRef * 0.082f, labelPaint)

        // Large caption just below the centered digits.
        if (secondaryCaption.isNotEmpty()) {
            // Tinted COLD so a cold reading reads at a glance.
            labelPaint.color = if (cold) DashTheme.COLD else theme.accent
            labelPaint.textSize = rRef * 0.105f
            canvas.drawText(secondaryCaption, cx, valueBaseline + rRef * 0.190f, labelPaint)
        }

        // ── Dashed secondary ring below the readout ──
        val ringRadius = r * 0.72f
        arcRect.set(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius)
        // -110° sweep from 145°: the open lower arc, filled from its left end.
        val ringWidth = rRef * 0.026f
        dashTrackPaint.strokeWidth = ringWidth; dashTrackPaint.color = theme.dial; dashTrackPaint.alpha = 150
        canvas.drawArc(arcRect, 145f, -110f, false, dashTrackPaint)
        // Near-zero fractions draw no fill, only the track.
        if (secondary > 0.004f) {
            // Alert state blinks.
            val blinkOn = secondaryAlert && (SystemClock.uptimeMillis() / 250L) % 2L == 0L
            dashPaint.strokeWidth = ringWidth
            dashPaint.color = if (secondaryAlert) theme.warn else theme.accent
            dashPaint.alpha = if (secondaryAlert && !blinkOn) 120 else 255
            // The fill sweeps counterclockwise from the left end. Example: secondary 0.5 gives
            // -55°, ending at the bottom center (90°).
            canvas.drawArc(arcRect, 145f, -110f * secondary, false, dashPaint)
            // Redraws keep coming while the alert is on and the fill is visible. Setting
            // secondaryAlert does not itself redraw, so the blink starts on the next draw.
            if (secondaryAlert) postInvalidateDelayed(120)    // keeps the blink running
        }

        // Optional subtitle just above the bottom of the ring arc
        if (subtitle.isNotEmpty()) {
            labelPaint.color = theme.textDim
            labelPaint.textSize = rRef * 0.052f
            canvas.drawText(subtitle, cx, cy + ringRadius - rRef * 0.05f, labelPaint)
        }
    }

    /**
     * Blends each channel separately, and the result is always opaque. Example: red 0 to 200 at t
     * = 0.5 gives 100.
     */
    private fun lerp(a: Int, b: Int, t: Float): Int {
        val f = t.coerceIn(0f, 1f)
        val r = (Color.red(a) + (Color.red(b) - Color.red(a)) * f).toInt()
        val g = (Color.green(a) + (Color.green(b) - Color.green(a)) * f).toInt()
        val bl = (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f).toInt()
        return Color.rgb(r, g, bl)
    }
}
