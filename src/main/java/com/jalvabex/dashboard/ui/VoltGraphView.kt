/*
 * Stores voltages in a fixed ring buffer and redraws on each change. `add` writes at `head` and
 * advances it modulo the capacity, while `count` grows until the buffer is full. `onDraw` rebuilds
 * oldest-to-newest order from `head` and `count`, maps volts linearly onto the height and spaces
 * points by a fixed step, so a part-filled buffer covers only the right-hand part of the width.
 */
package com.jalvabex.dashboard.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.jalvabex.dashboard.R

/**
 * Live battery-voltage graph.
 *
 * Keeps the last [CAPACITY] voltage samples, clamped to 8–16 V, and draws them as a continuous
 * line with the newest sample at the right edge.
 */
class VoltGraphView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val samples = FloatArray(CAPACITY)
    /**
     * Next slot to write; once the buffer is full it also holds the oldest sample.
     */
    private var head = 0
    private var count = 0

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.accent); style = Paint.Style.STROKE
        strokeWidth = 3f; strokeJoin = Paint.Join.ROUND
    }
    private val grid = Paint().apply {
        color = context.getColor(R.color.text_secondary); alpha = 60; strokeWidth = 1f
    }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.text_secondary); textSize = 11f * resources.displayMetrics.scaledDensity
    }
    private val path = Path()

    fun add(volts: Float) {
        samples[head] = volts.coerceIn(V_MIN, V_MAX)
        head = (head + 1) % CAPACITY
        if (count < CAPACITY) count++
        invalidate()
    }

    /**
     * Old values stay in `samples`; `count` = 0 keeps them from being drawn.
     */
    fun clear() { head = 0; count = 0; invalidate() }

    private fun y(v: Float): Float {
        // Example: 12 V gives frac 0.5, so y is half the height; 8 V lands on the bottom edge.
        val frac = (v - V_MIN) / (V_MAX - V_MIN)
        return height * (1f - frac)
    }

    override fun onDraw(canvas: Canvas) {
        // Horizontal gridlines at 10, 12, 14 V
        for (v in intArrayOf(10, 12, 14)) {
            val y = y(v.toFloat())
            canvas.drawLine(0f, y, width.toFloat(), y, grid)
            canvas.drawText("${v}V", 4f, y - 4f, label)
        }
        if (count < 2) return

        // The step comes from the capacity, not `count`, so the line grows leftward from the right
        // edge until the buffer fills.
        val step = width.toFloat() / (CAPACITY - 1)
        path.rewind()
        for (i in 0 until count) {
            // Adding the capacity keeps the index non-negative when `head` < `count`; for example,
            // a full buffer with `head` = 5 starts at slot 5.
            val idx = (head - count + i + CAPACITY) % CAPACITY
            val x = width - (count - 1 - i) * step
            val y = y(samples[idx])
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        canvas.drawPath(path, line)
    }

    companion object {
        // Number of samples kept in the rolling window.
        private const val CAPACITY = 480
        private const val V_MIN = 8f
        private const val V_MAX = 16f
    }
}
