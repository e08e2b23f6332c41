/*
 * Feeds simulated GPS fixes to SpeedLimitTracker while its tile URL points at a local tile server,
 * and records every limit it reports. The tracker fetches a tile once a fix arrives, and a bearing
 * picks between roads at a crossing. A fix away from every road keeps the last limit until
 * SpeedLimitTracker.GRACE_MS has passed, after which null is reported. Location permission and an
 * internet-capable network are set up first because the tracker depends on both.
 */
package com.jalvabex.dashboard

import android.Manifest
import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.location.LocationManager
import android.os.Looper.getMainLooper
import android.os.SystemClock
import com.jalvabex.stubs.SpeedLimitTileServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SpeedLimitTrackerTest {
    private val server = SpeedLimitTileServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun limitOfTheRoadDrivenHeldOverAShortGap() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString(SpeedLimitTracker.PREF_URL, server.start()).commit()
        // Fine location permission is granted before start(), since the tracker listens to GPS
        // fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Online, or the tracker fetches no tile.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // Every callback is appended, so the list shows both the order of limits and any repeats.
        val limits = ArrayList<Int?>()
        SpeedLimitTracker(app) { limits.add(it) }.start()
        // Advances the looper two seconds, then delivers a fix stamped with the current wall and
        // elapsed times; a bearing, when given, comes with a speed of 10.
        fun drive(lat: Double, lon: Double, bearing: Float? = null) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lon; time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                bearing?.let { this.bearing = it; speed = 10f }
            })
            shadowOf(getMainLooper()).idle()
        }

        // Main Street: the tile is fetched from the stand-in, then the fix is matched.
        drive(47.0100, 8.3050)
        // The tile arrives on another thread, so the looper is drained every 20 ms for up to 2 s
        // until a limit is reported.
        for (i in 0 until 100) {
            if (limits.isNotEmpty()) break
            Thread.sleep(20)
            shadowOf(getMainLooper()).idle()
        }
        assertEquals(listOf<Int?>(50), limits)
        // At the crossing, heading north picks Church Lane over Main Street.
        drive(47.0100, 8.3100, bearing = 0f)
        // Off every road: the last limit is held, then dropped once the grace runs out.
        drive(47.0130, 8.3040)
        // The off-road fix adds nothing, which shows the last limit is held.
        assertEquals(listOf<Int?>(50, 30), limits)
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(SpeedLimitTracker.GRACE_MS))
        // A fix after the grace period has run out reports null exactly once.
        drive(47.0131, 8.3041)
        assertEquals(listOf(50, 30, null), limits)
    }
}
