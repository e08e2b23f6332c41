package com.jalvabex.dashboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalvabex.dashboard.ui.LiveGraphView
import com.jalvabex.stubs.AdapterStandIn
import com.jalvabex.stubs.ProbeLogServer
import com.jalvabex.stubs.SimulatedCar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** The test screens from their start, through the adapter stand-in over Classic and LE, and in demo. */
@RunWith(RobolectricTestRunner::class)
class LiveJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private lateinit var car: SimulatedCar
    private val opened = ArrayList<ActivityController<*>>()

    @Before
    fun setUp() {
        car = AdapterStandIn.install(app).car
        Garage.registered(prefs, car.vin)
    }

    // The screens' worker threads run until the screen goes.
    @After
    fun tearDown() = opened.forEach { it.destroy() }

    /** Opens [cls] on the Classic link, the LE link, or in demo mode (ble null). */
    private fun <T : Activity> open(cls: Class<T>, ble: Boolean?, kind: String? = null, address: String? = null): T {
        val i = Intent(app, cls).putExtra("kind", kind).putExtra("name", "OBDII")
        if (ble == null) i.putExtra("demo", true)
        else i.putExtra("ble", ble).putExtra("address", address ?: if (ble) AdapterStandIn.BLE_ADDRESS else AdapterStandIn.CLASSIC_ADDRESS)
        return Robolectric.buildActivity(cls, i).also { opened += it }.setup().get()
    }

    private fun texts(v: View): List<String> = (if (v is TextView) listOf(v.text.toString()) else emptyList()) +
        (if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList())

    /** Runs the app until [text] is on [a]'s screen, or [done]; returns the screen. */
    private fun waitFor(a: Activity, text: String, seconds: Int = 20, done: (String) -> Boolean = { text in it }): String {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val screen = texts(a.window.decorView).joinToString("\n")
            if (done(screen)) return screen
            if (System.currentTimeMillis() > end) fail("no \"$text\" on screen:\n$screen")
            Thread.sleep(20)
        }
    }

    @Test
    fun readiness() {
        assertTrue("Monitors not ready" in waitFor(open(ReadinessActivity::class.java, false), "WOULD PASS"))
        car.engine.stored += "P0420"
        waitFor(open(ReadinessActivity::class.java, true), "WOULD FAIL — LIGHT IS ON")
    }

    @Test
    fun o2AndEvapTests() {
        for (ble in listOf(false, true)) {
            val o2 = waitFor(open(MonitorTestActivity::class.java, ble, "o2"), "ALL 8 TESTS PASSING")
            assertTrue("Bank 1 sensor 2\n0.650 V" in o2)
            val evap = waitFor(open(MonitorTestActivity::class.java, ble, "evap"), "1 OF 5 TESTS FAILING")
            assertTrue("SYSTEM VAPOUR PRESSURE" in evap && "● not completed yet" in evap)
        }
    }

    @Test
    fun batteryAndAdapterTests() {
        for (ble in listOf(false, true)) {
            waitFor(open(BatteryTestActivity::class.java, ble), "the alternator is healthy")
            // The verdict is shown last, after the count and the name.
            val screen = waitFor(open(AdapterTestActivity::class.java, ble), "Good — some advanced commands are missing")
            assertTrue("unbranded ELM327 v1.5" in screen && "13 / 13 answered" in screen)
        }
        // A flat battery resting under 11.8 V is judged at rest, not taken for a crank.
        car.ignitionOn = false
        car.restingVolts = 11.5
        assertFalse("Cranking dipped" in waitFor(open(BatteryTestActivity::class.java, false), "Resting 11.50 V — discharged"))
    }

    @Test
    fun liveGraphPollsAndReconnects() {
        for (ble in listOf(false, true)) {
            val a = open(LiveGraphActivity::class.java, ble)
            waitFor(a, "OBDII  ·  ISO 15765-4 (CAN 11/500)")
            val charts = listOf(R.id.chart0, R.id.chart1, R.id.chart2, R.id.chart3).map { a.findViewById<LiveGraphView>(it) }
            waitFor(a, "a value on each chart") { charts.all { it.displayValue != null } }
            if (ble) continue
            // A car that stops answering batch reads is read one PID at a time on the same link.
            car.answersSeveralPids = false
            val seen = charts[0].history.size
            val screen = waitFor(a, "per-PID samples") { "went quiet" in it || charts[0].history.size > seen + 2 }
            assertFalse("went quiet" in screen)
            car.answersSeveralPids = true
            car.ignitionOn = false
            waitFor(a, "The car went quiet")
            car.ignitionOn = true
            waitFor(a, "OBDII  ·  ISO 15765-4 (CAN 11/500)")
        }
    }

    @Test
    fun demoModes() {
        val shown = listOf(
            open(ReadinessActivity::class.java, null) to "WOULD PASS",
            open(MonitorTestActivity::class.java, null, "o2") to "1 OF 8 TESTS FAILING",
            open(MonitorTestActivity::class.java, null, "evap") to "1 OF 5 TESTS FAILING",
            open(BatteryTestActivity::class.java, null) to "fully charged",
            open(AdapterTestActivity::class.java, null) to "Simulated result for the demo",
            open(LiveGraphActivity::class.java, null) to "Demo mode",
        )
        for ((a, text) in shown) waitFor(a, text)
    }

    @Test
    fun probeRecordsBatteryAndSampling() {
        val server = ProbeLogServer()
        prefs.edit().putString(ProbeActivity.PREF_UPLOAD_URL, server.start()).commit()
        // The guided section takes 40 s whatever the link, so the three runs share it.
        val runs = listOf(false, true, null).map { open(ProbeActivity::class.java, it) }
        runs.forEach { it.findViewById<View>(R.id.startButton).performClick() }
        for (a in runs) waitFor(a, "Recording saved", 90)
        val logs = File(app.filesDir, "probe-logs").listFiles()!!.map { JSONObject(it.readText()) }
        assertEquals(3, logs.size)
        for (log in logs) {
            val live = log.getJSONArray("live").toString()
            assertTrue(if (log.getJSONObject("meta").getBoolean("demo")) "2101" in live else "010C" in live)
            assertTrue(log.getJSONArray("refused").toString().contains("2102"))
            // The guided section asked the live doors again and again.
            assertTrue(log.getJSONArray("entries").length() > 150)
        }
        // Each run uploaded its recording; SEND LOG AGAIN sends it once more.
        for (a in runs) waitFor(a, "UPLOADED")
        assertEquals(3, server.logs.size)
        runs[0].findViewById<View>(R.id.sendButton).performClick()
        waitFor(runs[0], "", done = { server.logs.size == 4 })
        // With the server gone the upload fails, and the recording stays to be sent later.
        server.stop()
        runs[1].findViewById<View>(R.id.sendButton).performClick()
        waitFor(runs[1], "recording kept")
        assertEquals(3, File(app.filesDir, "probe-logs").listFiles()!!.size)
    }

    @Test
    fun errorPaths() {
        waitFor(open(ReadinessActivity::class.java, false, address = ""), "No adapter selected")
        waitFor(open(BatteryTestActivity::class.java, true, address = ""), "No adapter selected")
        // Another car's VIN stops the test before it starts.
        prefs.edit().clear().commit()
        Garage.registered(prefs, "JM1BK32F781234567")
        waitFor(open(ReadinessActivity::class.java, true), "This is not the registered vehicle")
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // With nothing registered the live screen doesn't open.
        prefs.edit().clear().commit()
        assertTrue(open(MonitorTestActivity::class.java, false, "o2").isFinishing)
    }
}
