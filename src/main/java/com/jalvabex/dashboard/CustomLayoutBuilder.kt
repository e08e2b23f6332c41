/*
 * Turns a CustomLayout into a CellGridView holding one view per cell, and returns the grid with
 * CustomWidget wrappers that later push values and themes into those views. build resolves each
 * cell's channel from the given ranges and its theme through CustomLayouts.themeFor, then widget
 * picks and configures a view by WidgetKind. Gauge kinds get a value setter and a theme applier,
 * and the three dial kinds also get a cold callback that acts only for the rpm channel. NUMBER
 * cells get an inflated text readout whose text size follows the cell's size.
 */
package com.jalvabex.dashboard

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.TextView
import com.jalvabex.Channel
import com.jalvabex.dashboard.ui.BarGaugeView
import com.jalvabex.dashboard.ui.BlockDialView
import com.jalvabex.dashboard.ui.CellGridView
import com.jalvabex.dashboard.ui.DashTheme
import com.jalvabex.dashboard.ui.DeepDialView
import com.jalvabex.dashboard.ui.HalfGaugeView
import com.jalvabex.dashboard.ui.MiniGaugeView
import com.jalvabex.dashboard.ui.RingGaugeView
import com.jalvabex.dashboard.ui.RingStyle

/**
 * Instantiates a [CustomLayout] onto a [CellGridView], one widget per cell.
 */
object CustomLayoutBuilder {

    /**
     * widgets follows layout.cells order, so widgets[i] belongs to cells[i].
     */
    class Built(val grid: CellGridView, val widgets: List<CustomWidget>)

    fun build(context: Context, layout: CustomLayout, theme: DashTheme,
              ranges: GaugeRanges, scale: Float): Built {
        val dp = context.resources.displayMetrics.density
        val grid = CellGridView(context).apply {
            cols = layout.cols
            rows = layout.rows
            // The gap scales with screen density and the caller's scale: at density 2 and scale
            // 1.5, 6 × 2 × 1.5 = 18 px.
            gapPx = (6f * dp * scale).toInt()
        }
        val widgets = ArrayList<CustomWidget>(layout.cells.size)
        for (cell in layout.cells) {
            val ch = CustomLayouts.channel(cell.channelId, ranges)
            val cellTheme = CustomLayouts.themeFor(cell, theme)
            val w = widget(context, cell, ch, cellTheme)
            // No fit check runs here, so placement relies on the layout's cells already being
            // inside the grid and not overlapping.
            grid.addView(w.view, CellGridView.Params(cell.row, cell.col, cell.rowSpan, cell.colSpan))
            widgets.add(w)
        }
        return Built(grid, widgets)
    }

