package com.jalvabex.dashboard.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

/**
 * Custom-drawn capsule progress bar: a rounded track filled green proportionally to passed / asked,
 * with the "N / M" count as centred text. Shows an idle track and "—" until [set] is called.
 */
class TierBarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    var passed = 0
        private set
    var asked = 0
        private set
    /**
     * Until set is called, a zero count shows as "—" and not "0 / 0".
     */
    private var tested = false   // false → idle track and "—"

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF7A1F1F.toInt() }
    private val idlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF222A35.toInt() }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF2E9E4F.toInt() }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFF0F6FC.toInt()
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
    }

    fun set(passed: Int, asked: Int) {
        this.passed = passed; this.asked = asked; this.tested = true
        invalidate()
    }

    fun reset() { passed = 0; asked = 0; tested = false; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val r = h / 2f
        // Track (capsule)
        canvas.drawRoundRect(0f, 0f, w, h, r, r, if (tested) trackPaint else idlePaint)

        // Green fill clipped to the capsule, width ∝ passed/asked
        if (tested && asked > 0 && passed > 0) {
            canvas.save()
            // Clipping a full-width capsule keeps the rounded left end and cuts the fill square at
            // its right edge.
            canvas.clipRect(0f, 0f, w * (passed.toFloat() / asked), h)
            canvas.drawRoundRect(0f, 0f, w, h, r, r, fillPaint)
            canvas.restore()
        }

        // Count text, centered
        textPaint.textSize = h * 0.55f
        val text = if (tested) "$passed / $asked" else "—"
        val tw = textPaint.measureText(text)
        // Drops the baseline 0.36 of the text size below the centre so the digits sit roughly
        // vertically centred.
        canvas.drawText(text, w / 2f - tw / 2f, r + textPaint.textSize * 0.36f, textPaint)
    }
}
