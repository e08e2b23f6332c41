package com.jalvabex.dashboard.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import kotlin.math.ceil
import kotlin.math.max

/**
 * Upright segmented bar gauge with a numeric readout.
 *
 * The readout runs across the top and the label across the bottom; the bar and its
 * scale fill the vertical room between them. [mirrored] shifts the bar to the right
 * and puts its scale on the bar's left side, while the readout stays centred.
 */
class BarGaugeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var minValue = 0f
    private var maxValue = 100f
    private var label = ""
    /**
     * With this default the warn colour stays off unless a reading reaches Float.MAX_VALUE.
     */
    private var warnFrom = Float.MAX_VALUE
    private var decimals = 0

    /** Shift the bar to the right and put its scale legend on its left (readout/title stay centred). */
    var mirrored: Boolean = false
        set(value) { field = value; invalidate() }

    private val driver = ValueDriver { invalidate() }
    private val value: Float get() = driver.value

    private var theme: DashTheme = DashTheme.ALL[0]
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF121212.toInt() }
    private val segDimPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val segLitPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val scalePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; isFakeBoldText = true }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val rect = RectF()
    /**
     * -1 never matches a real height, so the first draw always builds the shader.
     */
    private var shaderKey = -1f

    init { applyTheme(theme) }

    fun configure(
        min: Float, max: Float, label: String,
        warnFrom: Float = Float.MAX_VALUE, decimals: Int = 0,
    ) {
        this.minValue = min
        this.maxValue = max
        this.label = label
        this.warnFrom = warnFrom
        this.decimals = decimals
        driver.jumpTo(min)
        invalidate()
    }

    fun applyTheme(theme: DashTheme) {
        this.theme = theme
        segDimPaint.color = theme.textDim
        // Set alpha after colour, because setting the colour also replaces the alpha.
        segDimPaint.alpha = 60
        valuePaint.color = theme.text
        labelPaint.color = theme.textDim
        scalePaint.color = theme.textDim
        indicatorPaint.color = theme.text
        invalidate()
    }

    /** Animate to the new reading, clamped to the configured range (see [ValueDriver]). */
    fun setValue(v: Float) {
        driver.animateTo(v.coerceIn(minValue, maxValue))
    }

    override fun onDraw(canvas: Canvas) {
        val vw = width.toFloat(); val vh = height.toFloat()
        // Nothing to draw before the view has been laid out with a real size.
        if (vw <= 0f || vh <= 0f) return

        // Readout across the top, label across the bottom.
        valuePaint.textSize = minOf(vw * 0.26f, vh * 0.100f)
        labelPaint.textSize = minOf(vw * 0.150f, vh * 0.062f)
        scalePaint.textSize = minOf(vw * 0.150f, vh * 0.055f)
        canvas.drawText(readout(), vw / 2f, valuePaint.textSize * 1.15f, valuePaint)
        canvas.drawText(label, vw / 2f, vh - labelPaint.textSize * 0.5f, labelPaint)

        // The bar takes all the vertical room between the readout and the label.
        val unitTop = valuePaint.textSize * 1.80f
        val unitBot = vh - labelPaint.textSize * 2.20f
        val unitH = unitBot - unitTop
        // When the view is too short, only the readout and label are drawn.
        if (unitH <= 0f) return

        // tall narrow bar
        val barW = vw * 0.38f
        // bar sits slightly off-centre; mirrored moves it to the right of centre
        val barCenterX = if (mirrored) vw * 0.58f else vw * 0.42f
        val barH = unitH
        val barTop = unitTop
        val barBot = unitTop + barH
        val inner = barW * 0.18f

        // scale numerals are aligned against the bar
        scalePaint.textAlign = if (mirrored) Paint.Align.RIGHT else Paint.Align.LEFT

        // Cache the vertical frame gradient — rebuild only when the height changes.
        if (shaderKey != vh) {
            framePaint.shader = LinearGradient(
                0f, barTop, 0f, barBot, 0xFFDADADA.toInt(), 0xFF3F3F3F.toInt(), Shader.TileMode.CLAMP
            )
            shaderKey = vh
        }

        framePaint.strokeWidth = max(2f, vw * 0.030f)
        rect.set(barCenterX - barW / 2f, barTop, barCenterX + barW / 2f, barBot)
        canvas.drawRoundRect(rect, barW * 0.28f, barW * 0.28f, trackPaint)
        canvas.drawRoundRect(rect, barW * 0.28f, barW * 0.28f, framePaint)

        // segments fill the bar from the bottom up
        val segCount = 14
        // Both ends are padded by inner and the rest is split into 14 slots, each segment filling
        // 45% of its slot. For example, barH 300 and barW 100 give inner 18, slotH about 18.9 and
        // segH about 8.5.
        val slotH = (barBot - inner - (barTop + inner)) / segCount
        val segH = slotH * 0.45f
        // Clamped so the fill and marker stay inside the bar even if value is outside the range.
        // For example, a range of 0..100 at 3 gives t = 0.03, and ceil(0.42) lights 1 of 14
        // segments.
        val t = ((value - minValue) / (maxValue - minValue)).coerceIn(0f, 1f)
        // any non-zero value lights at least one segment, so a tiny reading never looks like a zero
        val lit = ceil(t * segCount).toInt().coerceIn(0, segCount)
        // Uses the animated value, so the colour switches when the animation crosses warnFrom.
        segLitPaint.color = if (value >= warnFrom) theme.warn else theme.accent
        val sL = barCenterX - barW / 2f + inner
        val sR = barCenterX + barW / 2f - inner
        for (i in 0 until segCount) {
            val bottom = (barBot - inner) - i * slotH
            rect.set(sL, bottom - segH, sR, bottom)
            canvas.drawRoundRect(rect, segH * 0.30f, segH * 0.30f, if (i < lit) segLitPaint else segDimPaint)
        }

        // "where we are" position marker
        val markY = (barBot - inner) - t * (barH - inner * 2f)
        indicatorPaint.strokeWidth = max(2f, vh * 0.006f)
        canvas.drawLine(barCenterX - barW * 0.72f, markY, barCenterX + barW * 0.72f, markY, indicatorPaint)

        // min / mid / max numerals on the scale
        val scaleX = if (!mirrored) barCenterX + barW * 0.78f else barCenterX - barW * 0.78f
        for (i in 0..2) {
            val v = minValue + (maxValue - minValue) * i / 2f
            // drawText places the baseline at y, so shifting down 0.35 of the text size roughly
            // centres each numeral on its level.
            val y = barBot - inner - (barH - inner * 2f) * i / 2f + scalePaint.textSize * 0.35f
            // Scale numerals are always whole numbers, whatever decimals is set to.
            canvas.drawText(String.format("%.0f", v), scaleX, y, scalePaint)
        }
    }

    /** Shows "--" until the first value arrives. */
    private fun readout(): String =
        if (!driver.hasValue) "--" else String.format("%.${decimals}f", value)
}
