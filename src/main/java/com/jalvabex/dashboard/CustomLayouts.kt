/*
 * Stores custom dashboard layouts as one JSON array string under a single SharedPreferences key,
 * and rebuilds them on load. On load, entries that are not JSON objects, or for which
 * CustomLayout.fromJson returns null, are skipped. save rewrites the whole array, so callers must
 * pass the complete list.
 */
package com.jalvabex.dashboard

import android.content.SharedPreferences

import com.jalvabex.Channel
import com.jalvabex.Channels
import com.jalvabex.Pids
import com.jalvabex.dashboard.ui.DashTheme

import org.json.JSONArray

/**
 * Custom user-designed layouts (JSON in SharedPreferences).
 */
object CustomLayouts {
    const val MAX_COLS = 5
    const val MAX_LAYOUTS = 8
    const val MAX_ROWS = 3
    const val PREF_KEY = "custom_layouts"

    fun load(prefs: SharedPreferences): List<CustomLayout> {
        val raw = prefs.getString(PREF_KEY, "") ?: ""
        // A missing or blank value gives an empty list without parsing.
        if (raw.isBlank()) return mutableListOf()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { CustomLayout.fromJson(arr.optJSONObject(it) ?: return@mapNotNull null) }
        } catch (_: Exception) {
            // Any exception while parsing discards every stored layout, giving an empty list
            // rather than a partial one.
            mutableListOf()
        }
    }

    fun save(prefs: SharedPreferences, layouts: List<CustomLayout>) {
        val arr = JSONArray()
        layouts.forEach { arr.put(it.toJson()) }
        prefs.edit().putString(PREF_KEY, arr.toString()).apply()
    }

    /**
     * The name follows the count passed in: 0 gives "My layout", 2 gives "My layout 3".
     */
    fun starter(existing: Int): CustomLayout {
        return CustomLayout(
            name  = if (existing == 0) "My layout" else "My layout ${existing + 1}",
            cols  = 3, rows = 2,
            cells = mutableListOf(
                CustomCell(0, 0, 2, widget = WidgetKind.DIAL,   channelId = "speed"),
                CustomCell(0, 1,    widget = WidgetKind.NUMBER, channelId = "coolant"),
                CustomCell(1, 1,    widget = WidgetKind.NUMBER, channelId = "fuel"),
                CustomCell(0, 2, 2, widget = WidgetKind.DIAL,   channelId = "rpm"),
            )
        )
    }

    /** Speed and RPM channels (scaled to the gauge ranges) followed by every standard channel. */
    fun channels(ranges: GaugeRanges): List<Channel> = listOf(
        Channel("speed",   Pids.SPEED, "SPEED",    "km/h", 0f, ranges.speedMax, 20f),
        Channel("rpm",     Pids.RPM,   "RPM",      "rpm",  0f, ranges.tachMax, 1000f, ranges.redlineRpm)
    ) + Channels.ALL

    /**
     * Rebuilds the list on each call, so speed and rpm use the current ranges. An unknown id falls
     * back to Channels.ALL[0].
     */
    fun channel(id: String, ranges: GaugeRanges): Channel =
        channels(ranges).firstOrNull { it.id == id } ?: Channels.ALL[0]

    /** Map skin name back to a DashTheme, falling back to the layout's theme. */
    fun themeFor(cell: CustomCell, layoutTheme: DashTheme): DashTheme =
        DashTheme.ALL.firstOrNull { it.name == cell.skin } ?: layoutTheme
}
