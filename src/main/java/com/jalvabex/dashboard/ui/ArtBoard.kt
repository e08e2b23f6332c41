package com.jalvabex.dashboard.ui

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Maps the dashboard's artwork coordinate system onto the real screen.
 *
 * The UI is authored against a fixed artboard. Every element is placed in artwork
 * units, and [fit] scales+centers that board to the actual screen with "contain"
 * semantics, so only the overall size changes.
 */
class ArtBoard(private val artW: Float, private val artH: Float) {

    /**
     * Until fit runs, placements use scale 1 with no centering.
     */
    private var scale = 1f
    private var offX = 0f
    private var offY = 0f

    /** Call when the root view has its real size. Computes contain-fit + center. */
    fun fit(width: Int, height: Int) {
        // The smaller ratio keeps the whole board visible. Example: a 1280×720 board on 2400×1080
        // gives scale 1.5, a 1920×1080 area, offX 240 and offY 0.
        scale = min(width / artW, height / artH)
        offX = (width - artW * scale) / 2f
        offY = (height - artH * scale) / 2f
    }

    /** Artwork units → pixels (for font sizes and stroke widths). */
    fun px(units: Float): Float = units * scale

    /** Place a view as a square of [size] artwork units at center (cx,cy). */
    fun square(v: View, cx: Float, cy: Float, size: Float) {
        bounds(v, cx - size / 2f, cy - size / 2f, size, size)
    }

    /** Lay out a view at artwork bounds (left, top, width, height). */
    fun bounds(v: View, left: Float, top: Float, w: Float, h: Float) {
        // Margins and gravity take effect only inside a FrameLayout. Any other params type is
        // replaced.
        val lp = (v.layoutParams as? FrameLayout.LayoutParams)
            ?: FrameLayout.LayoutParams(0, 0)
        lp.width = px(w).roundToInt()
        lp.height = px(h).roundToInt()
        lp.leftMargin = (offX + px(left)).roundToInt()
        lp.topMargin = (offY + px(top)).roundToInt()
        // Margins measure from the top-left only with this gravity.
        lp.gravity = Gravity.START or Gravity.TOP
        v.layoutParams = lp
    }

    /** Place a wrap-content label so its top-left sits at artwork (x, y). */
    fun at(v: View, x: Float, y: Float) {
        val lp = (v.layoutParams as? FrameLayout.LayoutParams)
            ?: FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        lp.width = FrameLayout.LayoutParams.WRAP_CONTENT
        lp.height = FrameLayout.LayoutParams.WRAP_CONTENT
        lp.leftMargin = (offX + px(x)).roundToInt()
        lp.topMargin = (offY + px(y)).roundToInt()
        lp.gravity = Gravity.START or Gravity.TOP
        v.layoutParams = lp
    }

    /** Set a TextView's size in artwork units (converted to px). */
    fun textSize(v: TextView, units: Float) {
        // Pixel units stop the already-scaled size from being scaled again by density.
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(units))
    }
}
