package com.jalvabex.dashboard

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin
import org.json.JSONObject

/**
 * Tracks the posted speed limit of the road under the current GPS fix. Road
 * geometry with its limits is fetched per tile from the backend, and the fix
 * is matched to the nearest road segment.
 */
class SpeedLimitTracker(
  private val context: Context,
  private val onLimit: (Int?) -> Unit,
) : LocationListener {

  private class Road(val limit: Int, val lats: DoubleArray, val lons: DoubleArray)

  private val handler = Handler(Looper.getMainLooper())

  /** Access-ordered, capped at [TILE_KEEP] tiles. */
  private val tiles = object : LinkedHashMap<String, List<Road>>(TILE_KEEP, 0.75f, true) {
    /**
     * Called after each insert, so the cache holds at most [TILE_KEEP] tiles. Reads in [match]
     * count as use.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<Road>>): Boolean =
      size > TILE_KEEP
  }
  private val failedAt = HashMap<String, Long>()
  private var fetching: String? = null

  private var lastLocation: Location? = null
  private var lastMatchMs = 0L
  private var heldLimit: Int? = null

  /** The value last handed to [onLimit]; the callback fires only when it
   * changes. */
  private var delivered: Int? = null
  private var stopped = false

  fun start() {
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    try {
      lm.requestLocationUpdates(
        LocationManager.GPS_PROVIDER, UPDATE_MS, UPDATE_METRES, this)
      // Show a value at once instead of waiting for the next fix.
      val last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
      // A stale last fix is ignored.
      val usable = last?.takeIf {
        // The fix time is wall-clock time, so it is compared against currentTimeMillis.
        System.currentTimeMillis() - it.time < LAST_FIX_MAX_AGE_MS
      }
      usable?.let(::onLocationChanged)
    } catch (e: Exception) {
    }
  }

  fun stop() {
    stopped = true
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    lm.removeUpdates(this)
  }

  override fun onLocationChanged(loc: Location) {
    lastLocation = loc
    ensureTile(loc.latitude, loc.longitude)
    // When moving with a known heading, the tile a quarter kilometre ahead is
    // fetched as well.
    if (loc.hasBearing() && loc.speed > HEADING_MIN_MPS) {
      val bearing = Math.toRadians(loc.bearing.toDouble())
      // Heading north adds 250 / 111320 ≈ 0.00225° of latitude, about a ninth of a tile edge.
      val aheadLat = loc.latitude + PREFETCH_METRES * cos(bearing) / DEG_METRES
      val aheadLon =
        loc.longitude + PREFETCH_METRES * sin(bearing) /
          (DEG_METRES * cos(Math.toRadians(loc.latitude)))
      // The ahead tile is fetched only when it differs from the current one.
      if (tileKey(aheadLat, aheadLon) != tileKey(loc.latitude, loc.longitude)) {
        ensureTile(aheadLat, aheadLon)
      }
    }
    publish(match(loc))
  }

  private fun match(loc: Location): Int? {
    val roads = tiles[tileKey(loc.latitude, loc.longitude)] ?: return heldOver()
    val cosLat = cos(Math.toRadians(loc.latitude))
    // Segments running across the direction of travel cost extra, so a
    // crossing street loses to the road being driven.
    val heading =
      if (loc.hasBearing() && loc.speed > HEADING_MIN_MPS) loc.bearing.toDouble() else null
    var best: Int? = null
    var bestCost = Double.MAX_VALUE
    for (road in roads) {
      for (i in 0 until road.lats.size - 1) {
        // Points become metres east (x) and north (y) of the fix, so the cost below is a distance
        // in metres.
        val ax = (road.lons[i] - loc.longitude) * DEG_METRES * cosLat
        val ay = (road.lats[i] - loc.latitude) * DEG_METRES
        val bx = (road.lons[i + 1] - loc.longitude) * DEG_METRES * cosLat
        val by = (road.lats[i + 1] - loc.latitude) * DEG_METRES
        val dx = bx - ax
        val dy = by - ay
        val segmentLength = dx * dx + dy * dy
        // Projects the fix onto the segment, clamped to its ends; a zero-length segment falls back
        // to its first point.
        val t = if (segmentLength == 0.0) 0.0 else (-(ax * dx + ay * dy) / segmentLength).coerceIn(0.0, 1.0)
        val cost = hypot(ax + t * dx, ay + t * dy)
        if (cost > MATCH_METRES) continue
        val segBearing = Math.toDegrees(atan2(dx, dy))
        // Segment bearing is clockwise from north like the GPS bearing. The difference is folded
        // to 0–90°, so driving a road in either direction costs nothing. Heading 350° on a 10°
        // segment gives 20°, or 6 m extra; a 270° segment against heading 90° gives 0°.
        val turn = if (heading == null) 0.0 else abs(segBearing - heading) % 360.0
        val travel = if (turn > 180.0) 360.0 - turn else turn
        val moving = if (travel > 90.0) 180.0 - travel else travel
        val score = cost + moving * HEADING_WEIGHT
        if (score < bestCost) {
          bestCost = score
          best = road.limit
        }
      }
    }
    if (best != null) {
      // Remember the match so a short gap can hold it.
      lastMatchMs = SystemClock.elapsedRealtime()
      heldLimit = best
      return best
    }
    return heldOver()
  }

  /** Keeps the last matched limit for [GRACE_MS] after the last match, so a
   * short gap does not blank the display. */
  private fun heldOver(): Int? {
    // Once the grace period runs out the held value is cleared, so later calls return null until a
    // new match.
    heldLimit = if (heldLimit == null ||
      SystemClock.elapsedRealtime() - lastMatchMs >= GRACE_MS
    ) {
      null
    } else {
      heldLimit
    }
    return heldLimit
  }

  private fun publish(limit: Int?) {
    if (limit != delivered) {
      delivered = limit
      onLimit(limit)
    }
  }

  private fun ensureTile(lat: Double, lon: Double) {
    val key = tileKey(lat, lon)
    // Only one tile is fetched at a time. A tile skipped here is requested again on a later fix.
    if (tiles.containsKey(key) || fetching != null) return
    val failed = failedAt[key]
    if (failed != null && SystemClock.elapsedRealtime() - failed < RETRY_MS) return
    // Skip the fetch while offline.
    if (!Registration.hasInternet(context)) return
    fetching = key
    thread(name = "speed-limit-tile") {
      val roads = fetchTile(lat, lon)
      // All state is changed on the main thread, the same thread that delivers fixes. [fetching]
      // is cleared even after [stop].
      handler.post {
        fetching = null
        if (stopped) return@post
        // A null result means the whole tile failed, so it waits [RETRY_MS] before another try.
        if (roads == null) {
          failedAt[key] = SystemClock.elapsedRealtime()
        } else {
          failedAt.remove(key)
          tiles[key] = roads
          // Re-matches the latest fix at once instead of waiting for the next update.
          lastLocation?.let { publish(match(it)) }
        }
      }
    }
  }

  private fun fetchTile(lat: Double, lon: Double): List<Road>? =
    try {
      val body = JSONObject()
        .put("lat", lat)
        .put("lon", lon)
      val roads = postJson(body).getJSONArray("roads")
      val out = ArrayList<Road>(roads.length())
      for (r in 0 until roads.length()) {
        val road = roads.getJSONObject(r)
        val pts = road.getJSONArray("points")
        // A road needs two points to form a segment. Any missing or malformed field makes the
        // whole tile fail.
        if (pts.length() < 2) continue
        val lats = DoubleArray(pts.length())
        val lons = DoubleArray(pts.length())
        for (i in 0 until pts.length()) {
          val p = pts.getJSONArray(i)
          lats[i] = p.getDouble(0)
          lons[i] = p.getDouble(1)
        }
        out.add(Road(road.getInt("limit"), lats, lons))
      }
      out
    } catch (e: Exception) {
      null
    }

  /** Posts [body] as JSON and returns the parsed answer. Redirects are
   * followed by hand, up to three requests, so the body is sent again to the
   * new location. */
  private fun postJson(body: JSONObject): JSONObject {
    val base = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(PREF_URL, TILE_URL)
    var url = URL("$base/api/obd/speed-limit")
    // Three requests at most: the first plus two redirects. A third redirect ends the loop and
    // throws below.
    repeat(3) {
      val conn = url.openConnection() as HttpURLConnection
      try {
        conn.requestMethod = "POST"
        conn.instanceFollowRedirects = false
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept", "application/json")
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        when (val code = conn.responseCode) {
          HttpURLConnection.HTTP_OK -> {
            val text = conn.inputStream.use { it.readBytes().decodeToString() }
            return JSONObject(text)
          }
          HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP,
          307, 308 -> {
            val next = conn.getHeaderField("Location")
              ?: throw java.io.IOException("The tile server redirected without a destination")
            // A relative target resolves against the URL that was requested.
            url = URL(url, next)
          }
          else -> throw java.io.IOException("The tile server answered HTTP $code")
        }
      } finally {
        // Runs on every path, including the early return of a successful response.
        conn.disconnect()
      }
    }
    throw java.io.IOException("The tile server kept redirecting")
  }

  override fun onProviderDisabled(provider: String) {}
  override fun onProviderEnabled(provider: String) {}
  @Deprecated("Deprecated in Java")
  override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

  companion object {
    /** Settings key of the tile server's base URL. */
    const val PREF_URL = "speed_limit_url"
    /** The tile server the code names, the default of [PREF_URL]. */
    const val TILE_URL = "https://www.tiles.example"
    /** Tile edge in degrees of latitude and longitude. */
    const val TILE_DEGREES = 0.02
    /** Tiles kept in the cache before the least recently used one is dropped. */
    const val TILE_KEEP = 8

    /** Distance ahead of the car at which the next tile is fetched. */
    const val PREFETCH_METRES = 250.0

    /** Metres in one degree of latitude; a degree of longitude is this times
     * the cosine of the latitude. */
    const val DEG_METRES = 111_320.0

    /** A fix farther than this from every road is not on one. */
    const val MATCH_METRES = 30.0

    /** Below this speed the GPS bearing is not trusted. */
    const val HEADING_MIN_MPS = 3.0

    /** Metres of cost added per degree between the heading and a segment. */
    const val HEADING_WEIGHT = 0.3
    const val UPDATE_MS = 1_000L
    const val UPDATE_METRES = 5f
    /** How long the last matched limit is held when no road matches. */
    const val GRACE_MS = 12_000L
    /** Wait before a failed tile is fetched again. */
    const val RETRY_MS = 60_000L
    /** A last known fix older than this is ignored. */
    const val LAST_FIX_MAX_AGE_MS = 10L * 60 * 1000

    /**
     * floor keeps tiles equal in size across zero: latitude −0.01 gives −1 and 0.01 gives 0.
     * Latitude 47.015 gives 2350.
     */
    fun tileKey(lat: Double, lon: Double): String =
      "${floor(lat / TILE_DEGREES).toLong()}:${floor(lon / TILE_DEGREES).toLong()}"
  }
}
