/*
 * Draws a single readout tile: a rounded box with a vertical gradient fill, a mesh pattern over
 * it, a chrome frame and up to three centered text lines. configure, show and applyTheme only
 * store state and invalidate, and onDraw repaints everything from that state on each pass, scaling
 * all sizes from the view height. Call configure for a new caption or unit, since it also resets
 * the value to "--" and clears the warning; show then updates the value text and its color.
 */
package com.jalvabex.dashboard.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

/**
 * Chrome-framed rounded box over a hex-mesh face, showing a caption, a value and an optional
 * unit line. The value can be drawn in the theme's warning color.
 */
class ChromeBoxView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : View(context, attrs) {

    private var theme = DashTheme.byName("Chrome Trio")
    private var caption = ""
    private var unit = ""
    private var value = "--"
    private var warn = false

    /**
     * Shared by the fill, the mesh pass and the frame; its shader is reset to null after each
     * gradient use.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val box = RectF()
    private val mesh = HexMesh()

    /** Sets caption and unit and resets the value to "--". */
    fun configure(caption: String, unit: String) {
        this.caption = caption
        this.unit = unit
        this.value = "--"; this.warn = false
        invalidate()
    }

    fun show(text: String, warn: Boolean) {
        this.value = text; this.warn = warn
        invalidate()
    }

    fun applyTheme(t: DashTheme) { theme = t; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Nothing is drawn until the view has a positive size.
        if (w <= 0 || h <= 0) return
        // With h = 100 the frame is 7.5 px wide and the corners have radius 16.
        val stroke = h * 0.075f
        val corner = h * 0.16f

        // Inset by half the stroke so the frame, which is centered on the box edge, stays inside
        // the view.
        box.set(stroke / 2, stroke / 2, w - stroke / 2, h - stroke / 2)

        paint.style = Paint.Style.FILL
        paint.shader = LinearGradient(
            0f, box.top, 0f, box.bottom,
            intArrayOf(ChromeArt.FACE_EDGE, ChromeArt.FACE_MID, ChromeArt.FACE_CORE),
            floatArrayOf(0f, .4f, 1f), Shader.TileMode.CLAMP,
        )
        canvas.drawRoundRect(box, corner, corner, paint)
        paint.shader = null

        // The HexMesh paint is drawn over the gradient through the same rounded rect, so the
        // pattern is clipped to the box shape; its size arguments scale with h.
        canvas.drawRoundRect(box, corner, corner, mesh.paint(h * 0.115f, h * 0.012f, ChromeArt.FACE_MESH))

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        paint.shader = LinearGradient(
            0f, 0f, 0f, h,
            intArrayOf(0xFFE8E8EA.toInt(), 0xFF8E8E96.toInt(), 0xFF2A2A30.toInt()),
            floatArrayOf(0f, .45f, 1f), Shader.TileMode.CLAMP,
        )
        // The frame is drawn after the fill and the mesh, so it covers their outer edge.
        canvas.drawRoundRect(box, corner, corner, paint)
        paint.shader = null

        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.color = theme.textDim
        textPaint.textSize = h * 0.155f
        // Baselines sit at fixed fractions of h: the caption at 0.28, the value at 0.685 and the
        // unit at 0.875.
        canvas.drawText(caption, w / 2, h * 0.28f, textPaint)
        textPaint.color = if (warn) theme.warn else theme.text
        textPaint.textSize = h * 0.4f
        canvas.drawText(value, w / 2, h * 0.685f, textPaint)
        // With an empty unit the bottom line is skipped and the value keeps its place.
        if (unit.isNotEmpty()) {
            textPaint.color = theme.textDim
            textPaint.textSize = h * 0.145f
            canvas.drawText(unit, w / 2, h * 0.875f, textPaint)
        }
    }
}
