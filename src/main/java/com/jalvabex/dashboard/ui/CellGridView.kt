/*
 * Lays out children on a fixed rows-by-cols grid, with gapPx of spacing around the edge and
 * between cells, and ignores the children's own size wishes. onMeasure and onLayout each derive
 * the same cell width and height from the current size. Each then sizes every visible child that
 * holds Params to its span and places it by its row and col. Changing gapPx, cols or rows requests
 * a new layout pass.
 */
package com.jalvabex.dashboard.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * A micro grid of cells with per-child row/col/rowSpan/colSpan. Cell sizes are derived from the
 * grid's size minus the gaps around and between cells.
 */
class CellGridView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : ViewGroup(context, attrs) {

    /**
     * Clamped to zero or more; cols and rows are clamped to at least one, so cellSize never
     * divides by zero.
     */
    var gapPx = 0
        set(value) { field = value.coerceAtLeast(0); requestLayout() }
    var cols = 1
        set(value) { field = value.coerceAtLeast(1); requestLayout() }
    var rows = 1
        set(value) { field = value.coerceAtLeast(1); requestLayout() }

    /**
     * Zero-based cell position plus how many cells the child covers in each direction.
     */
    class Params(val row: Int, val col: Int, val rowSpan: Int = 1, val colSpan: Int = 1)
        : LayoutParams(MATCH_PARENT, MATCH_PARENT)

    /**
     * Takes the spec sizes in any mode, so the grid fills what its parent offers, and measures
     * each child exactly to its span.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(w, h)
        val cw = cellSize(w, cols)
        val ch = cellSize(h, rows)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            // Children without Params are neither measured nor laid out.
            val lp = child.layoutParams as? Params ?: continue
            child.measure(
                MeasureSpec.makeMeasureSpec(spanSize(cw, lp.colSpan), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(spanSize(ch, lp.rowSpan), MeasureSpec.EXACTLY),
            )
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val cw = cellSize(r - l, cols)
        val ch = cellSize(b - t, rows)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            val lp = child.layoutParams as? Params ?: continue
            // Example: with gapPx 10 and cw 120, col 1 gives x = 10 + 130 = 140, the left edge of
            // the second column.
            val x = gapPx + lp.col * (cw + gapPx)
            val y = gapPx + lp.row * (ch + gapPx)
            child.layout(x, y, x + spanSize(cw, lp.colSpan), y + spanSize(ch, lp.rowSpan))
        }
    }

    /**
     * Subtracts count + 1 gaps and splits the rest: 400 px, 3 columns and gap 10 give (400 - 40) /
     * 3 = 120, and any remainder from integer division is left unused at the far edge.
     */
    private fun cellSize(total: Int, count: Int) = ((total - gapPx * (count + 1)) / count).coerceAtLeast(0)
    /**
     * A span also takes in the gaps it crosses: two cells of 120 with gap 10 give 250.
     */
    private fun spanSize(cell: Int, span: Int) = cell * span + gapPx * (span - 1)

    override fun checkLayoutParams(p: LayoutParams?) = p is Params
    override fun generateDefaultLayoutParams(): LayoutParams = Params(0, 0)
    /**
     * Foreign params are replaced with a single cell at row 0, col 0, so such a child lands in the
     * top-left cell.
     */
    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = Params(0, 0)
    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = Params(0, 0)
}
