package com.jalvabex.dashboard

import com.jalvabex.dashboard.ui.DashTheme
import org.json.JSONArray
import org.json.JSONObject

/**
 * A user-built dashboard: a grid of cells that may span several rows and columns.
 * Cells never overlap and never hang off an edge.
 */
class CustomLayout(
        var name: String = DEFAULT_NAME,
        var skin: String = DashTheme.ALL[0].name,
        var cols: Int = 3,
        var rows: Int = 2,
        val cells: MutableList<CustomCell> = mutableListOf(),
) {
    fun cellAt(r: Int, c: Int): CustomCell? = cells.firstOrNull { it.covers(r, c) }

    /** Does a cell of this span fit inside the grid without overlapping another cell? */
    fun fits(cell: CustomCell, ignoring: CustomCell? = null): Boolean {
        // Because rowEnd is exclusive, a cell may end exactly on rows or cols and still fit.
        if (cell.row < 0 || cell.col < 0 || cell.rowEnd > rows || cell.colEnd > cols) return false
        for (c in cells) {
            // Matched by identity, so a cell being moved or resized is not rejected for
            // overlapping its own old place.
            if (c === ignoring) continue
            if (c.overlaps(cell)) return false
        }
        return true
    }

    /** Resize the grid, clamped to 1..5 columns and 1..3 rows. */
    fun resize(newCols: Int, newRows: Int) {
        cols = newCols.coerceIn(1, CustomLayouts.MAX_COLS)
        rows = newRows.coerceIn(1, CustomLayouts.MAX_ROWS)
        // Drop anything that now starts off the grid, then clamp the survivors' spans.
        cells.removeAll { it.row >= rows || it.col >= cols }
        // After the removal every row < rows, so rows - row is at least 1 and spans stay at least
        // 1. Shrinking a span cannot create an overlap.
        for (c in cells) {
            c.rowSpan = minOf(c.rowSpan, rows - c.row)
            c.colSpan = minOf(c.colSpan, cols - c.col)
        }
    }

    /**
     * Cells are copied one by one, so editing the copy leaves this layout's cells alone.
     */
    fun copy() = CustomLayout(name, skin, cols, rows, cells.map { it.copy() }.toMutableList())

    fun toJson(): JSONObject = JSONObject()
            .put("name", name).put("skin", skin)
            .put("cols", cols).put("rows", rows)
            .put("cells", JSONArray().also { a -> cells.forEach { a.put(it.toJson()) } })

    companion object {
        const val DEFAULT_NAME = "My layout"

        fun fromJson(o: JSONObject): CustomLayout {
            // Same limits as resize, so a loaded layout cannot exceed 5×3.
            val cols = o.optInt("cols", 3).coerceIn(1, CustomLayouts.MAX_COLS)
            val rows = o.optInt("rows", 2).coerceIn(1, CustomLayouts.MAX_ROWS)
            val layout = CustomLayout(
                    name = o.optString("name", DEFAULT_NAME).ifBlank { DEFAULT_NAME },
                    skin = o.optString("skin", DashTheme.ALL[0].name),
                    cols = cols, rows = rows,
            )
            val arr = o.optJSONArray("cells") ?: JSONArray()
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped. Cells are checked against those
                // already added, so on overlap the earlier entry in the array wins.
                val c = CustomCell.fromJson(arr.optJSONObject(i) ?: continue)
                // Drop anything that is off the grid or overlaps an earlier cell.
                if (layout.fits(c)) layout.cells.add(c)
            }
            return layout
        }
    }
}
