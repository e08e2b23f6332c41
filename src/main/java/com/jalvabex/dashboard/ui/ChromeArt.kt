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

    enum class Rim { BIG, SEAT, SMALL }

    /**
     * Each color array pairs index for index with its _AT stops, and the lengths must match. The
     * first and last colors are equal, so the sweep has no visible seam where it starts and ends.
     */
    private val RIM = intArrayOf(
        -15066596, -2039582, -9803158, -15724526, -6250336, -592140, -14474461,
        -460554, -328968, -8750470, -5855578, -855312, -6645094, -15066596,
    )
    private val RIM_AT = floatArrayOf(0f, .083f, .167f, .264f, .389f, .444f, .5f, .611f, .681f, .736f, .792f, .875f, .944f, 1f)
    private val SEAT = intArrayOf(-14145496, -12961222, -11119526, -11908534, -13355974, -14013908, -14145496)
    private val SEAT_AT = floatArrayOf(0f, .15f, .28f, .4f, .55f, .75f, 1f)
    private val DOMED = intArrayOf(
        -9997963, -12693418, -15451585, -15323084, -15721442, -13617096, -13221308,
        -7290941, -7104103, -6709345, -3091759, -9997963,
    )
    private val DOMED_AT = floatArrayOf(0f, .056f, .14f, .25f, .36f, .5f, .583f, .667f, .75f, .833f, .917f, 1f)

    /**
     * The face arrays are passed to face() as stops and at, which must be the same length.
     */
    val FACE_BIG = intArrayOf(-12678510, -13868952, -15449526, -16577008, -16114658)
    val FACE_BIG_AT = floatArrayOf(0f, .17f, .46f, .62f, 1f)
    val FACE_SMALL = intArrayOf(-13272446, -14724776, -15977928, -16509930, -16576752)
    val FACE_SMALL_AT = floatArrayOf(0f, .35f, .47f, .58f, 1f)

    // opaque face tones; mesh is a translucent light cyan
    val FACE_CORE = -16113114
    val FACE_MID = -15252148
    val FACE_EDGE = -13734280
    val FACE_MESH = 0x268AE0E8

    fun ring(canvas: Canvas, paint: Paint, cx: Float, cy: Float, rInner: Float, rOuter: Float, rim: Rim) {
        val (colors, stops) = when (rim) {
            Rim.BIG -> RIM to RIM_AT
            Rim.SEAT -> SEAT to SEAT_AT
            Rim.SMALL -> DOMED to DOMED_AT
        }
        paint.style = Paint.Style.STROKE
        // A stroke as wide as the ring, drawn on the mid radius, fills the annulus exactly: inner
        // 40, outer 50 gives radius 45 and width 10.
        paint.strokeWidth = rOuter - rInner
        paint.shader = SweepGradient(cx, cy, colors, stops)
        canvas.drawCircle(cx, cy, (rInner + rOuter) / 2f, paint)
        // The shader is cleared so the shared paint does not carry it into the caller's next draw.
        paint.shader = null
    }

    /** Domed face: radial gradient whose center is offset by (fx, fy) radii. */
    fun face(canvas: Canvas, paint: Paint, cx: Float, cy: Float, r: Float, fx: Float, fy: Float, stops: IntArray, at: FloatArray) {
        paint.style = Paint.Style.FILL
        // The center is offset by fx and fy radii; r 50 with fx -0.3 moves it 15 px left. The
        // radius of 1.6r still reaches past the far edge, and CLAMP holds the last color beyond
        // it.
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
        paint.shader = RadialGradient(
            cx - r * .3f, cy - r * .3f, r * 2f,
            -7434606, -14013904, Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, r, paint)
        paint.shader = null
        paint.style = Paint.Style.STROKE
        // At least 1 px, so the slot still shows on tiny screws.
        paint.strokeWidth = (r * .22f).coerceAtLeast(1f)
        // The paint keeps this color and the stroke style after returning.
        paint.color = -15066594
        canvas.drawLine(cx - r * .6f, cy, cx + r * .6f, cy, paint)
        canvas.drawLine(cx, cy - r * .6f, cx, cy + r * .6f, paint)
    }
}
