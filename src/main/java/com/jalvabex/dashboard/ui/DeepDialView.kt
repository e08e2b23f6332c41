package com.jalvabex.dashboard.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/**
 * A deep-set dial: a dark bowl under a thick bezel, the scale printed on the bowl's floor, a long
 * needle and the reading in a window at the bottom. The custom layouts' "Deep dial".
 */
class DeepDialView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val driver = ValueDriver { invalidate() }

    /** Cold engine: needle and reading drawn in [DashTheme.COLD]. */
    var cold = false
        set(v) { if (field != v) { field = v; invalidate() } }

    /** Blink the bezel while the displayed value is at or above the redline. */
    var redlineBlink = false

    private var theme: DashTheme = DashTheme.ALL[0]
    private var minValue = 0f
    private var maxValue = 100f
    private var majorStep = 20f
    private var redlineFrom = Float.MAX_VALUE
    private var tickDivisor = 1f
    private var labelSkip = 1
    private var label = ""
    private var unit = ""

    private val startAngle = 135f   // 270° sweep, open at the bottom
    private val sweepAngle = 270f

    private val bezelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val bowlPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val redPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private val needlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private val hubPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; isFakeBoldText = true }
    private val rect = RectF()
    // The bowl's shading depends on size and theme, so it is rebuilt only when either changes.
    private var shaderW = -1f
    private var shaderH = -1f

    /** Sets the scale; label values are divided by [tickDivisor] and every [labelSkip]th major is numbered. */
    fun configure(min: Float, max: Float, majorStep: Float, redlineFrom: Float, label: String, unit: String,
                  tickDivisor: Float = 1f, labelSkip: Int = 1) {
        minValue = min; maxValue = max; this.majorStep = majorStep
        this.redlineFrom = redlineFrom; this.label = label; this.unit = unit
        this.tickDivisor = tickDivisor; this.labelSkip = labelSkip.coerceAtLeast(1)
        // Start on the new minimum rather than easing across from the old scale.
        driver.jumpTo(min)
        invalidate()
    }

    /** Re-colours the dial with [t]. */
    fun applyTheme(t: DashTheme) {
        theme = t
        shaderW = -1f
        invalidate()
    }

    /** Animate toward [v], kept on the scale. */
    fun setValue(v: Float) {
        driver.animateTo(v.coerceIn(minValue, maxValue))
    }

    private fun angleFor(v: Float): Float =
        startAngle + sweepAngle * ((v - minValue) / (maxValue - minValue)).coerceIn(0f, 1f)

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        val s = minOf(w, h)
        val cx = w / 2f; val cy = h / 2f
        val r = s * 0.47f
        val bezel = r * 0.12f
        val bowl = r - bezel
        val v = driver.value
        val over = redlineFrom < maxValue && v >= redlineFrom

        if (shaderW != w || shaderH != h) {
            shaderW = w; shaderH = h
            // Lighter in the middle, falling to black at the rim: the floor of a deep bowl.
            bowlPaint.shader = RadialGradient(cx, cy, bowl, intArrayOf(Colors.lerp(theme.dial, theme.background, 0.3f),
                theme.background, 0xFF000000.toInt()), floatArrayOf(0f, 0.75f, 1f), Shader.TileMode.CLAMP)
        }
        canvas.drawCircle(cx, cy, bowl, bowlPaint)

        // Bezel: the blinking redline alert takes the warn colour on alternate 250 ms phases.
        val blinkOn = redlineBlink && over && (SystemClock.uptimeMillis() / 250L) % 2L == 0L
        bezelPaint.color = if (blinkOn) theme.warn else Colors.darken(theme.dial, 0.8f)
        bezelPaint.strokeWidth = bezel
        canvas.drawCircle(cx, cy, r - bezel / 2f, bezelPaint)
        bezelPaint.color = Colors.alpha(theme.accent, 90)
        bezelPaint.strokeWidth = s * 0.006f
        canvas.drawCircle(cx, cy, bowl, bezelPaint)

        // Redline band along the scale's outer edge.
        val tickOut = bowl * 0.93f
        if (redlineFrom < maxValue) {
            redPaint.color = Colors.alpha(theme.warn, 200)
            redPaint.strokeWidth = bowl * 0.05f
            rect.set(cx - tickOut, cy - tickOut, cx + tickOut, cy + tickOut)
            val a0 = angleFor(redlineFrom)
            canvas.drawArc(rect, a0, startAngle + sweepAngle - a0, false, redPaint)
        }

        // Ticks: five fine steps per major; majors longer and numbered.
        val fine = majorStep / 5f
        val ticks = if (fine > 0f) ((maxValue - minValue) / fine).toInt() else 0
        val numberR = bowl * 0.66f
        ScaleText.fit(numberPaint, String.format("%.0f", maxValue / tickDivisor),
            ScaleText.arcRoom(numberR, sweepAngle, majorStep * labelSkip, maxValue - minValue), s * 0.075f)
        for (i in 0..ticks) {
            val tv = minValue + i * fine
            val major = i % 5 == 0
            val a = Math.toRadians(angleFor(tv).toDouble())
            val ca = cos(a).toFloat(); val sa = sin(a).toFloat()
            val tIn = tickOut - bowl * (if (major) 0.14f else 0.07f)
            tickPaint.color = if (tv >= redlineFrom) theme.warn else if (major) theme.text else theme.textDim
            tickPaint.strokeWidth = s * (if (major) 0.012f else 0.006f)
            canvas.drawLine(cx + ca * tickOut, cy + sa * tickOut, cx + ca * tIn, cy + sa * tIn, tickPaint)
            if (major && (i / 5) % labelSkip == 0) {
                numberPaint.color = if (tv >= redlineFrom) theme.warn else theme.text
                canvas.drawText(String.format("%.0f", tv / tickDivisor), cx + ca * numberR,
                    cy + sa * numberR + numberPaint.textSize / 3f, numberPaint)
            }
        }

        // Label and unit above the hub.
        textPaint.color = theme.textDim
        textPaint.textSize = s * 0.055f
        canvas.drawText(label, cx, cy - bowl * 0.32f, textPaint)

        // Reading in the bottom window.
        valuePaint.color = if (cold) DashTheme.COLD else if (over) theme.warn else theme.text
        valuePaint.textSize = s * 0.12f
        val reading = if (driver.hasValue) String.format("%.0f", v) else "--"
        canvas.drawText(reading, cx, cy + bowl * 0.62f, valuePaint)
        textPaint.textSize = s * 0.045f
        canvas.drawText(unit, cx, cy + bowl * 0.78f, textPaint)

        // Needle, with a glow on designs that have one, then the hub.
        val a = Math.toRadians(angleFor(v).toDouble())
        val ca = cos(a).toFloat(); val sa = sin(a).toFloat()
        val tip = bowl * 0.9f; val tail = bowl * 0.15f
        if (theme.glow) {
            needlePaint.color = Colors.alpha(theme.accent, 70)
            needlePaint.strokeWidth = s * 0.03f
            canvas.drawLine(cx - ca * tail, cy - sa * tail, cx + ca * tip, cy + sa * tip, needlePaint)
        }
        needlePaint.color = if (cold) DashTheme.COLD else theme.needleColor
        needlePaint.strokeWidth = s * 0.014f
        canvas.drawLine(cx - ca * tail, cy - sa * tail, cx + ca * tip, cy + sa * tip, needlePaint)
        hubPaint.color = Colors.darken(theme.dial, 0.6f)
        canvas.drawCircle(cx, cy, s * 0.05f, hubPaint)
        hubPaint.color = theme.accent
        canvas.drawCircle(cx, cy, s * 0.018f, hubPaint)

        // Keep redrawing while the bezel blinks.
        if (redlineBlink && over) postInvalidateDelayed(120L)
    }
}