    private fun widget(context: Context, cell: CustomCell, ch: Channel, theme: DashTheme): CustomWidget {
        // Only the rpm channel is treated specially: it gets a tick divisor of 1000, the label
        // "RPM ×1000", a blinking redline on dial kinds, and cold-state updates.
        val isRpm = ch.id == "rpm"
        val tickDivisor = if (isRpm) 1000f else 1f
        val gaugeLabel = if (isRpm) "RPM ×1000" else ch.label

        return when (cell.widget) {
            // DIAL, RING and DEEP share one configuration; their cold callback does nothing unless
            // the channel is rpm.
            WidgetKind.DIAL -> {
                val v = BlockDialView(context)
                v.configure(ch.min, ch.max, ch.step, ch.warnFrom, gaugeLabel, ch.unit, tickDivisor, ch.labelSkip)
                v.redlineBlink = isRpm
                v.applyTheme(theme)
                CustomWidget(cell, ch, theme, v, { x -> v.setValue(x.toFloat()) },
                        { t -> v.applyTheme(t) }, { c -> if (isRpm) v.cold = c })
            }
            WidgetKind.RING -> {
                val v = RingGaugeView(context)
                v.style = RingStyle.HALO
                v.configure(ch.min, ch.max, ch.step, ch.warnFrom, gaugeLabel, ch.unit, tickDivisor, ch.labelSkip)
                v.redlineBlink = isRpm
                v.applyTheme(theme)
                CustomWidget(cell, ch, theme, v, { x -> v.setValue(x.toFloat()) },
                        { t -> v.applyTheme(t) }, { c -> if (isRpm) v.cold = c })
            }
            WidgetKind.DEEP -> {
                val v = DeepDialView(context)
                v.configure(ch.min, ch.max, ch.step, ch.warnFrom, gaugeLabel, ch.unit, tickDivisor, ch.labelSkip)
                v.redlineBlink = isRpm
                v.applyTheme(theme)
                CustomWidget(cell, ch, theme, v, { x -> v.setValue(x.toFloat()) },
                        { t -> v.applyTheme(t) }, { c -> if (isRpm) v.cold = c })
            }
            // HALF uses the plain channel label and decimals, and forces a label skip of 2 for rpm
            // in place of the channel's own.
            WidgetKind.HALF -> {
                val v = HalfGaugeView(context)
                v.configure(ch.min, ch.max, ch.step, ch.label, ch.unit, ch.decimals, if (isRpm) 2 else ch.labelSkip)
                v.applyTheme(theme)
                CustomWidget(cell, ch, theme, v, { x -> v.setValue(x.toFloat()) },
                        { t -> v.applyTheme(t) })
            }
            // BAR and MINI take no step or rpm divisor, and get no cold callback.
            WidgetKind.BAR -> {
                val v = BarGaugeView(context)
                v.configure(ch.min, ch.max, ch.label, ch.warnFrom, ch.decimals)
                v.applyTheme(theme)
                CustomWidget(cell, ch, theme, v, { x -> v.setValue(x.toFloat()) },
                        { t -> v.applyTheme(t) })
            }
            WidgetKind.MINI -> {
                val v = MiniGaugeView(context)
                v.configure(ch.label, ch.min, ch.max, ch.decimals, ch.unit, ch.warnFrom)
                v.applyTheme(theme)
                CustomWidget(cell, ch, theme, v, { x -> v.setValue(x.toFloat()) },
                        { t -> v.applyTheme(t) })
            }
            WidgetKind.NUMBER -> readout(context, cell, ch, theme)
        }
    }

    /** A big-number cell showing the value above the channel's label and unit. */
    private fun readout(context: Context, cell: CustomCell, ch: Channel, theme: DashTheme): CustomWidget {
        // Inflated without a parent; the grid supplies the layout params through
        // CellGridView.Params when the view is added.
        val root = LayoutInflater.from(context).inflate(R.layout.chip_cell, null)
        val tvValue = root.findViewById<TextView>(R.id.chipValue)
        val tvLabel = root.findViewById<TextView>(R.id.chipLabel)
        tvLabel.text = "${ch.label} ${ch.unit}".trim()
        // "--" stays until the first value arrives through set.
        tvValue.text = "--"
        // Tie the text size to the cell's size whenever that size changes.
        root.addOnLayoutChangeListener { _, l, t, r, b, oldL, oldT, oldR, oldB ->
            val w = r - l
            val h = b - t
            // Text is resized only when the size really changes and both sides are positive.
            // Example: a 200×100 px cell gives min(30, 52) = 30 px for the value and 12 px for the
            // label.
            if (w > 0 && h > 0 && (w != oldR - oldL || h != oldB - oldT)) {
                val size = minOf(h * 0.30f, w * 0.26f)
                tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
                tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.40f)
            }
        }

        // current holds the latest theme, so set colours warnings with the theme in effect rather
        // than the one used at build time.
        var current = theme
        val apply: (DashTheme) -> Unit = { t ->
            current = t
            tvValue.setTextColor(t.text)
            tvLabel.setTextColor(t.textDim)
        }
        apply(theme)

        // The format follows the channel's decimals: with 1 decimal, 87.26 shows as "87.3". Any
        // value at or above warnFrom switches to the warn colour.
        val set: (Double) -> Unit = { v ->
            tvValue.text = "%.${ch.decimals}f".format(v)
            tvValue.setTextColor(if (v >= ch.warnFrom) current.warn else current.text)
        }
        // The build-time theme is passed here; later theme changes go through apply, which also
        // updates current.
        return CustomWidget(cell, ch, theme, root, set, apply)
    }
}
