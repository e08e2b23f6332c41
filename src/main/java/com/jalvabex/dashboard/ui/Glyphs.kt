package com.jalvabex.dashboard.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

/**
 * Placeholder lamp art: the real glyphs are not in the project, so each glyph is one plain solid
 * shape, a different one per lamp, so lamps stay told apart.
 */
object Glyphs {
    const val CIRCLE = 0
    const val SQUARE = 1
    const val TRIANGLE = 2
    const val DIAMOND = 3
    const val BAR = 4
    const val CHEVRON = 5

    private val path = Path()

    /**
     * Draws [glyph] centred on ([cx], [cy]) within a box of half-size [size], filled with [fill]
     * and outlined with [stroke].
     */
    fun draw(canvas: Canvas, glyph: Int, cx: Float, cy: Float, size: Float, stroke: Paint, fill: Paint) {
        path.rewind()
        when (glyph) {
            CIRCLE -> path.addCircle(cx, cy, size * 0.85f, Path.Direction.CW)
            SQUARE -> path.addRect(cx - size * 0.75f, cy - size * 0.75f, cx + size * 0.75f, cy + size * 0.75f, Path.Direction.CW)
            TRIANGLE -> { path.moveTo(cx, cy - size); path.lineTo(cx + size, cy + size * 0.8f); path.lineTo(cx - size, cy + size * 0.8f) }
            DIAMOND -> { path.moveTo(cx, cy - size); path.lineTo(cx + size * 0.8f, cy); path.lineTo(cx, cy + size); path.lineTo(cx - size * 0.8f, cy) }
            BAR -> path.addRect(cx - size, cy - size * 0.45f, cx + size, cy + size * 0.45f, Path.Direction.CW)
            else -> { path.moveTo(cx - size, cy + size * 0.6f); path.lineTo(cx, cy - size * 0.6f); path.lineTo(cx + size, cy + size * 0.6f); path.lineTo(cx, cy) }
        }
        path.close()
        stroke.strokeWidth = size * 0.08f
        canvas.drawPath(path, fill)
        canvas.drawPath(path, stroke)
    }
}
