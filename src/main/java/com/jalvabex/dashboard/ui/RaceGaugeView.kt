/*
 * Draws a round gauge inside an Android View, scaled to the smaller of its width and height and
 * centred in it. The bezel, coloured band, ticks, numerals, recess rings, hub and badge are
 * painted once into a cached bitmap. Each frame copies that bitmap, then draws the needle and the
 * readout panel live. configure, applyTheme and size changes mark the bitmap stale so the next
 * onDraw repaints it. setValue passes a clamped target to ValueDriver, whose callback invalidates
 * the view. angleFor converts a value to degrees and is shared by the band, the ticks and the
 * needle.
 */
package com.jalvabex.dashboard.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import java.util.Locale
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Adjustable round gauge: metallic bezel ring, coloured graduation band, ticks/numbers,
 * digital readout plate with a secondary value row.
 */
class RaceGaugeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    // --- configuration ---
    private var minValue = 0f
    private var maxValue = 8000f
    private var majorStep = 1000f
    /**
     * Float.MAX_VALUE means no warn section: drawBand's redFrom < maxValue test fails, and no tick
     * numeral reaches it.
     */
    private var redFrom = Float.MAX_VALUE
    private var badge = ""            // small italic title inside the hub, above centre
    private var unitCaption = ""      // caption under the readout
    /**
     * For example, with a divisor of 1000 the 8000 tick is labelled "8".
     */
    private var tickDivisor = 1f      // tick numerals = raw value / tickDivisor
    private var numberScale = 1f      // per-gauge tick numeral size multiplier
    private var valueDecimals = 0
    private var secondValue = "--"
    private var secondCaption = ""
    /**
     * The setter invalidates only on a real change. While true, the readout text uses
     * DashTheme.COLD instead of the theme colour.
     */
    var cold = false
        set(v) { if (field != v) { field = v; invalidate() } }

    /**
     * The range, steps, badge and divisor are all baked into the backdrop bitmap, so this method
     * ends with rebuild(). The driver jumps straight to min rather than animating from its old
     * position.
     */
    fun configure(min: Float, max: Float, majorStep: Float, redFrom: Float, badge: String,
                  unit: String, tickDivisor: Float = 1f, numberScale: Float = 1f,
                  decimals: Int = 0) {
        this.minValue = min; this.maxValue = max; this.majorStep = majorStep
        this.redFrom = redFrom; this.badge = badge; this.unitCaption = unit
        this.tickDivisor = tickDivisor; this.numberScale = numberScale
        this.valueDecimals = decimals
        driver.jumpTo(min); rebuild()
    }
    /**
     * The secondary row is drawn every frame, so invalidate() is enough and the backdrop stays as
     * it is.
     */
    fun setSecondary(value: String, caption: String) {
        secondValue = value; secondCaption = caption; invalidate()
    }

    private val driver = ValueDriver { invalidate() }
    private var theme = DashTheme.byName("Race Silver")

    /** Apply the active colour theme. Backplate rebuilds too. */
    fun applyTheme(t: DashTheme) { theme = t; rebuild() }
    /**
     * The target is clamped before animating. For example, 9000 on a 0..8000 scale animates to
     * 8000.
     */
    fun setValue(v: Float) { driver.animateTo(v.coerceIn(minValue, maxValue)) }

    // --- drawing state ---
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val needle = Path()
    private val box = RectF()
    /**
     * builtFor holds the size the backdrop was made for. The value -1 never matches a positive
     * size, so setting it forces a repaint on the next draw.
     */
    private var backdrop: Bitmap? = null
    private var builtFor = -1

    // --- layout ---
    private fun rebuild() { builtFor = -1; invalidate() }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { super.onSizeChanged(w, h, oldw, oldh); rebuild() }

    override fun onDraw(canvas: Canvas) {
        // The gauge is square with side size. The bitmap is placed so that its centre (r, r) lands
        // on the view centre (cx, cy).
        val size = min(width, height)
        if (size <= 0) return
        val r = size / 2f
        val cx = width / 2f
        val cy = height / 2f
        if (builtFor != size) buildBackdrop(size)
        backdrop?.let { canvas.drawBitmap(it, cx - r, cy - r, null) }

        // Needle with offset drop shadow
        canvas.save(); canvas.rotate(angleFor(driver.value), cx, cy); canvas.translate(cx, cy)
        paint.style = Paint.Style.FILL
        // After the rotation the needle path, which points along +x, lies along the value's angle.
        // The shadow offset is applied in that rotated frame, so it turns with the needle.
        paint.color = NEEDLE_SHADOW
        canvas.save(); canvas.translate(r * 0.016f, r * 0.016f); canvas.drawPath(needle, paint); canvas.restore()
        paint.color = theme.needleColor
        canvas.drawPath(needle, paint)
        canvas.restore()

        // The panel is drawn after the needle and covers it wherever the two overlap.
        drawPanel(canvas, cx, cy, r)
    }

    // Digital readout panel; every proportion scales with the gauge's drawn radius.
    private fun drawPanel(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        // Offsets are fractions of r measured from the centre, which puts the panel below and
        // right of centre. With r = 200 it spans cx+13.2..cx+155.8 across and cy+23..cy+155.8
        // down.
        box.set(cx + r * BOX_L, cy + r * BOX_T, cx + r * BOX_R, cy + r * BOX_B)
        paint.style = Paint.Style.FILL
        paint.shader = LinearGradient(0f, box.top, 0f, box.bottom,
            intArrayOf(PANEL_TOP, PANEL_MID, PANEL_LOW), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        val corner = r * 0.03f
        canvas.drawRoundRect(box, corner, corner, paint)
        paint.shader = null
        // The edge stroke is kept at one pixel or wider on small gauges.
        paint.style = Paint.Style.STROKE; paint.strokeWidth = (r * 0.01f).coerceAtLeast(1f); paint.color = PANEL_EDGE
        canvas.drawRoundRect(box, corner, corner, paint)

        // The value baseline sits 0.12r above this divider and the unit caption 0.045r above it.
        // Both therefore stay in the upper half of the panel.
        val divY = cy + r * BOX_DIV
        canvas.drawLine(box.left, divY, box.right, divY, paint)

        val textX = box.left + r * 0.055f
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.color = if (cold) DashTheme.COLD else theme.text
        textPaint.textSize = r * 0.270f
        // Live value sits well above the divider, with the unit caption just beneath it.
        canvas.drawText(readout(), textX, divY - r * 0.120f, textPaint)
        textPaint.color = theme.textDim; textPaint.textSize = r * 0.070f
        // Locale.ROOT keeps the upper-casing independent of the device language.
        canvas.drawText(unitCaption.uppercase(Locale.ROOT), textX, divY - r * 0.045f, textPaint)

        // Secondary value row in the lower half of the panel.
        textPaint.color = theme.text; textPaint.textSize = r * 0.13f
        canvas.drawText(secondValue, textX, box.bottom - r * 0.085f, textPaint)
        textPaint.color = theme.textDim; textPaint.textSize = r * 0.070f
        canvas.drawText(secondCaption, textX, box.bottom - r * 0.020f, textPaint)
    }

    /**
     * Paint order matters here: the band follows the bezel, the ticks overlay the band, and the
     * hub disc covers the inner area before the badge is drawn on top. The bitmap is built before
     * it replaces the old one, so the previous backdrop stays valid until the swap.
     */
    private fun buildBackdrop(size: Int) {
        val r = size / 2f
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        // Metallic bezel ring with a vertical gradient
        paint.style = Paint.Style.STROKE
        // The stroke is centred on the mean radius, so the ring spans R_BEZEL_IN..R_BEZEL_OUT.
        // With r = 200 that is a width of 24.6 at radius 187.7.
        paint.strokeWidth = r * (R_BEZEL_OUT - R_BEZEL_IN)
        paint.shader = LinearGradient(0f, r - r, 0f, r + r,
            intArrayOf(BEZEL_HIGH, BEZEL_MID, BEZEL_LOW),
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(r, r, r * (R_BEZEL_OUT + R_BEZEL_IN) / 2f, paint)
        paint.shader = null

        drawBand(c, r, r, r)
        drawTicks(c, r, r, r)

        // Inner hairline rings + dark arc between them
        paint.style = Paint.Style.STROKE
        paint.color = HAIRLINE; paint.strokeWidth = r * 0.016f
        c.drawCircle(r, r, r * R_GOLD_OUTER, paint)
        c.drawCircle(r, r, r * R_GOLD_INNER, paint)
        // R_ARC is the midpoint of the two hairline radii. The stroke is 0.02r narrower than the
        // gap, which leaves slivers beside each hairline.
        paint.color = ARC; paint.strokeWidth = r * (R_GOLD_OUTER - R_GOLD_INNER - 0.02f)
        box.set(r - r * R_ARC, r - r * R_ARC, r + r * R_ARC, r + r * R_ARC)
        c.drawArc(box, START, SWEEP, false, paint)

        // Hub disc
        paint.style = Paint.Style.FILL
        paint.shader = LinearGradient(0f, r - r * R_DISC, 0f, r + r * R_DISC,
            DISC_HIGH, DISC_LOW, Shader.TileMode.CLAMP)
        c.drawCircle(r, r, r * R_DISC, paint)
        paint.shader = null

        // Badge text in the hub, shrunk to fit its width
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC)
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.color = theme.accent
        textPaint.textSize = r * 0.125f
        val maxW = r * 0.62f
        val measured = textPaint.measureText(badge)
        // The size is scaled by maxW/measured. With r = 200 and a measured width of 150 against a
        // maxW of 124, the size goes from 25 to about 20.7.
        if (measured > maxW) textPaint.textSize = r * 0.125f * maxW / measured
        c.drawText(badge, r, r - r * 0.185f, textPaint)

        buildNeedle(r)
        // The old bitmap is released only after the new one is ready.
        backdrop?.recycle()
        backdrop = bmp
        builtFor = size
    }

    private fun drawBand(c: Canvas, cx: Float, cy: Float, r: Float) {
        val radius = r * (R_BAND_OUT + R_BAND_IN) / 2f
        box.set(cx - radius, cy - radius, cx + radius, cy + radius)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = r * (R_BAND_OUT - R_BAND_IN)
        // dial-coloured section, then a slightly wider warn-coloured section from redFrom to the end
        val redStart = if (redFrom < maxValue) angleFor(redFrom) else 360f + OVERRUN
        paint.color = theme.dial
        c.drawArc(box, 89f, redStart - START + OVERRUN, false, paint)
        if (redStart < 360f) {
            // 0.765r is the midpoint of 0.623r..0.907r. The warn band therefore shares the dial
            // band's inner edge and reaches 0.03r further out.
            val rr = r * 1.53f / 2f
            box.set(cx - rr, cy - rr, cx + rr, cy + rr)
            paint.strokeWidth = r * (R_BAND_OUT - R_BAND_IN + 0.03f)
            paint.color = theme.warn
            c.drawArc(box, redStart, 360f + OVERRUN - redStart, false, paint)
        }
    }

    private fun drawTicks(c: Canvas, cx: Float, cy: Float, r: Float) {
        val minorStep = majorStep / 5f
        // Example: 0..8000 with majorStep 1000 gives a minor step of 200 and 41 ticks, i = 0..40.
        // Every fifth index is major, giving 0, 1000, …, 8000.
        val minorCount = ((maxValue - minValue) / minorStep).toInt()
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC)
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.textSize = r * 0.145f * numberScale
        paint.style = Paint.Style.STROKE
        paint.color = INK
        for (i in 0..minorCount) {
            val v = minValue + i * minorStep
            // This stops if accumulated float steps pass maxValue.
            if (v > maxValue) break
            val major = (i % 5 == 0)
            // Degrees grow clockwise from +x on screen, matching drawArc, so ticks line up with
            // the band.
            val ang = Math.toRadians(angleFor(v).toDouble())
            val cos = cos(ang).toFloat(); val sin = sin(ang).toFloat()
            paint.strokeWidth = if (major) r * 0.016f else r * 0.008f
            val rInner = if (major) r * R_TICK_MAJOR else r * R_TICK_MINOR
            c.drawLine(cx + cos * r * R_BAND_OUT, cy + sin * r * R_BAND_OUT,
                cx + cos * rInner, cy + sin * rInner, paint)
            if (major) {
                // Numerals on the warn section switch from INK to the theme text colour.
                textPaint.color = if (v >= redFrom) theme.text else INK
                // Tick numerals are divided by tickDivisor, independent of tick spacing.
                val tickValue = v / tickDivisor
                // Shifting the baseline down by 0.35 of the text size roughly centres the digits
                // on the numeral radius.
                c.drawText(format(tickValue), cx + cos * r * R_NUMBER, cy + sin * r * R_NUMBER + textPaint.textSize * 0.35f, textPaint)
            }
        }
    }

    /**
     * The needle is built around the origin, pointing along +x. It widens to ±0.028r at 0.1r,
     * narrows to ±0.009r at the tip radius, and ends in a 0.012r nose.
     */
    private fun buildNeedle(r: Float) {
        val tip = r * R_NEEDLE_TIP
        needle.reset()
        needle.moveTo(0f, 0f)
        needle.lineTo(r * 0.100f, -r * 0.028f)
        needle.lineTo(tip, -r * 0.009f)
        needle.lineTo(tip + r * 0.012f, 0f)   // subtle square tip
        needle.lineTo(tip, r * 0.009f)
        needle.lineTo(r * 0.100f, r * 0.028f)
        needle.close()
    }

    private fun angleFor(v: Float): Float {
        // The fraction is clamped, so values outside the range pin to the ends. Example: 4000 on
        // 0..8000 maps to 95 + 0.5·265 = 227.5°.
        val f = ((v - minValue) / (maxValue - minValue)).coerceIn(0f, 1f)
        return START + f * SWEEP
    }

    private fun format(v: Float): String {
        // Tick numerals are always whole digits (never decimals).
        return String.format("%.0f", v)
    }
    /**
     * Shows "--" until the driver has a value. Otherwise it uses valueDecimals places, e.g. "%.2f"
     * when decimals is 2.
     */
    private fun readout(): String =
        if (driver.hasValue) String.format("%." + valueDecimals + "f", driver.value) else "--"

    private companion object {
        /**
         * The scale runs clockwise from 95° to 360°, which is the +x direction.
         */
        const val START = 95f
        const val SWEEP = 265f
        const val OVERRUN = 6f   // band runs slightly past both ends of the scale
        val INK = 0xFF0D0F14.toInt()
        val HAIRLINE = 0xFF8C93A3.toInt()
        val ARC = 0xFF07070A.toInt()

        // Metallic bezel ring.
        const val R_BEZEL_OUT = 1.000f
        const val R_BEZEL_IN = 0.877f
        val BEZEL_HIGH = 0xFF56565A.toInt()
        val BEZEL_MID = 0xFF303032.toInt()
        val BEZEL_LOW = 0xFF17171A.toInt()

        // Graduation band hugging the bezel inner edge.
        const val R_BAND_OUT = 0.877f
        const val R_BAND_IN = 0.623f

        // Dark hub disc.
        const val R_DISC = 0.369f
        val DISC_HIGH = 0xFF2C2C2E.toInt()
        val DISC_LOW = 0xFF141416.toInt()

        // Major/minor graduation tick inner radii and tick numeral radius.
        const val R_TICK_MAJOR = 0.800f
        const val R_TICK_MINOR = 0.830f
        const val R_NUMBER = 0.72f

        // Recess rings and the arc between them.
        const val R_GOLD_OUTER = 0.549f
        const val R_GOLD_INNER = 0.377f
        const val R_ARC = 0.463f

        // Needle tip radius and drop shadow.
        const val R_NEEDLE_TIP = 0.840f
        /**
         * This is black with alpha 0x70, so the shadow is translucent.
         */
        val NEEDLE_SHADOW = 0x70000000

        // Digital readout panel.
        const val BOX_L = 0.066f; const val BOX_T = 0.115f
        const val BOX_R = 0.779f; const val BOX_B = 0.779f
        const val BOX_DIV = 0.525f
        val PANEL_TOP = 0xFF474A47.toInt()
        val PANEL_MID = 0xFF343734.toInt()
        val PANEL_LOW = 0xFF212422.toInt()
        val PANEL_EDGE = 0xFF6E726E.toInt()
    }
}
