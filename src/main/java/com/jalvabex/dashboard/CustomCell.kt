/*
 * Models one grid cell as a half-open rectangle from (row, col) up to (rowEnd, colEnd), with a
 * JSON round trip. covers and overlaps both treat the end edges as exclusive, and fromJson clamps
 * positions to at least 0 and spans to at least 1.
 */
package com.jalvabex.dashboard

import org.json.JSONException
import org.json.JSONObject

/**
 * One cell of the user's own grid. Top-left = (row, col); spans extend right/down.
 * Each cell owns its sensor and, optionally, its own skin.
 */
class CustomCell(
        var row: Int,
        var col: Int,
        var rowSpan: Int = 1,
        var colSpan: Int = 1,
        var widget: WidgetKind = WidgetKind.NUMBER,
        var channelId: String = "coolant",
        var skin: String? = null,
) {
    /**
     * rowEnd and colEnd are one past the last covered row and column: row 1 with rowSpan 2 gives
     * rowEnd 3, so the cell covers rows 1 and 2.
     */
    val rowEnd: Int get() = row + rowSpan
    val colEnd: Int get() = col + colSpan

    fun covers(r: Int, c: Int): Boolean = r in row until rowEnd && c in col until colEnd

    /**
     * Interval intersection on both axes, so cells that only share an edge do not overlap: cols 0
     * until 2 and cols 2 until 3 do not overlap.
     */
    fun overlaps(o: CustomCell): Boolean =
            row < o.rowEnd && o.row < rowEnd && col < o.colEnd && o.col < colEnd

    fun copy() = CustomCell(row, col, rowSpan, colSpan, widget, channelId, skin)

    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
            .put("row", row).put("col", col)
            .put("rows", rowSpan).put("cols", colSpan)
            .put("widget", widget.id)
            .put("channel", channelId)
            .also { j -> skin?.let { j.put("skin", it) } }

    companion object {
        /**
         * A missing skin reads as an empty string and becomes null, which matches toJson writing
         * skin only when it is set.
         */
        fun fromJson(o: JSONObject): CustomCell = CustomCell(
                row = o.optInt("row", 0).coerceAtLeast(0),
                col = o.optInt("col", 0).coerceAtLeast(0),
                rowSpan = o.optInt("rows", 1).coerceAtLeast(1),
                colSpan = o.optInt("cols", 1).coerceAtLeast(1),
                widget = WidgetKind.byId(o.optString("widget")),
                channelId = o.optString("channel", "coolant"),
                skin = o.optString("skin").ifBlank { null },
        )
    }
}
