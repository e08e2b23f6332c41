package com.jalvabex.dashboard.ui

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader

/**
 * Honeycomb outline pattern. [paint] returns a Paint carrying a BitmapShader of one repeating hex tile — draw any rect
 * with it and the pattern repeats with no per-cell geometry every frame.
 *
 * Rebuilt only when radius / stroke / ink change.
 */
class HexMesh {
    private val meshPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val tilePaint = Paint()
    private val cell = Path()
    private var tile: Bitmap? = null
    /**
     * The negative sentinels make sure the first paint() call always builds a tile.
     */
    private var builtRadius = -1f
    private var builtStroke = -1f
    private var builtInk = 0

    /** Shader paint for hexes of radius [radius]; rebuilds only when the geometry or ink changes. */
    fun paint(radius: Float, stroke: Float, ink: Int): Paint {
        // Uses exact float comparison, so any change at all in the inputs rebuilds the bitmap.
        if (radius != builtRadius || stroke != builtStroke || ink != builtInk) build(radius, stroke, ink)
        return tilePaint
    }

    private fun build(radius: Float, stroke: Float, ink: Int) {
        val cellW = radius * 1.732f     // sqrt(3) * r: horizontal pitch
        val rowH = radius * 1.5f        // vertical pitch between offset rows
        val tileW = cellW.toInt().coerceAtLeast(1)
        // The tile spans two row pitches so the offset rows repeat seamlessly. For example, radius
        // 10 gives a 17×30 tile.
        val tileH = (rowH * 2f).toInt().coerceAtLeast(1)
        buildCell(radius)
        // Clamped so a very small panel still gets a visible 1px line.
        meshPaint.strokeWidth = stroke.coerceAtLeast(1f)
        meshPaint.color = ink
        val bmp = Bitmap.createBitmap(tileW, tileH, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // Hexes are centred on the four corners and the middle. The clipped halves meet their
        // neighbours across tile edges under REPEAT.
        for (off in listOf(0f to 0f, cellW to 0f, cellW / 2f to rowH, 0f to rowH * 2f, cellW to rowH * 2f)) {
            c.save(); c.translate(off.first, off.second); c.drawPath(cell, meshPaint); c.restore()
        }
        // The previous tile bitmap is released on every rebuild.
        tile?.recycle()
        tile = bmp
        tilePaint.shader = BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        builtRadius = radius; builtStroke = stroke; builtInk = ink
    }

    /** Pointy-top hex centred on the origin. */
    private fun buildCell(r: Float) {
        val hw = r * 0.866f     // sqrt(3)/2 * r
        cell.reset()
        cell.moveTo(0f, -r)
        cell.lineTo(hw, -r / 2f)
        cell.lineTo(hw, r / 2f)
        cell.lineTo(0f, r)
        cell.lineTo(-hw, r / 2f)
        cell.lineTo(-hw, -r / 2f)
        cell.close()
    }
}
