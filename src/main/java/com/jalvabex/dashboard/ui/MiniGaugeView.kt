package com.jalvabex.dashboard.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

/**
 * Small gauge: the caption sits in the top gap of an open rounded frame, with a block ladder,
 * a row of scale marks (max->min) and right-aligned max/value/unit/min text.
 */
class MiniGaugeView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

  private companion object {
    const val BLOCKS = 10            // ladder segments
    const val MARKS = 5              // scale marks
    // Layout fractions of the view size.
    const val CAP_L = 0.085f
    const val CAP_Y = 0.145f        // top edge of the frame
    const val VALUE_RIGHT = 0.474f
    const val MARK_L = 0.677f       // scale marks
    const val MARK_R = 0.755f
    const val COL_L = 0.526f        // block ladder
    const val COL_R = 0.644f
    const val COL_T = 0.271f
    const val COL_B = 0.84f
  }

  private var caption = ""
  private var unit = ""
  private var minValue = 0f
  private var maxValue = 100f
  private var decimals = 0
  /**
   * Float.MAX_VALUE means the warn color is effectively never used unless a threshold is given.
   */
  private var warnFrom = Float.MAX_VALUE
  private var current = 0f
  private var haveValue = false

  // Eases the ladder toward each new value.
  private val driver = ValueDriver { invalidate() }

  private var theme: DashTheme = DashTheme.ALL[0]

  private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
  private val blockPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
  private val box = RectF()
  private val frame = Path()

  /**
   * @param caption gauge label   @param min/@param max ladder scale
   * @param decimals value format precision      @param unit value unit; "" hidden
   * @param warnFrom current value >= warnFrom draws the number in the theme's warn color
   */
  fun configure(caption: String, min: Float, max: Float, decimals: Int, unit: String = "", warnFrom: Float = Float.MAX_VALUE) {
    this.caption = caption; this.unit = unit; minValue = min; maxValue = max
    this.decimals = decimals; this.warnFrom = warnFrom
    // Reconfiguring empties the ladder and shows "--" until the next setValue.
    haveValue = false; driver.jumpTo(min); invalidate()
  }

  fun applyTheme(t: DashTheme) { theme = t; invalidate() }

  fun setValue(v: Float) {
    current = v; haveValue = true
    // Only the ladder is clamped to the range. The number and the warn test use the raw value.
    driver.animateTo(v.coerceIn(minValue, maxValue))
  }

  override fun onDraw(canvas: Canvas) {
    val w = width.toFloat(); val h = height.toFloat()
    if (w <= 0f || h <= 0f) return
    val u = minOf(w, h)                                    // sizes scale with the smaller side
    val labelSize = u * 0.10f
    textPaint.textSize = labelSize
    // Shrink long captions to fit 62% of the width.
    val maxCaptionW = w * 0.62f
    val captionW = textPaint.measureText(caption)
    // Example: at width 200 the limit is 124 px. A caption measuring 155 px is drawn at 0.8 ×
    // labelSize.
    if (captionW > maxCaptionW) textPaint.textSize = maxCaptionW * labelSize / captionW

    // ---- Open frame around the caption ----
    ringPaint.color = Colors.alpha(theme.accent, 105); ringPaint.strokeWidth = u * 0.013f
    // This is measured after any shrink, so the frame gap matches the caption as drawn.
    drawBrokenBox(canvas, w, h, u, textPaint.measureText(caption))

    // ---- Block ladder ----
    box.set(w * COL_L, h * COL_T, w * COL_R, h * COL_B)
    Ladder.draw(canvas, blockPaint, box, BLOCKS, (driver.value - minValue) / (maxValue - minValue))

    // ---- Scale: equal marks max->min, aligned to the centres of the end blocks ----
    val seg = box.height() / BLOCKS
    // Marks run from the centre of the top block to the centre of the bottom block. With a box 100
    // px high, seg is 10 and the marks sit at 5, 27.5, 50, 72.5 and 95.
    val markT = box.top + seg / 2f
    val markB = box.bottom - seg / 2f
    val markH = (h * 0.016f).coerceAtLeast(2f)
    blockPaint.color = theme.text
    for (i in 0 until MARKS) {
      // Mark 0 is at the top, matching max at the top of the ladder.
      val y = markT + (markB - markT) * i / (MARKS - 1)
      canvas.drawRect(w * MARK_L, y - markH / 2f, w * MARK_R, y + markH / 2f, blockPaint)
    }

    // ---- Caption in the frame's top gap ----
    textPaint.textAlign = Paint.Align.LEFT
    textPaint.color = theme.accent
    canvas.drawText(caption, w * CAP_L, CAP_Y * h + textPaint.textSize * 0.36f, textPaint)

    // ---- Text column (right-aligned): max, value + unit, min ----
    textPaint.textSize = labelSize
    textPaint.textAlign = Paint.Align.RIGHT
    textPaint.color = theme.text
    canvas.drawText(format(maxValue), w * MARK_R, h * 0.226f, textPaint)
    canvas.drawText(format(minValue), w * VALUE_RIGHT, h * COL_B, textPaint)

    // Value, then unit below it.
    textPaint.textSize = u * 0.18f
    // Warn coloring needs a real value, so "--" is never drawn in the warn color.
    textPaint.color = if (haveValue && current >= warnFrom) theme.warn else theme.text
    val vtxt = if (haveValue) format(current) else "--"
    canvas.drawText(vtxt, w * VALUE_RIGHT, h * 0.545f, textPaint)
    if (unit.isNotEmpty()) {
      textPaint.textSize = u * 0.09f
      textPaint.color = theme.textDim
      canvas.drawText(unit, w * VALUE_RIGHT, h * 0.655f, textPaint)
    }
  }

  /**
   * Rounded rectangle left open along the top edge where the caption sits; the gap's right end
   * never runs past the top-right corner.
   */
  private fun drawBrokenBox(c: Canvas, w: Float, h: Float, u: Float, captionWidth: Float) {
    val r = ringPaint.strokeWidth
    // Inset by the stroke width so the outline stays inside the view bounds.
    val l = r; val top = h * CAP_Y; val right = w - r; val bot = h - r
    val cut = u * 0.075f
    val gapPad = u * 0.03f
    val gapL = w * CAP_L - gapPad; val gapR = w * CAP_L + captionWidth + gapPad
    frame.reset()
    // The path starts at the gap's left end and runs round the box to its right end, so the
    // stretch between gapL and gapR is never stroked.
    frame.moveTo(gapL, top); frame.lineTo(l + cut, top)
    frame.quadTo(l, top, l, top + cut)
    frame.lineTo(l, bot - cut); frame.quadTo(l, bot, l + cut, bot)
    frame.lineTo(right - cut, bot); frame.quadTo(right, bot, right, bot - cut)
    frame.lineTo(right, top + cut); frame.quadTo(right, top, right - cut, top)
    frame.lineTo(gapR.coerceAtMost(right - cut), top)
    c.drawPath(frame, ringPaint)
  }

  /**
   * Uses the default locale, so the decimal separator can be a comma. With decimals = 1, 12.35
   * becomes "12.3" or "12.4", depending on float rounding.
   */
  private fun format(v: Float) = "%.${decimals}f".format(v)
}
