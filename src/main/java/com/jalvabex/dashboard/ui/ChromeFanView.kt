/*
 * Draws a round gauge whose static art (ray fan, chrome rim, face, mesh, ticks, labels, caption
 * and screws) is rendered into a square bitmap cached per size, while the lens, needle and hub are
 * painted over it on every draw. Setters, configure and applyTheme mark that cache stale through
 * rebuild, and onDraw rebuilds it lazily before drawing it. The needle angle comes from
 * driver.value passed through angleFor, the same mapping that places ticks and labels, so needle
 * and scale share one sweep. Mirroring moves the fan, face highlight, lens and sweep to the left
 * side.
 */
package com.jalvabex.dashboard.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Chrome gauge: a fan of colored ray wedges behind a chrome rim, a wedge
 * needle hinged at the center and a readout lens that lights up on alert.
 */
class ChromeFanView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * The callback only repaints; onDraw reads driver.value to place the needle.
     */
    private val driver = ValueDriver { invalidate() }

    private var minValue = 0f
    private var maxValue = 100f
    private var caption = ""
    private var marks: Array<String> = arrayOf("", "", "")
    /** Mirrors the gauge left-to-right. */
    var mirrored: Boolean = false
        set(value) {
            field = value
            // Fan side, face highlight and sweep direction are baked into the backdrop, so the
            // cache must be marked stale, not just redrawn.
            rebuild()
        }
    /** Color of the brightest rays at the top end of the fan. */
    var fanTop: Int = 0xFF2ECB2C.toInt()
        set(value) {
            field = value
            rebuild()
        }
    /** Lights the readout lens; repaints only when the state changes. */
    var alert: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            // Only invalidate: the lens is painted on every draw, so the cached backdrop stays
            // valid.
            invalidate()
        }

    private var theme: DashTheme = DashTheme.byName("Chrome Trio")
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    private val needle = Path()
    private val ray = Path()
    private val mesh = HexMesh()
    private var backdrop: Bitmap? = null
    /**
     * Side length the backdrop was rendered for; -1 marks it stale and forces buildBackdrop on the
     * next draw.
     */
    private var builtFor = -1

    fun configure(min: Float, max: Float, caption: String, marks: Array<String>) {
        minValue = min
        maxValue = max
        this.caption = caption
        this.marks = marks
        driver.jumpTo(min)
        // Ticks, labels and caption depend on range and text, so the cached art has to be redrawn.
        rebuild()
    }

    fun applyTheme(t: DashTheme) {
        this.theme = t
        rebuild()
    }

    /**
     * Clamps before animating; with range 0..100, a value of 130 animates to 100.
     */
    fun setValue(v: Float) = driver.animateTo(v.coerceIn(minValue, maxValue))

    private fun rebuild() {
        builtFor = -1
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rebuild()
    }

    override fun onDraw(canvas: Canvas) {
        val size = min(width, height)
        // A zero-sized layout has nothing to draw, and no bitmap could be created for it.
        if (size <= 0) return
        val r = size / 2f
        val cx = width / 2f
        val cy = height / 2f
        // The bitmap is min(width, height) on each side and is drawn so that its center sits at
        // the view center.
        if (builtFor != size) buildBackdrop(size)
        backdrop?.let { canvas.drawBitmap(it, cx - r, cy - r, null) }

        // Readout lens: lit while alert, dark otherwise.
        val lensAngle = if (mirrored) 225f else 315f
        val lensRad = Math.toRadians(lensAngle.toDouble())
        // 315° is upper right because canvas y grows downward; 225° puts the lens upper left when
        // mirrored.
        val lx = cx + cos(lensRad).toFloat() * r * R_LENS
        val ly = cy + sin(lensRad).toFloat() * r * R_LENS
        paint.style = Paint.Style.FILL
        paint.shader = RadialGradient(
            lx, ly, r * R_HUB,
            if (alert) LENS_LIT else LENS_DARK, LENS_RIM,
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(lx, ly, r * R_HUB, paint)
        // Clear the shared paint's shader so the needle below fills with plain color.
        paint.shader = null

        // Needle: an offset dark shadow beneath the bright body.
        canvas.save()
        // Rotate first, then translate, so the needle path built along +x around the origin pivots
        // at the view center.
        canvas.rotate(angleFor(driver.value), cx, cy)
        canvas.translate(cx, cy)
        paint.color = 0x66000000
        canvas.save()
        // This offset is applied in the rotated frame, so the shadow turns with the needle.
        canvas.translate(r * 0.014f, r * 0.014f)
        canvas.drawPath(needle, paint)
        canvas.restore()
        paint.color = NEEDLE
        canvas.drawPath(needle, paint)
        canvas.restore()

        // Dark hub cap over the needle pivot.
        paint.shader = RadialGradient(
            cx - r * 0.03f, cy - r * 0.03f, r * R_HUB * 1.8f,
            0xFF4A4A50.toInt(), 0xFF000000.toInt(), Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, r * R_HUB, paint)
        paint.shader = null
    }

    /**
     * Renders the static parts (fan, rim, face, mesh, ticks, labels, caption,
     * screws) into one bitmap and rebuilds the needle path for this size.
     */
    private fun buildBackdrop(size: Int) {
        val r = size / 2f
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        // Layers are painted back to front, each one over the previous.
        drawFan(c, r, r, r)
        ChromeArt.ring(c, paint, r, r, r * R_RIM_IN, r * R_RIM_OUT, ChromeArt.Rim.SMALL)
        ChromeArt.face(c, paint, r, r, r * R_FACE,
            fx = if (mirrored) -0.35f else 0.35f,
            fy = 0f,
            ChromeArt.FACE_SMALL, ChromeArt.FACE_SMALL_AT,
        )
        c.drawCircle(r, r, r * R_FACE, mesh.paint(r * 0.029f, r * 0.004f, ChromeArt.FACE_MESH))
        drawTicks(c, r, r, r)

        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC)
        textPaint.color = theme.text
        textPaint.textSize = r * 0.185f
        val targetWidth = r * 1.02f
        val naturalWidth = textPaint.measureText(caption)
        // Shrinks the caption to fit; a natural width of 1.3r against the 1.02r target scales the
        // size by 1.02/1.3.
        if (naturalWidth > targetWidth) textPaint.textSize = textPaint.textSize * targetWidth / naturalWidth
        c.drawText(caption, r, r + r * 0.29f, textPaint)

        // Two screws on the horizontal axis.
        for (deg in intArrayOf(0, 180)) {
            val rad = Math.toRadians(deg.toDouble())
            ChromeArt.screw(c, paint,
                r + cos(rad).toFloat() * r * R_SCREW,
                r + sin(rad).toFloat() * r * R_SCREW,
                r * 0.04f)
        }

        buildNeedle(r)
        // The old bitmap is recycled only now, after the new one is complete and about to replace
        // it.
        backdrop?.recycle()
        backdrop = bmp
        builtFor = size
    }

    /** Ray wedges fanned around the center, colored from the low ramp up to fanTop. */
    private fun drawFan(c: Canvas, ox: Float, oy: Float, r: Float) {
        val base = if (mirrored) 180f else 0f
        val dir = if (mirrored) -1f else 1f  // same visual order on both sides
        paint.style = Paint.Style.FILL
        for (i in 0 until RAYS) {
            // t runs from 0 to 1 across the rays: ray 0 gets t=0 and ray 23 gets t=1.
            val t = i / (RAYS - 1f)
            paint.color = rayColor(t)
            // Unmirrored, ray 0 sits at 46° (below right, since y grows down) and ray 23 at -46°
            // (above right). Mirrored, base 180 with dir -1 gives 134° and 226°, so the low colors
            // stay at the bottom on both sides.
            val mid = base + dir * (FAN_HALF - 2f * FAN_HALF * t)
            wedge(ray, ox, oy, r * R_FAN_IN, r * R_FAN_OUT, mid, RAY_WIDTH)
            c.drawPath(ray, paint)
        }
    }

    /** Low color ramp first, then a blend from darkened fanTop up to fanTop. */
    private fun rayColor(t: Float): Int {
        // With FAN_SPLIT 0.55, ray 12 (t≈0.522) samples the low ramp at ≈0.949, and ray 13
        // (t≈0.565) starts the second blend ≈0.034 of the way up from darkened fanTop.
        return if (t < FAN_SPLIT) Colors.ramp(FAN_LOW, t / FAN_SPLIT)
        else Colors.lerp(Colors.darken(fanTop, 0.72f), fanTop,
            (t - FAN_SPLIT) / (1f - FAN_SPLIT))
    }

    private fun wedge(path: Path, cx: Float, cy: Float, rIn: Float, rOut: Float,
                      midDeg: Float, widthDeg: Float) {
        // With RAY_WIDTH 1.9°, each wedge spans midDeg ± 0.95°.
        val a0 = Math.toRadians((midDeg - widthDeg / 2f).toDouble())
        val a1 = Math.toRadians((midDeg + widthDeg / 2f).toDouble())
        path.reset()
        // Outline: start at the inner end of the first edge, go out along it, cross the outer end
        // as a straight chord, then come back in along the second edge.
        path.moveTo(cx + (cos(a0) * rIn).toFloat(), cy + (sin(a0) * rIn).toFloat())
        path.lineTo(cx + (cos(a0) * rOut).toFloat(), cy + (sin(a0) * rOut).toFloat())
        path.lineTo(cx + (cos(a1) * rOut).toFloat(), cy + (sin(a1) * rOut).toFloat())
        path.lineTo(cx + (cos(a1) * rIn).toFloat(), cy + (sin(a1) * rIn).toFloat())
        path.close()
    }

    private fun drawTicks(c: Canvas, cx: Float, cy: Float, r: Float) {
        paint.style = Paint.Style.STROKE
        paint.color = theme.text
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.textSize = r * 0.115f
        textPaint.color = theme.text
        for (i in 0..TICKS) {
            // Ticks are evenly spaced in value and then mapped through angleFor, so they follow
            // the needle's sweep.
            val raw = minValue + (maxValue - minValue) * (i / TICKS.toFloat())
            val rad = Math.toRadians(angleFor(raw).toDouble())
            val ca = cos(rad).toFloat()
            val sa = sin(rad).toFloat()
            // TICKS/4 is 6, so i = 0, 6, 12, 18 and 24 are the five major ticks; these are thicker
            // and start further in (0.525r instead of 0.56r).
            val major = i % (TICKS / 4) == 0
            paint.strokeWidth = r * (if (major) 0.016f else 0.008f)
            val rIn = if (major) 0.525f else R_TICK_IN
            c.drawLine(cx + ca * r * R_TICK_OUT, cy + sa * r * R_TICK_OUT,
                cx + ca * r * rIn, cy + sa * r * rIn, paint)
        }
        marks.forEachIndexed { idx, label ->
            if (label.isEmpty()) return@forEachIndexed
            // idx 0, 1 and 2 land at min, midpoint and max; with range 0..100, those are 0, 50 and
            // 100.
            val raw = minValue + (maxValue - minValue) * idx / 2f
            val rad = Math.toRadians(angleFor(raw).toDouble())
            c.drawText(label,
                cx + cos(rad).toFloat() * r * R_LABEL,
                cy + sin(rad).toFloat() * r * R_LABEL + textPaint.textSize * 0.35f,
                textPaint)
        }
    }

    /** Needle wedge along +x: broad tail behind the pivot, edges converging
     *  to a short point past the tip. */
    private fun buildNeedle(r: Float) {
        val tipX = r * R_NEEDLE_TIP
        // Local coordinates with the pivot at the origin; onDraw rotates and translates the path
        // into place.
        needle.reset()
        needle.moveTo(-r * R_NEEDLE_TAIL, -r * 0.034f)
        needle.lineTo(tipX, -r * 0.016f)
        needle.lineTo(tipX + r * 0.018f, 0f)
        needle.lineTo(tipX, r * 0.016f)
        needle.lineTo(-r * R_NEEDLE_TAIL, r * 0.034f)
        needle.close()
    }

    private fun angleFor(v: Float): Float {
        // Normalized and clamped, so out-of-range values pin the needle to an end. With range
        // 0..100, v=50 gives t=0.5 and an angle of 0°, pointing right.
        val t = ((v - minValue) / (maxValue - minValue)).coerceIn(0f, 1f)
        // Sweeps from straight down through the right side to straight up; mirrored goes through the left.
        val sweep = if (mirrored) 180f else -180f
        // t=0 gives 90° (straight down); t=1 gives -90° or 270°, both straight up.
        return sweep * t + 90f
    }

    private companion object {
        /**
         * RAYS feeds a division by RAYS-1 and TICKS a modulo by TICKS/4, so RAYS must exceed 1 and
         * TICKS must be at least 4.
         */
        const val RAYS = 24
        const val RAY_WIDTH = 1.9f
        const val R_FAN_OUT = 1.00f
        const val R_FAN_IN = 0.773f
        /**
         * Ray centers spread ±46° around the horizontal axis.
         */
        const val FAN_HALF = 46f
        const val FAN_SPLIT = 0.55f
        const val R_LENS = 0.410f
        const val R_LABEL = 0.430f
        const val R_TICK_IN = 0.560f
        const val R_TICK_OUT = 0.620f
        const val R_HUB = 0.075f
        const val R_RIM_IN = 0.656f
        const val R_RIM_OUT = 0.754f
        const val R_FACE = 0.660f
        const val R_SCREW = 0.266f
        const val R_NEEDLE_TIP = 0.66f
        const val R_NEEDLE_TAIL = 0.215f
        val NEEDLE = 0xFFFFB020.toInt()
        const val TICKS = 24
        val LENS_DARK = 0xFF7A1410.toInt()
        val LENS_LIT = 0xFFFF4A38.toInt()
        val LENS_RIM = 0xFF2A0805.toInt()
        val FAN_LOW = intArrayOf(0xFF062A6E.toInt(), 0xFF06617A.toInt(), 0xFF0AA090.toInt())
    }
}
