/*
 * Paints chrome-style circular parts on the caller's Canvas with the caller's Paint:
 * sweep-gradient rings, domed faces with an off-center radial highlight, and cross-slotted screws.
 * Each color table is paired index by index with a stop table of equal length, which the gradient
 * constructors require. Every function sets the paint's style and shader itself and clears the
 * shader afterwards, so one Paint can be reused across calls. Style, stroke width and color stay
 * as the last call left them.
 */
package com.jalvabex.dashboard.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient

/**
 * Chrome drawing helpers: rim/bezel rings, domed faces and screws, each centered on (cx,cy).
 */
object ChromeArt {

    /**
     * Selects which color and stop tables ring uses; SMALL maps to the DOMED tables.
     */
    enum class Rim { BIG, SEAT, SMALL }

    /**
     * Fourteen colors, matched by the fourteen positions in RIM_AT, which run from 0 to 1 around
     * the sweep.
     */
    private val RIM = intArrayOf(
        0xFF1A1A1C.toInt(), 0xFFE0E0E2.toInt(), 0xFF6A6A6A.toInt(), 0xFF101012.toInt(), 0xFFA0A0A0.toInt(),
        0xFFF6F6F4.toInt(), 0xFF232323.toInt(), 0xFFF8F8F6.toInt(), 0xFFFAFAF8.toInt(), 0xFF7A7A7A.toInt(),
        0xFFA6A6A6.toInt(), 0xFFF2F2F0.toInt(), 0xFF9A9A9A.toInt(), 0xFF1A1A1C.toInt(),
    )
    private val RIM_AT = floatArrayOf(0f, .083f, .167f, .264f, .389f, .444f, .5f, .611f, .681f, .736f, .792f, .875f, .944f, 1f)
    private val SEAT = intArrayOf(
        0xFF282828.toInt(), 0xFF3A3A3A.toInt(), 0xFF56545A.toInt(), 0xFF4A4A4A.toInt(),
        0xFF34343A.toInt(), 0xFF2A2A2C.toInt(), 0xFF282828.toInt(),
    )
    private val SEAT_AT = floatArrayOf(0f, .15f, .28f, .4f, .55f, .75f, 1f)
    private val DOMED = intArrayOf(
        0xFF677175.toInt(), 0xFF3E5056.toInt(), 0xFF143A3F.toInt(), 0xFF163034.toInt(),
        0xFF101C1E.toInt(), 0xFF303838.toInt(), 0xFF364244.toInt(), 0xFF90BFC3.toInt(),
        0xFF939999.toInt(), 0xFF999F9F.toInt(), 0xFFD0D2D1.toInt(), 0xFF677175.toInt(),
    )
    private val DOMED_AT = floatArrayOf(0f, .056f, .14f, .25f, .36f, .5f, .583f, .667f, .75f, .833f, .917f, 1f)

    /**
     * Public so callers can pass these pairs to face as its stops and at arguments.
     */
    val FACE_BIG = intArrayOf(
        0xFF3E8A92.toInt(), 0xFF2C6068.toInt(), 0xFF14424A.toInt(), 0xFF030E10.toInt(), 0xFF0A1C1E.toInt(),
    )
    val FACE_BIG_AT = floatArrayOf(0f, .17f, .46f, .62f, 1f)
    val FACE_SMALL = intArrayOf(
        0xFF357A82.toInt(), 0xFF1F5158.toInt(), 0xFF0C3238.toInt(), 0xFF041416.toInt(), 0xFF030F10.toInt(),
    )
    val FACE_SMALL_AT = floatArrayOf(0f, .35f, .47f, .58f, 1f)

    // opaque face tones; mesh is a translucent light cyan
    val FACE_CORE = 0xFF0A2226.toInt()
    val FACE_MID = 0xFF17454C.toInt()
    val FACE_EDGE = 0xFF2E6E78.toInt()
    val FACE_MESH = 0x268AE0E8

    fun ring(canvas: Canvas, paint: Paint, cx: Float, cy: Float, rInner: Float, rOuter: Float, rim: Rim) {
        val (colors, stops) = when (rim) {
            Rim.BIG -> RIM to RIM_AT
            Rim.SEAT -> SEAT to SEAT_AT
            Rim.SMALL -> DOMED to DOMED_AT
        }
        paint.style = Paint.Style.STROKE
        // The stroke is centered on the mid radius, so a width of rOuter - rInner fills exactly
        // the band between the two radii; for 40 and 50 it draws radius 45 with width 10.
        paint.strokeWidth = rOuter - rInner
        // A sweep gradient changes color with the angle around the center, not with the distance
        // from it.
        paint.shader = SweepGradient(cx, cy, colors, stops)
        canvas.drawCircle(cx, cy, (rInner + rOuter) / 2f, paint)
        paint.shader = null
    }

    /** Domed face: radial gradient whose center is offset by (fx, fy) radii. */
    fun face(canvas: Canvas, paint: Paint, cx: Float, cy: Float, r: Float, fx: Float, fy: Float, stops: IntArray, at: FloatArray) {
        paint.style = Paint.Style.FILL
        // The gradient center moves by fx and fy times r, so fx = -0.3 shifts it 0.3 r left. The
        // 1.6 r radius keeps the whole disc inside the ramp for offsets up to 0.6 r, and CLAMP
        // holds the last color beyond it.
        paint.shader = RadialGradient(
            cx + r * fx, cy + r * fy, r * 1.6f,
            stops, at, Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, r, paint)
        paint.shader = null
    }

    /** Raised phillips screw with a chrome radial dome at (cx,cy). */
    fun screw(canvas: Canvas, paint: Paint, cx: Float, cy: Float, r: Float) {
        paint.style = Paint.Style.FILL
        // The highlight is centered 0.3 r up and left with radius 2 r, shading from the lighter to
        // the darker color across the head.
        paint.shader = RadialGradient(
            cx - r * .3f, cy - r * .3f, r * 2f,
            0xFF8E8E92.toInt(), 0xFF2A2A30.toInt(), Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, r, paint)
        paint.shader = null
        // The shader was cleared above, so the slots use the plain color set below.
        paint.style = Paint.Style.STROKE
        // Slot width scales with the head but stays at least 1 px; each slot spans 1.2 r, from
        // -0.6 r to +0.6 r around the center.
        paint.strokeWidth = (r * .22f).coerceAtLeast(1f)
        paint.color = 0xFF1A1A1E.toInt()
        canvas.drawLine(cx - r * .6f, cy, cx + r * .6f, cy, paint)
        canvas.drawLine(cx, cy - r * .6f, cx, cy + r * .6f, paint)
    }
}
