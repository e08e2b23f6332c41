package com.jalvabex.dashboard.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import com.jalvabex.Channel

/**
 * Live trace of one channel over a selectable time window (default 60 s), newest at the right
 * edge. The current reading rides a [ValueDriver] so it eases between samples. Draws the grid,
 * axis labels and the current reading.
 */
class LiveGraphView(
  context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

  companion object {
    private const val CORNER = 14f
    // Largest selectable history span, in seconds.
    const val MAX_WINDOW_SEC = 3600
  }

  private var currentChannel: Channel? = null

  /** Channel feeding this trace. */
  val channel: Channel? get() = currentChannel

  /** Switches the channel and clears the trace. */
  fun setChannel(ch: Channel) {
    // Clearing hasValue makes the next sample jump rather than ease from the previous channel's
    // reading. t0 is left as it was.
    currentChannel = ch; samples.clear(); hasValue = false; invalidate(); onChanged?.invoke()
  }

  /** Trace and value color. */
  var traceColor: Int = 0xFF22D3EE.toInt()
    set(value) { field = value; linePaint.color = value; valuePaint.color = value; invalidate() }

  /** History window in seconds. */
  var windowSec: Int = 60
    set(value) { field = value; invalidate() }

  /** Barometric pressure (kPa) subtracted from channels with subtractBaro. */
  var baroKpa: Double = 100.0

  /** Fires after every change (sample, channel swap, reset, value animation step). */
  var onChanged: (() -> Unit)? = null

  private val samples = ArrayDeque<GraphSample>()
  // Start of the live trace's time axis; moved to the current time by [reset].
  private var t0 = System.currentTimeMillis()

  // Eases the displayed value between samples.
  private val valueDriver = ValueDriver { invalidate(); onChanged?.invoke() }
  private var hasValue = false

  private val bgPaint = Paint().apply { color = 0xFF10161F.toInt() }
  private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE; strokeWidth = 2f; color = 0x3322D3EE
  }
  private val gridPaint = Paint().apply { color = 0x14FFFFFF; strokeWidth = 1f }
  private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE; strokeWidth = 3f; strokeJoin = Paint.Join.ROUND
    strokeCap = Paint.Cap.ROUND; color = traceColor
  }
  private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = 0xFF8B98A9.toInt(); typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
  }
  private val axisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF5A6678.toInt() }
  private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = traceColor; typeface = Typeface.create("sans-serif", Typeface.BOLD)
  }
  private val path = Path()

  internal val history: List<GraphSample> get() = samples

  /** Epoch-ms at which the live trace's window starts (set by [reset]). */
  val startedAt: Long get() = t0

  /** Latest displayed value, or null before the first sample. */
  val displayValue: Float? get() = if (hasValue) valueDriver.value else null

  /** Ingest a raw engineering value. */
  fun addSample(raw: Double) {
    // With no channel set, samples are dropped.
    val ch = channel ?: return
    // Channels with subtractBaro are plotted relative to the barometer.
    val displayed = (if (ch.subtractBaro) raw - baroKpa else raw).toFloat()
    val now = System.currentTimeMillis()
    samples.addLast(GraphSample(now, displayed))
    // The first sample after a clear jumps straight to its value, so the readout never eases in
    // from a stale or initial value.
    if (hasValue) valueDriver.animateTo(displayed) else valueDriver.jumpTo(displayed)
    hasValue = true
    // Samples are appended in time order, so the oldest is always first. With the one-hour
    // maximum, samples older than 3,630,000 ms (the window plus 30 s) are dropped.
    while (samples.isNotEmpty() && now - samples.first().t > keepMs) samples.removeFirst()
    invalidate()
    onChanged?.invoke()
  }

  fun reset() {
    samples.clear(); hasValue = false; t0 = System.currentTimeMillis()
    invalidate(); onChanged?.invoke()
  }

  // Keep enough history to cover the largest selectable window.
  private val keepMs get() = MAX_WINDOW_SEC * 1000L + 30_000L

  /** Display-format a value with no unit (Y-axis labels). */
  private fun fmt(v: Float, ch: Channel): String = GraphFormat.value(v, ch)
  /** Format with the display unit appended (current-reading readout). */
  private fun fmtValue(v: Float, ch: Channel): String = GraphFormat.valueWithUnit(v, ch)
  /** Time tick label. */
  private fun fmtTime(secs: Int): String = GraphFormat.time(secs)

  override fun onDraw(canvas: Canvas) {
    // With no channel, nothing is drawn, not even the background.
    val ch = channel ?: return
    val w = width.toFloat(); val h = height.toFloat()
    canvas.drawRoundRect(0f, 0f, w, h, CORNER, CORNER, bgPaint)
    canvas.drawRoundRect(1f, 1f, w - 1f, h - 1f, CORNER, CORNER, borderPaint)

    val pad = 0.16f * h
    val fwSmall = (0.085f * h).coerceIn(14f, 24f)     // channel label
    val fwLarge = pad.coerceIn(20f, 44f)              // current reading
    val fwAxis  = (0.062f * h).coerceIn(10f, 17f)     // axis labels
    labelPaint.textSize = fwSmall; valuePaint.textSize = fwLarge; axisPaint.textSize = fwAxis
    // Reserve a left column wide enough for the Y-axis labels.
    val colW = w * 0.015f + axisPaint.measureText(fmt(ch.max, ch)) + 8f
    val left = colW
    val right = w - w * 0.02f
    val top = pad
    val bottom = h - (0.045f * h + fwAxis)
    val gph = bottom - top

    // Channel label + unit, and current reading.
    canvas.drawText(if (ch.unit.isEmpty()) ch.label else "${ch.label}  ${ch.unit}",
      left, pad - fwSmall * 0.45f, labelPaint)
    if (hasValue) {
      val s = fmtValue(valueDriver.value, ch)
      canvas.drawText(s, w - w * 0.02f - valuePaint.measureText(s), pad - fwSmall * 0.35f, valuePaint)
    }

    // One timestamp for the whole frame keeps the window, tick labels and trace consistent.
    val nowMs = System.currentTimeMillis()
    val winMs = windowSec * 1000L
    val full = nowMs - t0 >= winMs
    // While the window is still filling, the trace grows rightward from t0 at the left edge.
    // Full windows keep the fixed scrolling axis ending at "now".
    val windowStart = if (full) nowMs - winMs else t0

    // Horizontal grid + Y value labels on every other line.
    for (i in 0..4) {
      val y = top + gph * i / 4f
      canvas.drawLine(left, y, right, y, gridPaint)
      // Values run from max at the top to min at the bottom. With min 0 and max 100 the lines are
      // 100, 75, 50, 25 and 0, and 100, 50 and 0 are labelled.
      val v = ch.max - (ch.max - ch.min) * i / 4f
      if (i % 2 == 0) canvas.drawText(fmt(v, ch), left - 8f - axisPaint.measureText(fmt(v, ch)),
        y + fwAxis * 0.35f, axisPaint)
    }
    // Vertical grid + time ticks: filling windows count up from 0s, full windows count back to now.
    for (i in 0..4) {
      val x = left + (right - left) * i / 4f
      canvas.drawLine(x, top, x, top + gph, gridPaint)
      // With windowSec 60 and i = 1, a filling window gives 15 and a full one gives -(60 - 15) =
      // -45.
      val sec = if (!full) windowSec * i / 4 else -(windowSec - windowSec * i / 4)
      val lbl = when {
        !full && i == 0 -> "0s"
        full && i == 4 -> "now"
        else -> fmtTime(sec)
      }
      // The label is kept between left and right so the edge ticks don't spill past the plot.
      canvas.drawText(lbl, (x - axisPaint.measureText(lbl) / 2f).coerceIn(left, right - axisPaint.measureText(lbl)),
        h - h * 0.02f, axisPaint)
    }

    // Reached after the grid, so an empty trace still shows axes and labels.
    if (samples.isEmpty()) return
    path.rewind()
    val span = ch.max - ch.min
    var started = false
    var lastT = 0L
    for (s in samples) {
      // The 1 s margin keeps one point just left of the window, so the line enters from the left
      // edge; the clip below hides the overhang.
      if (s.t < windowStart - 1000) continue
      val x = left + ((s.t - windowStart) / winMs.toFloat()) * (right - left)
      // Out-of-range values are pinned to the top or bottom edge of the plot.
      val y = top + gph * (1f - ((s.v - ch.min) / span).coerceIn(0f, 1f))
      // Break the polyline across gaps longer than 5 s.
      if (!started || s.t - lastT > GraphFormat.GAP_MS) { path.moveTo(x, y); started = true } else path.lineTo(x, y)
      lastT = s.t
    }
    // The clip keeps strokes from points left of the window or pinned at the edges inside the plot
    // area.
    canvas.save(); canvas.clipRect(left, top, right, top + gph); canvas.drawPath(path, linePaint); canvas.restore()
  }
}
