// Stand-in for the speed-limit tile server, which can't be had here: not the app's code.
package com.jalvabex.stubs

import com.jalvabex.dashboard.SpeedLimitTracker
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the speed-limit tile server (`<base>/api/obd/speed-limit`), which can't be had
 * here. It answers SpeedLimitTracker's `{lat, lon}` with the roads of that point's tile
 * (SpeedLimitTracker.tileKey), taken from a roads file (`{"roads": [{"limit", "points": [[lat,
 * lon], …]}]}`), in the shape the tracker reads.
 */
class SpeedLimitTileServer(roadsFile: File = File("stubs/roads.json")) : JsonServer("/api/obd/speed-limit") {
    private val roads = JSONObject(roadsFile.readText()).getJSONArray("roads")

    override fun answer(body: String): Pair<Int, JSONObject> {
        val ask = JSONObject(body)
        val (row, col) = SpeedLimitTracker.tileKey(ask.getDouble("lat"), ask.getDouble("lon"))
            .split(":").map { it.toLong() * SpeedLimitTracker.TILE_DEGREES }
        val edge = SpeedLimitTracker.TILE_DEGREES
        val out = JSONArray()
        for (r in 0 until roads.length()) {
            val road = roads.getJSONObject(r)
            val pts = road.getJSONArray("points")
            // A road is in the tile when a segment's bounding box touches it, so a road that only
            // crosses the tile is served too.
            val crosses = (0 until pts.length() - 1).any { i ->
                val a = pts.getJSONArray(i)
                val b = pts.getJSONArray(i + 1)
                minOf(a.getDouble(0), b.getDouble(0)) < row + edge && maxOf(a.getDouble(0), b.getDouble(0)) >= row &&
                    minOf(a.getDouble(1), b.getDouble(1)) < col + edge && maxOf(a.getDouble(1), b.getDouble(1)) >= col
            }
            if (crosses) out.put(road)
        }
        return 200 to JSONObject().put("roads", out)
    }
}
