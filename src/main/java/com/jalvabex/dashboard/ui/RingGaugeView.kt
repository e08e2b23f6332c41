/*
 * Draws a round gauge whose scale runs over 300° with the gap at the bottom, in one of two looks
 * chosen by `style`. `configure` sets the range, tick spacing, redline and labels, `applyTheme`
 * sets the colours, and the setters feed the value, secondary fraction, subtitle and level bars;
 * each change asks for a redraw. `onDraw` fits a square of side `size` below the `topReserve`
 * strip, rebuilds the cached sweep gradient when needed and hands off to `drawHalo` or
 * `drawPulse`. Both of those draw the centre readout through `drawCenterText`, and `onDraw` then
 * adds the blinking alert ring. All paints and `rect` are shared across these steps, so each step
 * sets the colour, alpha and width it needs before it draws.
 */
package com.jalvabex.dashboard.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class RingGaugeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var label = ""
    private var unit = ""

    private var minValue = 0f
    private var maxValue = 100f
    private var majorStep = 20f      // spacing of labeled major ticks
    /**
     * The default means no redline: `redlineFrom < maxValue` is false and no finite value reaches
     * it, so no redline arc, warn colour or redline blink appears until `configure` sets one.
     */
    private var redlineFrom = Float.MAX_VALUE
    private var tickDivisor = 1f     // label values are divided by this
    /**
     * Must be at least 1, because both label loops use it as a modulus.
     */
    private var labelSkip = 1       // show every Nth major tick's number
    /**
     * This is a getter and not a stored field, so it can refer to `driver` on the next line
     * without an initialisation-order problem. Each read returns the driver's current value.
     */
    private val shown: Float get() = driver.value
    private val driver = ValueDriver { invalidate() }   // animated displayed value, redraws on change

    private var secondary = 0f      // inner secondary ring fraction 0..1
    var style = RingStyle.HALO
        set(v) { field = v; invalidate() }
    /** Levels (0..1) drawn as a row of small four-segment bars under the readout
     *  in PULSE style. Empty array hides the row. */
    private var bars = FloatArray(0)
    /** Top fraction of the view reserved above the gauge; the gauge is centered
     *  in the remaining area below. 0 = whole view (default). */
    var topReserve = 0f
        set(value) { field = value.coerceIn(0f, 0.4f); shaderSize = -1f; invalidate() }
    /** Blink the alert ring while the displayed value is at or above the redline. */
    var redlineBlink = false
    private var subtitle = ""       // text below the number
    private var subtitleUnit = ""   // optional unit drawn next to the subtitle

    /** Draw the numeric readout in the cold colour. */
    var cold = false
        set(v) { if (field != v) { field = v; invalidate() } }
    /** Draw the blinking alert ring regardless of the value. */
    var alert = false
        set(v) { if (field != v) { field = v; invalidate() } }

    /**
     * Most colours are read from `theme` at draw time, so the first entry applies until
     * `applyTheme` is called.
     */
    private var theme = DashTheme.ALL[0]

    // Paints
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /**
     * No colour is set here. The cached SweepGradient is the shader and supplies the colour, and
     * round caps give the value arc rounded ends.
     */
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    /**
     * Borrows `arcPaint.shader` only while the value arc is drawn. Both styles set it back to null
     * afterwards.
     */
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND   // wide translucent copy under the arc
    }
    private val redPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val alertPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFFFF3B30.toInt()   // the blinking alert ring
    }
    /**
     * Shared by the HALO graticule, the PULSE segment ring and the PULSE secondary ticks, so each
     * loop sets colour, alpha and width again.
     */
    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    /**
     * Draws both the main number and the large subtitle. Its size and colour are reset at the
     * start of `drawCenterText` each frame.
     */
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; isFakeBoldText = true }
    private val smallPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    /**
     * Reused for every arc. `drawHalo` shrinks it for the secondary arc, so any later arc must set
     * it again.
     */
    private val rect = RectF()
    private var shaderSize = -1f
    /**
     * Canvas angles run clockwise from 3 o'clock. The arc starts at 120° (lower left) and ends at
     * 420°, which is 60° (lower right), leaving a 60° gap centred on the bottom.
     */
    private val startAngle = 120f   // gauge spans 300°, open at bottom
    private val sweepAngle = 300f

    /**
     * `max` must be greater than `min`, because `angleFor` and `fraction` divide by `max - min`.
     */
    fun configure(min: Float, max: Float, majorStep: Float, redlineFrom: Float,
                  label: String, unit: String, tickDivisor: Float = 1f, labelSkip: Int = 1) {
        minValue = min; maxValue = max; this.majorStep = majorStep
        this.redlineFrom = redlineFrom; this.label = label; this.unit = unit
        this.tickDivisor = tickDivisor; this.labelSkip = labelSkip
        // Resets the readout to the range start straight away rather than animating from a value
        // in the old range.
        driver.jumpTo(min)
        invalidate()
    }

    fun applyTheme(t: DashTheme) {
        theme = t
        trackPaint.color = t.dial
        redPaint.color = t.warn
        ringPaint.color = t.dial
        numberPaint.color = t.textDim
        smallPaint.color = t.textDim
        shaderSize = -1f   // rebuild gradient for new accent
        invalidate()
    }

    /** Animate toward v, clamped to the configured range. */
    fun setValue(v: Float) {
        // For example, with a range of 0..100, setValue(130) animates to 100 and setValue(-5)
        // animates to 0.
        driver.animateTo(v.coerceIn(minValue, maxValue))
    }

    /**
     * Values outside 0..1 are clamped, so the secondary arc never passes the full sweep.
     */
    fun setSecondary(fraction: Float) { secondary = fraction.coerceIn(0f, 1f); invalidate() }

    /**
     * Clearing `subtitleUnit` makes `drawCenterText` use the single-line subtitle layout.
     */
    fun setSubtitle(text: String) { subtitle = text; subtitleUnit = ""; invalidate() }
    fun setSubtitle(text: String, unit: String) { subtitle = text; subtitleUnit = unit; invalidate() }

    /**
     * Keeps the caller's array itself, so writes made to it later show up at the next redraw.
     */
    fun setBars(values: FloatArray) { bars = values; invalidate() }

    /**
     * Not clamped. With 0..100, v = 50 gives 120 + 150 = 270° (straight up), and v = 80 gives
     * 360°.
     */
    private fun angleFor(v: Float): Float =
        startAngle + sweepAngle * (v - minValue) / (maxValue - minValue)

    /**
     * Clamped to 0..1, so the arc and lit segments stay within the sweep whatever value the driver
     * holds.
     */
    private fun fraction() = ((shown - minValue) / (maxValue - minValue)).coerceIn(0f, 1f)

    /**
     * A new size can move the centre the gradient was built around, so this forces a rebuild on
     * the next draw.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { shaderSize = -1f }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        val top = h * topReserve
        val plotH = (h - top).coerceAtLeast(1f)   // content reads as centered under the strip
        // Example: a 400×300 view with topReserve 0.2 gives top 60, plotH 240 and size 225.6,
        // centred at (200, 180).
        val size = min(w, plotH) * 0.94f
        val cx = w / 2f
        val cy = top + plotH / 2f

        // The gradient is cached and rebuilt only when the size changes; applyTheme, topReserve
        // and a new view size, which can move the centre, force a rebuild by setting shaderSize
        // to -1, which no real size equals.
        if (shaderSize != size) {
            // Positions are fractions of a full turn from the gradient's zero angle. The middle
            // stop is 300/360 × 0.85 ≈ 0.708, or 255°, which is 85% of the sweep. The rotation
            // below moves zero to startAngle, so the arc runs from accentAlt at its start to solid
            // accent over its last 15%.
            val sweep = SweepGradient(
                cx, cy,
                intArrayOf(theme.accentAlt, theme.accent, theme.accent),
                floatArrayOf(0f, sweepAngle / 360f * 0.85f, 1f)
            )
            val m = Matrix()
            m.setRotate(startAngle, cx, cy)
            sweep.setLocalMatrix(m)
            arcPaint.shader = sweep
            shaderSize = size
        }

        // Any style other than HALO draws the PULSE look.
        if (style == RingStyle.HALO) drawHalo(canvas, cx, cy, size) else drawPulse(canvas, cx, cy, size)

        // While alerting (or in the redline with redlineBlink on) a ring blinks
        // around the dial edge at ~2Hz; the view reposts itself to keep animating.
        if (alert || (redlineBlink && redlineFrom < maxValue && shown >= redlineFrom)) {
            // Visible while uptime/250 is even, giving 250 ms on and 250 ms off. At 1100 ms the
            // quotient is 4, so the ring is drawn; at 1300 ms it is 5, so it is hidden.
            if ((SystemClock.uptimeMillis() / 250) % 2L == 0L) {
                alertPaint.strokeWidth = size * 0.016f
                canvas.drawCircle(cx, cy, size * 0.487f, alertPaint)
            }
            // Redraws come faster than the 250 ms phases, so changes show promptly. Once neither
            // condition holds, no redraw is posted and the blinking stops.
            postInvalidateDelayed(120)
        }
    }

    // ---------------------------------------------------------------- HALO
    private fun drawHalo(canvas: Canvas, cx: Float, cy: Float, size: Float) {
        val r = size * 0.400f
        val stroke = size * 0.065f
        rect.set(cx - r, cy - r, cx + r, cy + r)

        // Outer instrument depth: tiny static graticule, not motion noise.
        tickPaint.color = theme.accent; tickPaint.alpha = 55; tickPaint.strokeWidth = size * 0.005f
        // Steps of 15/4 = 3.75° add up exactly in floating point, so from 120° to 420° this draws
        // 81 ticks, with both ends included.
        var ta = startAngle
        while (ta <= startAngle + sweepAngle) {
            val rad = Math.toRadians(ta.toDouble())
            val co = cos(rad).toFloat(); val si = sin(rad).toFloat()
            canvas.drawLine(cx + co * size * 0.478f, cy + si * size * 0.478f,
                cx + co * size * 0.458f, cy + si * size * 0.458f, tickPaint)
            ta += 15f / 4f
        }

        // Track
        trackPaint.strokeWidth = stroke; trackPaint.color = theme.dial; trackPaint.alpha = 150
        canvas.drawArc(rect, startAngle, sweepAngle, false, trackPaint)

        // Redline segment
        if (redlineFrom < maxValue) {
            // Example: with 0..100 and redline 80, rStart is 360°, so the warn arc sweeps the last
            // 60°.
            val rStart = angleFor(redlineFrom)
            redPaint.strokeWidth = stroke; redPaint.color = theme.warn; redPaint.alpha = 140
            canvas.drawArc(rect, rStart, startAngle + sweepAngle - rStart, false, redPaint)
        }

        // Value arc with glow
        val frac = fraction()
        // Below 0.2% of the range, neither the arc nor the tip dot is drawn.
        if (frac > 0.002f) {
            val sweep = sweepAngle * frac
            glowPaint.shader = arcPaint.shader           // wide translucent copy under the crisp arc
            glowPaint.alpha = 45; glowPaint.strokeWidth = stroke * 2.1f
            canvas.drawArc(rect, startAngle, sweep, false, glowPaint)
            glowPaint.alpha = 255
            arcPaint.strokeWidth = stroke
            canvas.drawArc(rect, startAngle, sweep, false, arcPaint)

            // Tip dot at the value (soft halo + text-coloured core)
            val tipA = Math.toRadians(angleFor(shown).toDouble())
            val tx = cx + cos(tipA).toFloat() * r
            val ty = cy + sin(tipA).toFloat() * r
            dotPaint.color = theme.accent; dotPaint.alpha = 70
            canvas.drawCircle(tx, ty, stroke * 0.78f, dotPaint)
            dotPaint.color = theme.text
            canvas.drawCircle(tx, ty, stroke * 0.3f, dotPaint)
        }
        // Clears the borrowed shader even when the value arc was skipped.
        glowPaint.shader = null

        // Numbers at every major step (every fifth minor step), thinned by
        // labelSkip; values in the redline use the warn colour.
        val minor = majorStep / 5f
        // minorCount counts minor steps, and the loop visits every fifth one.
        // For example, with 0..100 and majorStep 20, minor is 4, the count is 25, and labels fall
        // at 0, 20, …, 100.
        val minorCount = ((maxValue - minValue) / minor).toInt()
        // Called once, before the loop, with the label text for maxValue as the sample. Every
        // label in this frame then uses the same numberPaint size.
        ScaleText.fit(numberPaint, String.format("%.0f", maxValue / tickDivisor), ScaleText.arcRoom(size * 0.325f, sweepAngle, majorStep * labelSkip, maxValue - minValue), size * 0.048f)
        for (i in 0..minorCount step 5) {
            // With labelSkip 2 and the example above, only major indices 0, 2 and 4 pass, so the
            // labels are 0, 40 and 80.
            if ((i / 5) % labelSkip != 0) continue
            val v = minValue + i * minor
            val a = Math.toRadians(angleFor(v).toDouble())
            val outR = size * 0.325f
            numberPaint.color = if (v >= redlineFrom) theme.warn else theme.textDim
            // Adding a third of the text size lowers the baseline, so the number sits about
            // centred on its point on the circle.
            canvas.drawText(String.format("%.0f", v / tickDivisor),
                cx + cos(a).toFloat() * outR, cy + sin(a).toFloat() * outR + numberPaint.textSize / 3f, numberPaint)
        }

        // Inner instrument bezel/band.
        ringPaint.strokeWidth = size * 0.004f; ringPaint.color = theme.dial
        canvas.drawCircle(cx, cy, size * 0.275f, ringPaint)
        ringPaint.color = theme.accent; ringPaint.alpha = 45
        canvas.drawCircle(cx, cy, size * 0.235f, ringPaint)

        // Secondary inner arc
        if (secondary > 0.002f) {
            val ir = size * 0.275f
            // Smaller rectangle for the secondary arc, which is drawn over the inner bezel circle
            // of the same radius.
            rect.set(cx - ir, cy - ir, cx + ir, cy + ir)
            ringPaint.color = theme.accentAlt
            ringPaint.strokeWidth = size * 0.014f
            canvas.drawArc(rect, startAngle, sweepAngle * secondary, false, ringPaint)
        }

        drawCenterText(canvas, cx, cy, size, theme.text)
    }

    // ---------------------------------------------------------------- PULSE
    private fun drawPulse(canvas: Canvas, cx: Float, cy: Float, size: Float) {
        // 96 gaps give 97 segments, spaced 300/96 = 3.125° apart with both ends included.
        val segCount = 96
        val frac = fraction()

        // Segmented outer ring with sweep emphasis
        tickPaint.strokeWidth = size * 0.008f
        for (i in 0..segCount) {
            val f = i.toFloat() / segCount
            val a = Math.toRadians((startAngle + sweepAngle * f).toDouble())
            val co = cos(a).toFloat(); val si = sin(a).toFloat()
            // A segment is lit at or below the value fraction. At frac 0.5, segments 0 to 48 light
            // up; at frac 0, the first segment is still lit.
            val lit = f <= frac
            // Decided by each segment's own scale value, so the redline colour shows whether the
            // segment is lit or not.
            val inRedline = minValue + (maxValue - minValue) * f >= redlineFrom
            tickPaint.color = when {
                lit && inRedline -> theme.warn
                lit -> lerp(theme.accentAlt, theme.accent, f)   // sweep gradient per bar
                inRedline -> theme.warn
                else -> theme.dial
            }
            tickPaint.alpha = if (lit) 255 else 120
            val r1 = size * 0.470f
            // Lit segments reach further inward (0.048 of size against 0.032), so the value shows
            // as a thicker band.
            val r0 = r1 - (if (lit) size * 0.048f else size * 0.032f)
            canvas.drawLine(cx + co * r1, cy + si * r1, cx + co * r0, cy + si * r0, tickPaint)
        }

        // Numbered scale
        val minor = majorStep / 5f
        val minorCount = ((maxValue - minValue) / minor).toInt()
        ScaleText.fit(numberPaint, String.format("%.0f", maxValue / tickDivisor), ScaleText.arcRoom(size * 0.378f, sweepAngle, majorStep * labelSkip, maxValue - minValue), size * 0.046f)
        for (i in 0..minorCount step 5) {
            if ((i / 5) % labelSkip != 0) continue
            val v = minValue + i * minor
            val a = Math.toRadians(angleFor(v).toDouble())
            val rr = size * 0.378f
            numberPaint.color = if (v >= redlineFrom) theme.warn else theme.textDim
            canvas.drawText(String.format("%.0f", v / tickDivisor),
                cx + cos(a).toFloat() * rr, cy + sin(a).toFloat() * rr + numberPaint.textSize / 3f, numberPaint)
        }

        // Thick band with the value arc
        val rr2 = size * 0.312f
        val bandStroke = size * 0.052f
        rect.set(cx - rr2, cy - rr2, cx + rr2, cy + rr2)
        trackPaint.strokeWidth = bandStroke; trackPaint.color = theme.dial; trackPaint.alpha = 110
        canvas.drawArc(rect, startAngle, sweepAngle, false, trackPaint)
        if (frac > 0.002f) {
            val sweep = sweepAngle * frac
            glowPaint.shader = arcPaint.shader
            glowPaint.alpha = 50; glowPaint.strokeWidth = bandStroke * 1.9f
            canvas.drawArc(rect, startAngle, sweep, false, glowPaint)
            // The glow shader is cleared straight away, so the secondary ticks and bars below draw
            // without it.
            glowPaint.shader = null; glowPaint.alpha = 255
            arcPaint.strokeWidth = bandStroke
            canvas.drawArc(rect, startAngle, sweep, false, arcPaint)
        }

        // Secondary tick ring inside the band
        tickPaint.strokeWidth = size * 0.007f
        // The 61 ticks light up to `secondary` by the same rule as the outer ring, so with
        // secondary 0 the first tick is still lit.
        val secSeg = 60
        for (i in 0..secSeg) {
            val f = i.toFloat() / secSeg
            val a = Math.toRadians((startAngle + sweepAngle * f).toDouble())
            val co = cos(a).toFloat(); val si = sin(a).toFloat()
            val lit = f <= secondary
            tickPaint.color = if (lit) theme.accent else theme.dial
            tickPaint.alpha = if (lit) 220 else 90
            val r1 = size * 0.253f; val r0 = size * 0.225f
            canvas.drawLine(cx + co * r1, cy + si * r1, cx + co * r0, cy + si * r0, tickPaint)
        }

        // PULSE draws the number in the accent colour, while HALO uses the text colour.
        drawCenterText(canvas, cx, cy, size, theme.accent)

        // Level bars: four segments per value, lit up to its level.
        if (bars.isNotEmpty()) {
            val bw = size * 0.017f; val gap = size * 0.011f
            // The row is centred on cx. For example, three bars span 3×0.017 + 2×0.011 = 0.073 of
            // size.
            val total = bars.size * bw + (bars.size - 1) * gap
            var bx = cx - total / 2f
            val baseY = cy + size * 0.110f; val maxH = size * 0.048f
            for (lvl in bars) {
                for (s in 0 until 4) {
                    // The thresholds are 0.125, 0.375, 0.625 and 0.875. A level of 0.5 lights the
                    // two lower segments, and a level of 0.1 lights none.
                    val on = lvl > (s + 0.5f) / 4f
                    barPaint.color = if (on) theme.accent else theme.dial
                    barPaint.alpha = if (on) 255 else 110
                    val segH = maxH / 4f
                    // Segments stack upward from baseY. Each one fills 56% of its quarter-height
                    // slot, starting 22% below the slot top, so gaps stay between them.
                    val y = baseY - (s + 1) * segH + segH * 0.22f
                    canvas.drawRect(bx, y, bx + bw, y + segH * 0.56f, barPaint)
                }
                bx += bw + gap
            }
        }
    }

    private fun drawCenterText(canvas: Canvas, cx: Float, cy: Float, size: Float, valueColor: Int) {
        val pulse = style == RingStyle.PULSE
        smallPaint.color = theme.textDim
        smallPaint.textSize = size * 0.044f
        canvas.drawText(label, cx, cy - size * (if (pulse) 0.115f else 0.135f), smallPaint)

        valuePaint.color = if (cold) DashTheme.COLD else valueColor
        valuePaint.textSize = size * 0.175f
        // Shows "--" until the driver reports a value.
        val shownText = if (driver.hasValue) "%.0f".format(shown) else "--"
        canvas.drawText(shownText, cx, cy + size * (if (pulse) 0.045f else 0.055f), valuePaint)

        smallPaint.textSize = size * 0.048f
        // Only HALO draws the unit under the number.
        if (!pulse) canvas.drawText(unit, cx, cy + size * 0.120f, smallPaint)

        if (subtitle.isEmpty()) return
        if (subtitleUnit.isEmpty()) {
            smallPaint.textSize = size * 0.044f
            val maxW = size * (if (pulse) 0.26f else 0.34f)
            val tw = smallPaint.measureText(subtitle)
            // The text shrinks in proportion to fit. In HALO at size 400, maxW is 136, so a 170 px
            // subtitle is drawn at 0.8 of its size.
            if (tw > maxW) smallPaint.textSize *= (maxW / tw)
            canvas.drawText(subtitle, cx, cy + size * (if (pulse) 0.190f else 0.192f), smallPaint)
            return
        }
        // In PULSE, the unit is drawn above and the subtitle below it in large type, scaled down
        // to fit 0.36 of size.
        if (pulse) {
            smallPaint.textSize = size * 0.048f
            canvas.drawText(subtitleUnit, cx, cy + size * 0.358f, smallPaint)
            valuePaint.color = theme.text
            valuePaint.textSize = size * 0.115f
            val maxW = size * 0.36f
            val tw = valuePaint.measureText(subtitle)
            if (tw > maxW) valuePaint.textSize *= (maxW / tw)
            canvas.drawText(subtitle, cx, cy + size * 0.462f, valuePaint)
            return
        }
        valuePaint.color = theme.text
        valuePaint.textSize = size * 0.090f
        smallPaint.textSize = size * 0.042f

        val gap = size * 0.012f
        val maxTotal = size * 0.210f
        val combined = valuePaint.measureText(subtitle) + gap + smallPaint.measureText(subtitleUnit)
        // Both sizes shrink by the same factor, so value and unit keep their size ratio while
        // fitting 0.21 of size.
        if (combined > maxTotal) {
            val scale = maxTotal / combined
            valuePaint.textSize *= scale
            smallPaint.textSize *= scale
        }
        val valueW = valuePaint.measureText(subtitle)
        val unitW = smallPaint.measureText(subtitleUnit)
        val baseY = cy + size * 0.195f
        // Both paints centre their text, so these offsets place the left edge of the value at cx
        // minus half of valueW + gap + unitW. That centres the pair as one group.
        canvas.drawText(subtitle, cx - (unitW + gap) / 2f, baseY, valuePaint)
        canvas.drawText(subtitleUnit, cx + (valueW + gap) / 2f, baseY, smallPaint)
    }

    /**
     * Mixes each channel linearly with f clamped to 0..1; Color.rgb returns an opaque colour. For
     * example, black to (200, 100, 0) at 0.5 gives (100, 50, 0), with fractions cut off by toInt.
     */
    private fun lerp(a: Int, b: Int, f: Float): Int {
        val t = f.coerceIn(0f, 1f)
        val ar = Color.red(a); val ag = Color.green(a); val ab = Color.blue(a)
        val br = Color.red(b); val bg = Color.green(b); val bb = Color.blue(b)
        return Color.rgb(
            (ar + (br - ar) * t).toInt(), (ag + (bg - ag) * t).toInt(), (ab + (bb - ab) * t).toInt())
    }
}
