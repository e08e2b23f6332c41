package com.jalvabex.dashboard.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

/**
 * The classic "flying brick" gauge: numbered ring of angled modular blocks that fill
 * progressively (lighting brick-by-brick with a gradient), with an arcade-style needle and
 * center readout. Value animates smoothly.
 */
class BlockDialView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /** Smooths the displayed value towards the [setValue] target. */
    private val driver = ValueDriver { invalidate(); onDisplayed?.invoke(displayed) }

    /** Called with the smoothed value so the host can mirror exactly what the dial shows. */
    var onDisplayed: ((Float) -> Unit)? = null
    private val displayed: Float get() = driver.value

    var cold = false        // cold engine -> needle (and readout) drawn in DashTheme.COLD
        set(v) { if (field != v) { field = v; invalidate() } }

    /** Draws the numeric value (or "--" before any value) below the hub. */
    var showValue = false

    /** Multi-meter: inner minor gauge 0..100 (ValueDriver-smoothed), drawn behind the needle. */
    fun setSubValue(percent: Float) {
        hasSub = true
        // hasSub is never cleared here, so once a sub value is set, the minor gauge is drawn from
        // then on.
        subDriver.animateTo(percent.coerceIn(0f, 100f))
    }

    /** Text shown inside a small window on the dial face. */
    fun setWindowText(text: String) { if (windowText != text) { windowText = text; invalidate() } }

    /** Small text shown in a bottom-corner window. */
    fun setCornerText(text: String) { if (cornerText != text) { cornerText = text; invalidate() } }

    /** Caption for the inner minor gauge; empty hides it. */
    var subCaption = ""

    private var hasSub = false

    /**
     * Float.MAX_VALUE means no redline, since no value reaches it.
     */
    private var redlineFrom = Float.MAX_VALUE
    /** At/above this, ticks and scale numbers use the warn color. */
    private var hotFrom = Float.MAX_VALUE
    /** When true, the rim ring blinks while at/above [redlineFrom]. */
    var redlineBlink = false

    private var theme: DashTheme = DashTheme.ALL[0]

    fun applyTheme(t: DashTheme) {
        theme = t
        facePaint.color = Color.BLACK
        hubPaint.color = Colors.lerp(t.dial, Color.BLACK, 0.55f)
        hubRingPaint.color = Colors.alpha(t.accent, 130)
        invalidate()
    }

    val hasLiveValue: Boolean
        get() = driver.hasValue

    private val blockPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val facePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val hubPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.BUTT }
    private val hubRingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val needlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val alertPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFFFF3B30.toInt() }
    private val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val blockRect = RectF()
    private val windowRect = RectF()
    private val needlePath = Path()
    private var windowText = ""
    private var cornerText = ""
    // Multi-meter inner minor gauge: its own ValueDriver (smoothing independent of the main one).
    private val subDriver = ValueDriver { invalidate() }
    private val windowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val cornerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    // Layout
    private val blocks = 54          // modular bricks around the ring
    /**
     * Canvas angles run clockwise from 3 o'clock. The defaults start just past 6 o'clock and end
     * at 350°.
     */
    private var startAngle = 100f     // where the scale begins
    private var sweepAngle = 250f
    private var minValue = 0f
    private var maxValue = 100f
    private var majorStep = 20f
    private var tickDivisor = 1f
    private var labelSkip = 1
    private var label = ""
    private var unit = ""

    fun configure(min: Float, max: Float, majorStep: Float, redlineFrom: Float, label: String, unit: String,
                  tickDivisor: Float = 1f, labelSkip: Int = 1, hotFrom: Float = Float.MAX_VALUE,
                  startAngle: Float = 100f, sweepAngle: Float = 250f) {
        this.minValue = min; this.maxValue = max; this.majorStep = majorStep
        this.redlineFrom = redlineFrom; this.hotFrom = hotFrom; this.label = label; this.unit = unit
        this.tickDivisor = tickDivisor; this.labelSkip = labelSkip
        this.startAngle = startAngle; this.sweepAngle = sweepAngle
        // Snaps the needle to the new minimum so it does not animate across from a value on the
        // old scale.
        driver.jumpTo(min); invalidate()
    }

    fun setValue(v: Float) {
        // Clamped to the scale so the needle and lit bricks never leave the sweep.
        driver.animateTo(v.coerceIn(minValue, maxValue))
    }

    private fun angleFor(v: Float): Float {
        // Needs maxValue > minValue; equal bounds divide by zero. Not clamped, so callers pass
        // values already kept in range.
        val frac = (v - minValue) / (maxValue - minValue)
        return startAngle + sweepAngle * frac
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Before layout the size is zero, so there is nothing to draw.
        if (w <= 0 || h <= 0) return
        // Sizes come from the shorter side so the round dial fits either orientation.
        val s = minOf(w, h)
        val cx = w / 2f; val cy = h / 2f
        val v = displayed
        val frac = ((v - minValue) / (maxValue - minValue)).coerceIn(0f, 1f)

        // --- panel sizing (from the view's shorter side) ---
        val rOuterMax = s * 0.485f                 // biggest the ring may expand
        val ringW = rOuterMax * 0.09f              // thickness of the brick band
        val rIn = rOuterMax - ringW
        val rOut = rOuterMax

        // --- modular brick ring, lit by value ---
        val step = 360f / blocks
        val gap = step * 0.36f
        for (i in 0 until blocks) {
            val a = i * step
            // Adding 720 keeps the dividend non-negative, because Kotlin's % takes the sign of the
            // dividend. With startAngle 100 and sweep 250, the brick at 0° gives 260/250 = 1.04,
            // which is outside the sweep, and the brick at 340° gives 240/250 = 0.96.
            val rel = ((a - startAngle + 720f) % 360f) / sweepAngle  // 0..1 position along sweep
            val blockOn = rel in 0f..1f && rel <= frac
            val color = if (blockOn) {
                // depth is the brick's place within the lit run, from 0 at the scale start to 1 at
                // the needle, so the gradient always spans the whole lit part. Near-zero frac
                // would make rel/frac blow up, so depth is pinned to 1 there.
                val depth = if (frac <= 0.001f) 1f else (rel / frac)
                // unlit → accent; in the top 22% of the run: accent → accentAlt
                var c = Colors.lerp(UNLIT_BLOCK, theme.accent, depth * depth)
                // Remaps depth 0.78..1 onto 0..1, so only the bricks nearest the needle shift
                // toward accentAlt.
                if (depth > 0.78f) c = Colors.lerp(c, theme.accentAlt, ((depth - 0.78f) / 0.22f))
                glowPaint.color = Colors.alpha(c, 55)
                val eg = ringW * 0.25f
                // The glow is drawn first on a band widened by a quarter ring width each side. The
                // solid brick drawn next covers its middle and leaves a halo.
                drawBlock(canvas, cx, cy, a, step - gap, rIn - eg, rOut + eg, glowPaint)
                c
            } else UNLIT_BLOCK
            blockPaint.color = color
            drawBlock(canvas, cx, cy, a, step - gap, rIn, rOut, blockPaint)
        }

        // --- inner face ---
        val faceR = rIn - rOut * 0.02f
        canvas.drawCircle(cx, cy, faceR, facePaint)
        // soft accent ring at the hub edge
        hubRingPaint.color = Colors.alpha(theme.accentAlt, 140)
        hubRingPaint.strokeWidth = rOut * 0.011f
        canvas.drawCircle(cx, cy, rIn, hubRingPaint)

        // --- graduations (in, inside the bricks) ---
        val tickOut = rOut * 0.816f
        val finePer = 5                              // fine divisions between major marks
        val fineStep = majorStep / finePer
        // Needs a positive majorStep. toInt truncates, so a range that is not a whole number of
        // fine steps drops the last partial tick. Example: 0..8000 with majorStep 1000 gives
        // fineStep 200 and 41 ticks, and every 5th tick is major.
        val totalFine = ((maxValue - minValue) / fineStep).toInt()
        for (i in 0..totalFine) {
            val tv = minValue + i * fineStep
            val major = (i % finePer == 0)
            val a0 = Math.toRadians(angleFor(tv).toDouble())
            val cosA = cos(a0).toFloat(); val sinA = sin(a0).toFloat()
            val tIn = (if (major) 0.74f else 0.782f) * rOut
            tickPaint.color = if (tv >= hotFrom) theme.warn else theme.accent
            tickPaint.strokeWidth = rOut * (if (major) 0.010f else 0.005f)
            canvas.drawLine(cx + cosA * tickOut, cy + sinA * tickOut, cx + cosA * tIn, cy + sinA * tIn, tickPaint)
        }
        numberPaint.style = Paint.Style.STROKE
        numberPaint.strokeWidth = s * 0.0055f
        val labelStep = majorStep / 5f
        // labelStep equals fineStep, and stepping i by 5 lands only on major marks. i/5 is the
        // major index, so labelSkip 2 labels every other major.
        val totalLabel = ((maxValue - minValue) / labelStep).toInt()
        val lr = rOut * 0.625f
        // Size-to-fit: the widest label must fit the arc room between labelled marks.
        ScaleText.fit(numberPaint, String.format("%.0f", maxValue / tickDivisor),
            ScaleText.arcRoom(lr, sweepAngle, majorStep * labelSkip, maxValue - minValue), s * 0.068f)
        for (i in 0..totalLabel step 5) {
            if ((i / 5) % labelSkip != 0) continue
            val lv = minValue + i * labelStep
            val a0 = Math.toRadians(angleFor(lv).toDouble())
            numberPaint.color = if (lv >= hotFrom) theme.warn else theme.text
            canvas.drawText(String.format("%.0f", lv / tickDivisor),
                cx + cos(a0).toFloat() * lr, cy + sin(a0).toFloat() * lr + numberPaint.textSize / 3f, numberPaint)
        }
        // Restores fill so the stroked scale style does not carry into the next frame.
        numberPaint.style = Paint.Style.FILL

        // --- title block (numeral is drawn on top of the needle, below) ---
        labelPaint.color = theme.text
        labelPaint.textSize = s * 0.062f
        val labelY = cy - faceR * 0.36f
        canvas.drawText(label, cx, labelY, labelPaint)
        labelPaint.color = theme.textDim
        labelPaint.textSize = s * 0.038f
        canvas.drawText(unit, cx, labelY + s * 0.048f, labelPaint)

        // Optional info window below the hub.
        if (windowText.isNotEmpty()) {
            labelPaint.color = theme.text
            labelPaint.textSize = s * 0.052f
            val tw = labelPaint.measureText(windowText)
            val wy = cy + rOut * 0.52f
            val padX = s * 0.024f; val padY = s * 0.020f
            windowRect.set(cx - tw / 2f - padX, wy - padY - labelPaint.textSize * 0.80f,
                cx + tw / 2f + padX, wy + padY)
            windowPaint.color = Colors.alpha(theme.accent, 140)
            windowPaint.strokeWidth = s * 0.004f
            canvas.drawRect(windowRect, windowPaint)
            canvas.drawText(windowText, cx, wy - padY * 0.40f, labelPaint)
        }

        // Corner window — small stats text tucked into the bottom-right rim.
        if (cornerText.isNotEmpty()) {
            cornerPaint.color = theme.text
            cornerPaint.textSize = rOut * 0.29f
            val tx = cx + rOut * 0.645f
            val ty = cy + rOut * 0.400f
            canvas.drawText(cornerText, tx, ty, cornerPaint)
            // a slim rule so it reads as a deliberate info window, not stray text
            windowPaint.color = Colors.alpha(theme.accent, 180)
            windowPaint.strokeWidth = s * 0.006f
            canvas.drawLine(tx - cornerPaint.textSize * 0.55f, ty - cornerPaint.textSize * 0.95f,
                tx - cornerPaint.textSize * 0.55f, ty + s * 0.02f, windowPaint)
            canvas.drawLine(tx - cornerPaint.textSize * 0.55f, ty + s * 0.02f,
                tx + cornerPaint.textSize * 0.50f, ty + s * 0.02f, windowPaint)
        }

        // Inner minor gauge — a small arc scale with its own needle, centred right of and below the hub.
        if (hasSub) {
            val sx = cx + rOut * 0.168f
            val sy = cy + rOut * 0.187f
            val sr = rOut * 0.50f
            val a0 = 350f              // start angle of the minor scale
            val a1 = a0 + 86f          // end angle: 86° of sweep
            windowPaint.color = Colors.alpha(theme.text, 200)
            windowPaint.strokeWidth = rOut * 0.012f
            windowRect.set(sx - sr, sy - sr, sx + sr, sy + sr)
            canvas.drawArc(windowRect, a0, a1 - a0, false, windowPaint)
            for (j in 0..2) {                                 // 3 ticks: start, middle, end
                val ta = Math.toRadians((a0 + (a1 - a0) * j / 2f).toDouble())
                val ca = cos(ta).toFloat(); val sa = sin(ta).toFloat()
                canvas.drawLine(sx + ca * sr, sy + sa * sr, sx + ca * sr * 0.90f, sy + sa * sr * 0.90f, windowPaint)
            }
            // needle angle from the sub value — at 100 it sits at the start of the arc
            val frac = (subDriver.value / 100f).coerceIn(0f, 1f)
            // Inverted scale: 100 sits at 350° (the arc start) and 0 at 436°, which is 76°.
            val aN = Math.toRadians((a0 + (a1 - a0) * (1f - frac)).toDouble())
            needlePaint.color = theme.needleColor
            val nr = sr * 0.74f
            needlePath.reset()
            // (-sin, cos) is perpendicular to the needle direction, so the base is 2 × 0.014·rOut
            // wide across the pivot and the tip lies along the angle.
            needlePath.moveTo(sx - sin(aN).toFloat() * rOut * 0.014f, sy + cos(aN).toFloat() * rOut * 0.014f)
            needlePath.lineTo(sx + cos(aN).toFloat() * nr, sy + sin(aN).toFloat() * nr)
            needlePath.lineTo(sx + sin(aN).toFloat() * rOut * 0.014f, sy - cos(aN).toFloat() * rOut * 0.014f)
            needlePath.close()
            canvas.drawPath(needlePath, needlePaint)
            canvas.drawCircle(sx, sy, rOut * 0.055f, hubPaint)
            if (subCaption.isNotEmpty()) {
                labelPaint.color = theme.text
                labelPaint.textSize = rOut * 0.085f
                canvas.drawText(subCaption, cx + sr, cy + ringW, labelPaint)
            }
            labelPaint.color = theme.text
            labelPaint.textSize = rOut * 0.115f
            // "1/2" numerals inside the minor scale, near its middle tick.
            val mid = Math.toRadians(393.0)
            canvas.drawText("1/2", sx + cos(mid).toFloat() * sr * 0.62f,
                sy + sin(mid).toFloat() * sr * 0.62f + labelPaint.textSize / 3f, labelPaint)
        }

        // --- arcade needle ---
        val aN = Math.toRadians(angleFor(v).toDouble())
        val cosA = cos(aN).toFloat(); val sinA = sin(aN).toFloat()
        val nHalf = s * 0.017f
        val nTip = faceR * 0.92f
        val nTail = faceR * 0.17f
        needlePath.reset()
        // The base corners sit nTail behind the hub, opposite the tip, so the needle has a short
        // tail past the pivot.
        needlePath.moveTo(cx - sinA * nHalf - cosA * nTail, cy + cosA * nHalf - sinA * nTail)
        needlePath.lineTo(cx + cosA * nTip, cy + sinA * nTip)
        needlePath.lineTo(cx + sinA * nHalf - cosA * nTail, cy - cosA * nHalf - sinA * nTail)
        needlePath.close()
        needlePaint.color = if (cold) DashTheme.COLD else theme.needleColor
        canvas.drawPath(needlePath, needlePaint)
        // hub cap
        canvas.drawCircle(cx, cy, s * 0.07f, hubPaint)

        // --- numeric readout, below the hub, on top of the needle ---
        if (showValue) {
            valuePaint.textSize = rOut * 0.206f
            valuePaint.color = if (cold) DashTheme.COLD else theme.text
            // Shows "--" until the driver has a value.
            val vs = if (driver.hasValue) String.format("%.0f", displayed) else "--"
            canvas.drawText(vs, cx, cy + rOut * 0.342f, valuePaint)
        }

        // --- over-redline: blinking rim ring, redrawn while the value stays there ---
        if (redlineBlink && redlineFrom < maxValue && displayed >= redlineFrom) {
            // Toggles every 250 ms of uptime, giving 250 ms on and 250 ms off. Redrawing every 120
            // ms is faster than a phase, so each toggle shows within about 120 ms.
            if ((SystemClock.uptimeMillis() / 250L) % 2L == 0L) {
                val stroke = s * 0.014f
                alertPaint.strokeWidth = stroke
                canvas.drawCircle(cx, cy, rOut + stroke, alertPaint)
            }
            postInvalidateDelayed(120L)
        }
    }

    /** Draw one angled brick, leaving gaps between neighbours. */
    private fun drawBlock(canvas: Canvas, cx: Float, cy: Float, startDeg: Float, sweepDeg: Float,
                          rIn: Float, rOut: Float, paint: Paint) {
        blockRect.set(cx - rOut, cy - rOut, cx + rOut, cy + rOut)
        // Use an arc stroke whose width equals the band, centered on the band radius.
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.BUTT
        // A stroke is centred on its path, so a width of rOut - rIn drawn at the mid radius covers
        // exactly rIn..rOut.
        paint.strokeWidth = rOut - rIn
        val mid = (rIn + rOut) / 2f
        blockRect.set(cx - mid, cy - mid, cx + mid, cy + mid)
        canvas.drawArc(blockRect, startDeg, sweepDeg, false, paint)
    }

    private companion object {
        const val UNLIT_BLOCK = 0xFF4A3305.toInt()
    }
}
