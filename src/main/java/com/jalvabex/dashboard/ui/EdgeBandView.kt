package com.jalvabex.dashboard.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

// Band gauge that climbs up one side edge, curves around a rounded corner and runs along the
// top. The value fills the band from the bottom, with ticks and numbers along its inner side.
class EdgeBandView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** Invalidates whenever the animated value moves (see ValueDriver). */
    private val driver = ValueDriver { invalidate() }
    private val displayed get() = driver.value

    /** false -> bar runs up the LEFT edge
     *  true  -> bar runs up the RIGHT edge */
    var mirrored: Boolean = false
        set(v) { field = v; invalidate() }

    private var minV = 0f
    private var maxV = 100f
    private var majorStep = 10f
    private var tickDivisor = 1f
    private var label = ""
    private var labelSkip = 1
    private var bandWidth = 0f        // cached from the current size (onDraw geometry)
    /** Start of the redline zone in scale units. MAX = no redline zone, never flashes. */
    private var redlineFrom = Float.MAX_VALUE
    /** When set, the band flashes while the displayed value is at or above redlineFrom. */
    var redlineBlink = false

    private var theme: DashTheme = DashTheme.ALL[1]

    // Geometry (recomputed in onDraw)
    private var xEdge = 0f
    private var yTop = 0f
    private var yBottom = 0f
    private var cornerCx = 0f
    private var cornerCy = 0f
    private var cornerRadius = 0f

    private val bandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val redPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.BUTT; strokeJoin = Paint.Join.ROUND }
    private val redCapPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val alertPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND; color = 0xFFFF3B30.toInt() }
    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    private val path = Path()
    // Reused scratch object so onDraw doesn't allocate.
    private val cornerRect = RectF()
    init { applyTheme(theme) }

    fun configure(min: Float, max: Float, majorStep: Float, label: String,
                  tickDivisor: Float = 1f, labelSkip: Int = 1,
                  redlineFrom: Float = Float.MAX_VALUE) {
        minV = min; maxV = max; this.majorStep = majorStep; this.label = label
        this.tickDivisor = tickDivisor; this.labelSkip = labelSkip; this.redlineFrom = redlineFrom
        driver.jumpTo(min)   // changing scale jumps to the new min instead of sweeping there
        invalidate()
    }

    fun applyTheme(t: DashTheme) {
        theme = t
        bandPaint.color = t.dial
        fillPaint.color = t.accent
        numberPaint.color = t.textDim
        labelPaint.color = t.textDim
        invalidate()
    }

    fun setValue(v: Float) { driver.animateTo(v.coerceIn(minV, maxV)) }

    // dir = +1 from LEFT edge (content flows rightward along the top), -1 from RIGHT edge
    private var dirIn = 1f  // toward content (along top) at the corner; recomputed in onDraw

    /** Point + tangent heading (deg) at `d` px along the band. numberAt offsets the numbers
     *  sideways from this heading. */
    private fun pointAt(d: Float): FloatArray {
        // Band length runs in three pieces: vLen up the side from yBottom to cornerCy, aLen around
        // the quarter circle, then the top run. The heading uses canvas degrees, so -90 points
        // straight up.
        return when {
            d <= vLen ->
                floatArrayOf(xEdge, yBottom - d, -90f)
            d <= vLen + aLen -> {
                // On a 50 px arc, d = vLen + 25 gives rel = 45°, the middle of the corner.
                val rel = (d - vLen) / aLen * 90f   // 0..90°
                if (!mirrored) {
                    // Going clockwise from 180° (left of the circle) to 270° (top), the tangent
                    // heading is the angle plus 90.
                    val ang = Math.toRadians((180f + rel).toDouble())
                    floatArrayOf(
                        cornerCx + cornerRadius * cos(ang).toFloat(),
                        cornerCy + cornerRadius * sin(ang).toFloat(),
                        180f + rel + 90f
                    )
                } else {
                    val ang = Math.toRadians((-rel).toDouble())
                    // mirrored: the arc runs from the circle's right side up to its top
                    floatArrayOf(
                        cornerCx + cornerRadius * cos(ang).toFloat(),
                        cornerCy + cornerRadius * sin(ang).toFloat(),
                        -rel - 90f
                    )
                }
            }
            else -> {
                floatArrayOf(
                    cornerCx + dirIn * (d - vLen - aLen),
                    yTop,
                    if (!mirrored) 0f else 180f
                )
            }
        }
    }

    /** Where to draw a tick number for scale value v.
     *  The offset follows the local tangent of the band, so the number keeps the same gap
     *  from the band at every point along it. */
    private fun numberAt(v: Float, fontHeight: Float): FloatArray {
        val inOffset = if (!mirrored) -90f else 90f   // IN = heading ± 90
        val total = totalLen
        // This maps scale to band length. With min 0, max 100 and total 500, v = 30 lands at 150
        // px.
        val rawD = (v - minV) * total / (maxV - minV)
        // Keep the anchor 0.9 glyph heights from each end so the end numbers stay on the canvas.
        val d = rawD.coerceIn(fontHeight * 0.9f, total - fontHeight * 0.9f)
        val p = pointAt(d)
        val ang = Math.toRadians((p[2] + inOffset).toDouble())
        // gap = a bit more than half the band + ~55% of the glyph height
        val gap = bandWidth * 0.62f + fontHeight * 0.55f
        // Subtracting moves the point to the side opposite heading + inOffset. On the left edge
        // the vertical heading is -90, so the number sits gap px to the right of xEdge, toward the
        // content.
        return floatArrayOf(
            p[0] - cos(ang).toFloat() * gap,
            p[1] - sin(ang).toFloat() * gap
        )
    }

    // geometry cached for point/number helpers
    private var vLen = 0f
    private var aLen = 0f
    private var hEnd = 0f
    private var totalLen = 0f

    private fun buildPath(target: Path, dLen: Float) {
        target.reset()
        target.moveTo(xEdge, yBottom)
        if (dLen <= vLen) {
            target.lineTo(xEdge, yBottom - dLen)
            return
        }
        // cornerCx is one radius from xEdge toward the content, so the arc starts exactly where
        // the vertical ends. arcTo therefore adds no visible joining line.
        target.lineTo(xEdge, cornerCy)   // up the vertical
        val arcPart = dLen - vLen
        cornerRect.set(cornerCx - cornerRadius, cornerCy - cornerRadius,
            cornerCx + cornerRadius, cornerCy + cornerRadius)
        val start = if (!mirrored) 180f else 0f
        // Unmirrored, the arc sweeps clockwise from 180° to 270°. Mirrored, it sweeps
        // counter-clockwise from 0° to -90°.
        val sweep = if (!mirrored) 1f else -1f
        if (arcPart <= aLen) {
            val s = arcPart / aLen * 90f
            target.arcTo(cornerRect, start, sweep * s)
        } else {
            target.arcTo(cornerRect, start, sweep * 90f)
            target.lineTo(cornerCx + dirIn * (dLen - vLen - aLen), yTop)
        }
    }

    /** Path covering only arc-length range [a, b] — for the coloured zone segment. */
    private fun buildSegment(target: Path, a: Float, b: Float) {
        target.reset()
        val pa = pointAt(a)
        target.moveTo(pa[0], pa[1])
        // Vertical portion
        if (a < vLen) {
            target.lineTo(xEdge, yBottom - minOf(b, vLen))
            if (b <= vLen) return
        }
        // Arc portion
        if (b > vLen && a < vLen + aLen) {
            val startDeg = (if (a > vLen) a - vLen else 0f) / aLen * 90f
            val endDeg = minOf(b - vLen, aLen) / aLen * 90f
            cornerRect.set(cornerCx - cornerRadius, cornerCy - cornerRadius,
                cornerCx + cornerRadius, cornerCy + cornerRadius)
            if (!mirrored) target.arcTo(cornerRect, 180f + startDeg, endDeg - startDeg)
            else target.arcTo(cornerRect, -startDeg, -(endDeg - startDeg))
            if (b <= vLen + aLen) return
        }
        // Top portion
        target.lineTo(cornerCx + dirIn * (b - vLen - aLen), yTop)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0 || h <= 0) return

        // geometry
        bandWidth = (w * 0.15f)
        val inset = bandWidth * 0.6f
        val innerX = inset + bandWidth / 2f
        labelPaint.textSize = w * 0.058f
        // Leave room under the band for the label.
        yBottom = h - inset - bandWidth / 2f - labelPaint.textSize * 1.7f
        dirIn = if (!mirrored) 1f else -1f
        xEdge = if (!mirrored) innerX else w - inset - bandWidth / 2f
        yTop = inset + bandWidth / 2f
        // corner: shorter radius so the top doesn't run off to the middle
        cornerRadius = min((w - inset * 2 - bandWidth) * 0.55f, (yBottom - yTop) * 0.45f)
        cornerCx = xEdge + dirIn * cornerRadius
        cornerCy = yTop + cornerRadius
        vLen = yBottom - cornerCy
        aLen = cornerRadius * (Math.PI.toFloat() / 2f)
        // the top run ends just short of the far edge
        hEnd = if (!mirrored) w - inset * 0.3f else inset * 0.3f
        totalLen = vLen + aLen + abs(hEnd - cornerCx)

        val widest = w * 0.068f

        // Measure the smallest distance between consecutive numbers and size the number
        // font so the widest number fits into it.
        var needed = totalLen
        val stepVal = majorStep * labelSkip
        // The stepVal > 0 guard stops the loop from running forever. The 0.01 slack keeps maxV in
        // the loop when float steps fall just short of it. The loop uses widest as a provisional
        // font height.
        if (stepVal > 0f) {
            var mv = minV; var prev: FloatArray? = null
            while (mv <= maxV + 0.01f) {
                val pt = numberAt(mv, widest)
                prev?.let { p -> needed = minOf(needed,
                    Math.hypot((pt[0] - p[0]).toDouble(), (pt[1] - p[1]).toDouble()).toFloat()) }
                prev = pt; mv += stepVal
            }
        }
        val room = ScaleText.room(needed)
        // The font is sized using the text of the max value.
        ScaleText.fit(numberPaint, String.format("%.0f", maxV / tickDivisor), room, widest)

        // Flash a wider band behind the track every 250 ms while in the redline, if enabled.
        if (redlineBlink && redlineFrom < maxV && displayed >= redlineFrom) {
            // The band is on for 250 ms and off for 250 ms. Redrawing every 120 ms samples each
            // phase at least twice. Redraws stop as soon as the condition no longer holds.
            val on = (SystemClock.uptimeMillis() / 250L) % 2L == 0L
            if (on) {
                // This is drawn before the track, so only a rim of 0.175 × bandWidth shows past
                // each side of the band.
                alertPaint.strokeWidth = bandWidth * 1.35f
                buildPath(path, totalLen); canvas.drawPath(path, alertPaint)
            }
            postInvalidateDelayed(120L)   // keep ticking without a render loop
        }

        // track
        bandPaint.strokeWidth = bandWidth
        buildPath(path, totalLen); canvas.drawPath(path, bandPaint)

        // red-line zone from redlineFrom to the end, with a round cap at the end
        if (redlineFrom < maxV) {
            // The BUTT cap ends the zone flat at redlineFrom, and the circle rounds only the far
            // end.
            redPaint.color = theme.warn
            redPaint.strokeWidth = bandWidth
            // Example: min 0, max 8000, redlineFrom 6000 puts the zone start at 75% of totalLen.
            buildSegment(path, totalLen * (redlineFrom - minV) / (maxV - minV), totalLen)
            canvas.drawPath(path, redPaint)
            // little end-cap at max
            val end = pointAt(totalLen)
            redCapPaint.color = theme.warn
            canvas.drawCircle(end[0], end[1], bandWidth / 2f, redCapPaint)
        }

        // value fill
        val frac = ((displayed - minV) / (maxV - minV)).coerceIn(0f, 1f)
        // Below 0.4% of the range no fill is drawn.
        if (frac > 0.004f) {
            buildPath(path, totalLen * frac)
            if (theme.glow) {
                // Soft glow in two passes under the fill.
                glowPaint.color = theme.accent
                // The glow goes under the fill because it is drawn first.
                glowPaint.alpha = 40; glowPaint.strokeWidth = bandWidth * 1.12f; canvas.drawPath(path, glowPaint)
                glowPaint.alpha = 80; glowPaint.strokeWidth = bandWidth * 0.85f; canvas.drawPath(path, glowPaint)
            }
            fillPaint.strokeWidth = bandWidth * 0.62f
            canvas.drawPath(path, fillPaint)
        }

        // ticks: fine every major/5, bigger+numbered at majors
        val stepFine = majorStep / 5f
        // Example: 0..100 with majorStep 10 gives stepFine 2 and 50 steps. Every 5th step (0, 10,
        // 20, …) is major. v is computed from i, so float error does not build up.
        val nFine = ((maxV - minV) / stepFine).toInt()
        val inOffset = if (!mirrored) -90f else 90f
        for (i in 0..nFine) {
            val v = minV + i * stepFine
            val major = (i % 5 == 0)
            val p = pointAt(totalLen * (v - minV) / (maxV - minV))
            val ang = Math.toRadians((p[2] + inOffset).toDouble())
            val ux = cos(ang).toFloat(); val uy = sin(ang).toFloat()
            // majors read bright and reach across the band; sub-ticks are dim and short
            val tickIn = if (major) -bandWidth * 0.5f else bandWidth * 0.08f
            val tickOut = bandWidth * 0.55f

            tickPaint.color = if (v >= redlineFrom && !major) theme.text else if (major) theme.text else theme.textDim
            tickPaint.strokeWidth = w * (if (major) 0.011f else 0.0055f)
            canvas.drawLine(p[0] + ux * tickIn, p[1] + uy * tickIn,
                p[0] + ux * tickOut, p[1] + uy * tickOut, tickPaint)

            // With labelSkip 2, only every other major gets a number.
            if (major && (i / 5) % labelSkip == 0) {
                val npos = numberAt(v, numberPaint.textSize)   // centre point, offset outward
                numberPaint.color = if (v >= redlineFrom) theme.warn else theme.textDim
                canvas.drawText(String.format("%.0f", v / tickDivisor), npos[0],
                    npos[1] + numberPaint.textSize / 3f, numberPaint)
            }
        }

        // label under the bottom end of the band
        canvas.drawText(label, xEdge, yBottom + bandWidth * 0.5f + labelPaint.textSize * 1.15f, labelPaint)
    }
}
