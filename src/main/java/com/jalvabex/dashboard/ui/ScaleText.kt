package com.jalvabex.dashboard.ui

import android.graphics.Paint

/** Sizes scale numbers so the widest label fits the room between neighbouring labels. */
object ScaleText {

    /** Sets [paint]'s text size so [sample] is at most [room] wide, never above [maxSize]. */
    fun fit(paint: Paint, sample: String, room: Float, maxSize: Float) {
        paint.textSize = maxSize
        val w = paint.measureText(sample)
        // Text width grows in step with text size, so one measure gives the size that fits.
        if (w > room && w > 0f && room > 0f) paint.textSize = maxSize * room / w
    }

    /**
     * Arc length between two shown labels: a [radius] arc of [sweepDegrees] covers [range], and a
     * label stands every [shownStep] of it.
     */
    fun arcRoom(radius: Float, sweepDegrees: Float, shownStep: Float, range: Float): Float {
        // A zero range or step has no second label, so the whole arc is free.
        val arc = radius * Math.toRadians(sweepDegrees.toDouble()).toFloat()
        if (range <= 0f || shownStep <= 0f) return arc
        return arc * (shownStep / range).coerceAtMost(1f)
    }

    /** Width a label may take when label centres stand [needed] apart, leaving a gap between. */
    fun room(needed: Float): Float = needed * 0.8f
}
