package com.jalvabex.dashboard.ui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * Panel filled with the [HexMesh] honeycomb; the hex radius scales with the view height and the stroke with its width.
 */
class HexPanelView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var theme: DashTheme = DashTheme.ALL[0]

    private val mesh = HexMesh()
    /**
     * This is a fraction of the view height. For example, h=1000 gives a hex radius of about
     * 27.4px.
     */
    var cellOfHeight = CELL_OF_H
    /**
     * This is an ARGB colour int. A new value is picked up at the next draw, when HexMesh rebuilds
     * the tile.
     */
    var ink = MESH

    fun applyTheme(t: DashTheme) {
        theme = t
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0 || h <= 0) return
        // Stroke as a fraction of panel width: ~1.4px hairline on a 1080px panel.
        canvas.drawRect(0f, 0f, w, h, mesh.paint(radius = cellOfHeight * h, stroke = 0.0014f * w, ink = ink))
    }

    private companion object {
        /** Default mesh ink: opaque near-black. */
        val MESH = 0xFF161A1F.toInt()

        /** Default hex radius as a fraction of the view height. */
        const val CELL_OF_H = 0.0274f
    }
}
