package com.jalvabex.dashboard.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A single indicator lamp: the glyph drawn faded when off and in its lit colour when on.
 * Flat — one ink for stroke and fill, no shader.
 *
 * Set [badge] to mount the glyph in a ring.
 */
class TellTaleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** Which lamp to draw. */
    var icon: TellTale = TellTale.COOLANT
        set(v) { field = v; invalidate() }

    /** Draw the glyph inside a ring. */
    var badge: Boolean = false
        set(v) { field = v; invalidate() }

    /**
     * Explicit lit colour instead of the per-lamp default. 0 = use the lamp's own colour.
     * Takes effect on the next [applyTheme].
     */
    var litOverride: Int = 0

    /** Whether the lamp is lit. */
    var active: Boolean = false
        set(v) { if (field != v) { field = v; invalidate() } }

    private var theme: DashTheme = DashTheme.ALL[0]
    private var litColor: Int = 0xFFFF5252.toInt()

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    /** Colour the lamp from the given theme, unless an explicit [litOverride] is set. */
    fun applyTheme(t: DashTheme) {
        theme = t
        // A zero litOverride counts as unset, so fully transparent black can't be chosen as an
        // override. The colour is resolved from the icon at call time, so changing icon afterwards
        // keeps the old colour until applyTheme runs again.
        litColor = litOverride.takeIf { it != 0 } ?: when (icon) {
            TellTale.COLD -> DashTheme.COLD
            TellTale.LOAD -> t.accent         // load follows the accent
            TellTale.COOLANT -> 0xFFFF8A18.toInt()  // orange
            TellTale.FUEL -> 0xFFFFC400.toInt()     // amber
            else -> t.warn                    // other lamps share the theme's warn hue
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Nothing to draw before layout has given the view a size.
        if (w <= 0f || h <= 0f) return
        val cx = w / 2f
        val cy = h / 2f
        val s = minOf(w, h)

        // The off state is the same hue faded, so an unlit lamp still reads as its colour.
        val color = if (active) litColor else Colors.alpha(litColor, 75)

        if (badge) {
            // An unlit ring takes the theme's dim text colour instead of the lamp hue.
            badgePaint.color = if (active) Colors.alpha(color, 190) else Colors.alpha(theme.textDim, 55)
            badgePaint.strokeWidth = s * 0.045f
            canvas.drawCircle(cx, cy, s * 0.44f, badgePaint)
        }

        strokePaint.color = color
        fillPaint.color = color
        // The glyph shrinks inside a badge so it stays well within the ring, whose radius is 0.44
        // of the short side.
        val size = if (badge) s * 0.24f else s * 0.34f
        Glyphs.draw(canvas, icon.glyph, cx, cy, size, strokePaint, fillPaint)
    }
}
