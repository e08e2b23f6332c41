package com.jalvabex.dashboard.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

/**
 * The "Chrome Trio" dial gauge.
 *
 * The static parts (dashed rev track on the bezel, bezel rings, faceplate with its
 * hex mesh, coloured band, ticks and numerals, unit caption and screws) are baked
 * into a backdrop bitmap. The rev bar, the needle and the red gear hub are drawn
 * live on top of it.
 *
 * The backdrop is rebuilt only when the size, the scales or the theme change.
 */
class ChromeDialView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    // ── geometry (fractions of the dial radius) and angles ──
    private companion object {
        const val R_FACE = 0.806f         // faceplate
        const val R_BAND_OUT = 0.800f     // band outer
        const val R_BAND_IN = 0.740f      // band inner
        const val R_RIM_OUT = 0.919f      // outer bezel rim, outer edge
        const val R_RIM_IN = 0.844f       // outer bezel rim, inner edge
        const val R_SEAT_IN = 0.803f      // seat ring, inner edge
        const val R_NUM = 0.610f          // numerals
        const val R_NEEDLE_TIP = 0.815f   // needle length
        const val R_NEEDLE_TAIL = 0.110f  // counter-balance tail
        const val REV_START = 215f        // rev arc start angle
        const val REV_SWEEP = 130f        // rev arc sweep
        const val REV_BLOCK = 0.0135f     // rev arc dash length
        const val REV_GAP = 0.0135f       // rev arc dash gap
        const val R_HUB_RED = 0.266f      // red hub knob
        const val R_HUB_OUT = 0.312f      // hub ring outer edge
        const val R_HUB_PALE = 0.208f     // pale ring inside the knob
        const val R_SCREW = 0.419f        // screw circle
        const val R_UNIT_CAP = 0.486f     // unit caption, above the centre
        const val R_REV_OUT = 0.997f      // rev arc band outer
        const val R_REV_IN = 0.945f       // rev arc band inner
        const val START = 143f            // scale start angle
        const val SWEEP = 257f            // scale sweep

        // Band and tick colours are fixed, not per-theme.
        val BAND_GREEN = 0xFFE8DFC8.toInt()
        val BAND_RED = 0xFFE0554E.toInt()
        val TICK_GREEN = 0xFF4A4433.toInt()
        val TICK_RED = 0xFF7E2B33.toInt()
        // Unlit rev track, below and above the redline.
        val REV_TRACK = 0xFF3A2C10.toInt()
        val REV_TRACK_HOT = 0xFF4A1810.toInt()
        // Lit rev bar, below and above the redline.
        val REV_LIT = 0xFFFFB020.toInt()
        val REV_HOT = 0xFFFF6A50.toInt()
        // Hub knob gradient (lit top-left) and its pale ring.
        val HUB_HIGH = 0xFFE8463A.toInt()
        val HUB_DEEP = 0xFF6E1210.toInt()
        val HUB_PALE = 0xFFBFD6E4.toInt()
    }

    // ── data ──
    private var minValue = 0f
    private var maxValue = 200f
    private var majorStep = 20f
    /**
     * With no red zone configured, nothing is drawn red.
     */
    private var redFrom = Float.MAX_VALUE
    private var labelSkip = 1          // 1 = label every major
    private var unitCaption = "km/h"
    private var revMax = 8000f
    private var revRedline = 6500f
    private var revValue = 0f
    /** The currently engaged gear, shown in the centre of the hub (“–” = none). */
    var gear: String = "–"
        set(v) { if (field != v) { field = v; invalidate() } }

    private val driver = ValueDriver { invalidate() }   // eased value
    private var theme = DashTheme.byName("Chrome Trio")

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val needle = Path()
    private val revPath = Path()
    private val box = RectF()

    private val mesh = HexMesh()

    private var backdrop: Bitmap? = null
    /**
     * -1 never equals a positive size, so the first draw always builds.
     */
    private var builtFor = -1

    /** @param majorStep the numbered tick spacing; minor ticks are at fifths of it. */
    fun configure(min: Float, max: Float, majorStep: Float, redFrom: Float, labelSkip: Int) {
        minValue = min; maxValue = max; this.majorStep = majorStep; this.redFrom = redFrom; this.labelSkip = labelSkip
        // Snapping avoids an eased glide from a value that belonged to the old scale.
        driver.jumpTo(min)   // snap the eased value to the new minimum
        rebuild()
    }
    /**
     * The track's colour split is baked into the backdrop, so a new redline needs a rebuild.
     */
    fun configureRev(max: Float, redline: Float) { revMax = max; revRedline = redline; rebuild() }

    /** Re-paints the face in a new theme. */
    fun applyTheme(t: DashTheme) { theme = t; rebuild() }

    /** Glides the needle to `v` (eased each frame; jumps only on [configure]). */
    fun setValue(v: Float) { driver.animateTo(v.coerceIn(minValue, maxValue)) }
    /**
     * Only the live bar depends on revValue, so a redraw is enough and no rebuild is needed.
     */
    fun setRev(v: Float) { revValue = v.coerceIn(0f, revMax); invalidate() }

    private fun rebuild() { builtFor = -1; invalidate() }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh); rebuild()
    }

    override fun onDraw(canvas: Canvas) {
        val size = minOf(width, height)
        if (size <= 0) return
        val cx = width / 2f; val cy = height / 2f; val r = size / 2f
        // The backdrop is built lazily here rather than in the setters, so several setters called
        // in a row cost one build. builtFor is -1 after rebuild() and a real size is always
        // positive, so this always rebuilds after a change.
        if (builtFor != size) buildBackdrop(size)
        // The backdrop is square with side min(width, height), so offsetting by r centres it in a
        // non-square view.
        backdrop?.let { canvas.drawBitmap(it, cx - r, cy - r, null) }
        drawRevBar(canvas, cx, cy, r)
        drawNeedle(canvas, cx, cy, r)
        drawHub(canvas, cx, cy, r)
    }

    /** Lit rev bar over the backdrop's track: amber up to the redline, red past it. */
    private fun drawRevBar(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        if (revValue <= 0f) return
        // Example: revValue 7000 with revMax 8000 gives 0.875, and redline 6500 gives amber
        // 0.8125. The amber arc then sweeps 105.6°, and the red arc sweeps 8.1° starting at
        // 320.6°.
        val rev = (revValue / revMax).coerceIn(0f, 1f)
        val amber = (revRedline / revMax).coerceIn(0f, 1f)
        val mr = (R_REV_OUT + R_REV_IN) * r / 2f
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = (R_REV_OUT - R_REV_IN) * r
        // Dashed arc, same dashes as the track underneath.
        paint.pathEffect = DashPathEffect(floatArrayOf(r * REV_BLOCK, r * REV_GAP), 0f)
        box.set(cx - mr, cy - mr, cx + mr, cy + mr)
        // Amber part up to the redline, then red for the part past it.
        paint.color = REV_LIT
        arcPath(revPath, box, REV_START, minOf(rev, amber) * REV_SWEEP)
        canvas.drawPath(revPath, paint)
        if (rev > amber) {
            paint.color = REV_HOT
            arcPath(revPath, box, REV_START + amber * REV_SWEEP, (rev - amber) * REV_SWEEP)
            canvas.drawPath(revPath, paint)
        }
        // The paint is shared by the needle and the hub, so the dash effect must not leak into
        // them.
        paint.pathEffect = null
    }

    private fun drawNeedle(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        canvas.save()
        // Rotate about the pivot first, then move the origin to it, so the needle path, which is
        // built around (0,0) along +x, pivots at the centre.
        canvas.rotate(angleFor(driver.value), cx, cy)
        canvas.translate(cx, cy)
        // soft offset shadow first
        paint.style = Paint.Style.FILL
        paint.color = 0x66000000
        // This offset is applied in the rotated frame, so the shadow's direction turns with the
        // needle.
        canvas.save(); canvas.translate(r * 0.012f, r * 0.012f); canvas.drawPath(needle, paint); canvas.restore()
        // then the needle in the theme colour
        paint.color = theme.needleColor
        canvas.drawPath(needle, paint)
        canvas.restore()
    }

    /** The red hub, drawn on top of the needle, with the gear readout in it. */
    private fun drawHub(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        // The hub is drawn after the needle so it covers the pivot. The tail (0.110 r) is shorter
        // than the knob radius (0.266 r), so the tail never shows.
        ChromeArt.ring(canvas, paint, cx, cy, r * R_HUB_RED, r * R_HUB_OUT, ChromeArt.Rim.SMALL)
        // The red knob — radial gradient lit top-left.
        paint.style = Paint.Style.FILL
        paint.shader = RadialGradient(cx - r * 0.09f, cy - r * 0.11f, r * R_HUB_RED * 1.6f,
            HUB_HIGH, HUB_DEEP, Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, r * R_HUB_RED, paint)
        // Cleared so the gradient does not fill the pale ring or later needle draws.
        paint.shader = null
        // pale ring inside the knob
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = r * 0.012f
        paint.color = HUB_PALE
        canvas.drawCircle(cx, cy, r * R_HUB_PALE, paint)
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.color = 0xFF2A0604.toInt()   // dark ink on the knob
        textPaint.textSize = r * 0.30f
        canvas.drawText(gear, cx, cy + r * 0.075f, textPaint)
        textPaint.textSize = r * 0.075f
        canvas.drawText("GEAR", cx, cy + r * 0.20f, textPaint)
    }

    // ── backdrop construction (static: rev track + rings + face + band + ticks + caption + screws) ──
    private fun buildBackdrop(size: Int) {
        val r = size / 2f
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        // 1. The unlit dashed rev track on the bezel, darker below the redline.
        run {
            val rc = (R_REV_OUT + R_REV_IN) * r / 2f
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = (R_REV_OUT - R_REV_IN) * r
            paint.pathEffect = DashPathEffect(floatArrayOf(r * REV_BLOCK, r * REV_GAP), 0f)
            box.set(r - rc, r - rc, r + rc, r + rc)
            // This is the same fraction as amber in drawRevBar, so the colour split in the track
            // matches the lit bar. At 1 the hot segment has zero sweep and stays empty.
            val redFrac = (revRedline / revMax).coerceIn(0f, 1f)
            paint.color = REV_TRACK
            arcPath(revPath, box, REV_START, redFrac * REV_SWEEP)
            c.drawPath(revPath, paint)
            paint.color = REV_TRACK_HOT
            arcPath(revPath, box, REV_START + redFrac * REV_SWEEP, (1f - redFrac) * REV_SWEEP)
            c.drawPath(revPath, paint)
            paint.pathEffect = null
        }

        // 2. Bezel: outer rim, then the seat ring inside it.
        ChromeArt.ring(c, paint, r, r, R_RIM_IN * r, R_RIM_OUT * r, ChromeArt.Rim.BIG)
        ChromeArt.ring(c, paint, r, r, R_SEAT_IN * r, R_RIM_IN * r, ChromeArt.Rim.SEAT)

        // 3. The faceplate.
        ChromeArt.face(c, paint, r, r, R_FACE * r, -0.30f, -0.75f,
            ChromeArt.FACE_BIG, ChromeArt.FACE_BIG_AT)

        // 4. Hex mesh over the faceplate.
        c.drawCircle(r, r, R_FACE * r,
            mesh.paint(0.022f * r, 0.0035f * r, ChromeArt.FACE_MESH))

        // 5. Band, ticks and numerals.
        drawBand(c, r, r, r)
        drawTicks(c, r, r, r)

        // 6. Unit caption above the centre.
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.color = theme.text
        textPaint.textSize = 0.075f * r
        c.drawText(unitCaption, r, r - R_UNIT_CAP * r, textPaint)

        // 7. Two screws, left and right of the centre.
        for (deg in intArrayOf(0, 180)) {
            val ang = Math.toRadians(deg.toDouble())
            ChromeArt.screw(c, paint, r + Math.cos(ang).toFloat() * r * R_SCREW,
                r + Math.sin(ang).toFloat() * r * R_SCREW, r * 0.030f)
        }

        // 8. The needle shape, drawn live over the backdrop.
        buildNeedle(r)

        // The old bitmap is recycled only after the new one is complete, and builtFor is set last.
        backdrop?.recycle(); backdrop = bmp; builtFor = size
    }

    private fun drawBand(c: Canvas, cx: Float, cy: Float, r: Float) {
        val br = (R_BAND_OUT + R_BAND_IN) * r / 2f  // stroke centred on the band mid-radius
        box.set(cx - br, cy - br, cx + br, cy + br)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = (R_BAND_OUT - R_BAND_IN) * r
        // The default redFrom of Float.MAX_VALUE, or any redFrom at or above the maximum, puts
        // redAng at the sweep's end, so no red arc is drawn. Example: 0–200 with redFrom 160 gives
        // 143 + 0.8 × 257 = 348.6°.
        val redAng = if (redFrom < maxValue) angleFor(redFrom) else START + SWEEP
        // Two solid arcs — the normal range up to the red zone, then the red zone.
        paint.color = BAND_GREEN
        c.drawArc(box, START, redAng - START, false, paint)
        if (redAng < START + SWEEP) { paint.color = BAND_RED; c.drawArc(box, redAng, START + SWEEP - redAng, false, paint) }
        // faint thin arc across the gap at the bottom
        paint.color = Colors.alpha(theme.text, 60)
        paint.strokeWidth = r * 0.007f
        // The gap spans 360 − 257 = 103°, from 400° (that is, 40°) round to 143°, across the
        // bottom.
        c.drawArc(box, START + SWEEP, 360f - SWEEP, false, paint)
    }

    private fun drawTicks(c: Canvas, cx: Float, cy: Float, r: Float) {
        // minor ticks at fifths of the major step; every fifth tick is a major
        val minorStep = majorStep / 5f
        // Example: 0–200 with a major step of 20 gives a minor step of 4 and count 50, so there
        // are 51 ticks including both ends.
        val count = ((maxValue - minValue) / minorStep).toInt()
        textPaint.typeface = Typeface.DEFAULT
        textPaint.textSize = r * 0.110f
        for (i in 0..count) {
            val v = minValue + i * minorStep
            // This guards against float accumulation pushing the last value past the maximum.
            if (v > maxValue) break
            // Majors are counted from minValue, not from multiples of majorStep.
            val major = (i % 5 == 0)
            val ang = angleFor(v)
            val rad = Math.toRadians(ang.toDouble())
            val cosA = Math.cos(rad).toFloat(); val sinA = Math.sin(rad).toFloat()
            paint.style = Paint.Style.STROKE
            // red ticks from the red zone up
            paint.color = if (v >= redFrom) TICK_RED else TICK_GREEN
            paint.strokeWidth = (if (major) 0.009f else 0.005f) * r
            // ticks run inward from the band's outer edge; majors a touch longer
            val t0 = (if (major) 0.718f else R_BAND_IN) * r
            c.drawLine(cx + cosA * r * R_BAND_OUT, cy + sinA * r * R_BAND_OUT, cx + cosA * t0, cy + sinA * t0, paint)
            if (major) {
                paint.color = Colors.alpha(theme.text, 55)
                paint.strokeWidth = r * 0.006f
                c.drawLine(cx + cosA * r * 0.702f, cy + sinA * r * 0.702f, cx + cosA * r * 0.65f, cy + sinA * r * 0.65f, paint)
                // labelSkip 2 labels every other major, for example 0, 40, 80 on a 20 step.
                if ((i / 5) % labelSkip == 0) {
                    textPaint.color = if (v >= redFrom) BAND_RED else theme.text
                    // Lowering the baseline by 0.35 of the text size roughly centres the numeral
                    // vertically on its point.
                    val tx = cx + cosA * r * R_NUM; val ty = cy + sinA * r * R_NUM + textPaint.textSize * 0.35f
                    c.drawText(String.format("%.0f", v), tx, ty, textPaint)
                }
            }
        }
    }

    /** Needle shape pointing along +x from the pivot: tapered with a short tail and a pointed tip. */
    private fun buildNeedle(r: Float) {
        val tip = R_NEEDLE_TIP * r
        needle.reset()
        // The needle is 0.052 r wide at the tail and narrows to 0.016 r at the tip shoulders. The
        // point reaches 0.825 r.
        needle.moveTo(-R_NEEDLE_TAIL * r, -r * 0.026f)
        needle.lineTo(tip, -r * 0.008f)
        needle.lineTo(tip + r * 0.010f, 0f)
        needle.lineTo(tip, r * 0.008f)
        needle.lineTo(-R_NEEDLE_TAIL * r, r * 0.026f)
        needle.close()
    }

    /** Maps a value to its screen angle on the scale, clamped to the sweep. */
    private fun angleFor(v: Float): Float {
        // Values outside the range pin to the scale ends. For example, START maps to minValue and
        // START + SWEEP (400°) maps to maxValue.
        val frac = ((v - minValue) / (maxValue - minValue)).coerceIn(0f, 1f)
        return START + frac * SWEEP
    }

    /** Resets `into` to an arc, or leaves it empty when the sweep is not positive. */
    private fun arcPath(into: Path, bounds: RectF, startDeg: Float, sweepDeg: Float) {
        into.reset()
        // A zero or negative sweep comes from a rev or redline fraction of 0. Leaving the path
        // empty makes drawPath a no-op.
        if (sweepDeg <= 0f) return
        into.addArc(bounds, startDeg, sweepDeg)
    }
}
