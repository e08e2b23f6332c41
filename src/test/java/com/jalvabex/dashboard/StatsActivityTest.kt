/*
 * Runs StatsActivity in demo and live modes until its figures appear, and checks the lock when no
 * car is registered. It also unit-tests the two calculators behind the screen, PerfTimer for the
 * sprint times and FuelComputer for fuel use. The screen tests poll a background worker by
 * sleeping and advancing the main looper together, then match labelled values with regular
 * expressions over the collected text. Sprint bests are stored in the preferences, so a new
 * PerfTimer reads the bests an earlier one saved.
 */
package com.jalvabex.dashboard

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.jalvabex.dashboard.drive.FuelComputer
import com.jalvabex.dashboard.drive.PerfTimer
import com.jalvabex.stubs.AdapterStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The statistics screen in demo and live, its lock, and the trip and sprint rules under it. */
@RunWith(RobolectricTestRunner::class)
class StatsActivityTest {
    private lateinit var app: Context
    private lateinit var prefs: SharedPreferences

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    }

    /** Runs the screen's worker and looper until [done] holds for its text, or fails after 30 s. */
    private fun runUntil(extras: Intent.() -> Unit, done: (String) -> Boolean): String {
        // The intent extras decide the mode: "demo" for the simulation, an adapter address for a
        // live drive.
        val screen = Robolectric.buildActivity(StatsActivity::class.java, Intent(app, StatsActivity::class.java).apply(extras)).setup()
        var text = ""
        // Each round sleeps 100 ms for the worker and advances the looper 100 ms, up to 300
        // rounds, so it gives up after about 30 s.
        for (i in 0 until 300) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            text = texts(screen.get().findViewById(R.id.statsRoot))
            if (done(text)) break
        }
        // The screen is destroyed before returning, and the last text is returned even on timeout,
        // so callers assert again.
        screen.destroy()
        return text
    }

    /**
     * Each TextView's text ends with a newline, so a label and the value under it match patterns
     * like "Distance\n0.00".
     */
    private fun texts(v: android.view.View): String = when (v) {
        is TextView -> v.text.toString() + "\n"
        is ViewGroup -> (0 until v.childCount).joinToString("") { texts(v.getChildAt(it)) }
        else -> ""
    }

    /**
     * Both the 0–100 km/h and quarter-mile rows must show a "last" time starting with a digit.
     */
    private fun filled(text: String) =
        Regex("0–100 km/h\nlast \\d").containsMatchIn(text) && Regex("Quarter mile\nlast \\d").containsMatchIn(text)

    @Test
    fun demoDriveFillsFiguresAndRecords() {
        val text = runUntil({ putExtra("demo", true) }, ::filled)
        assertTrue(text, filled(text))
        assertTrue(text.contains("Demo mode"))
        // The demo drive must have covered some distance, so the distance cannot read 0.00.
        assertFalse(text, Regex("Distance\n0\\.00").containsMatchIn(text))
        assertTrue(text, Regex("Average economy\n\\d").containsMatchIn(text))
        // The simulated records stay out of the car's settings.
        assertEquals(0f, prefs.getFloat("best_0100", 0f))
    }

    @Test
    fun liveDriveThroughTheAdapter() {
        Garage.registered(prefs, AdapterStandIn.install(app).car.vin)
        val text = runUntil({ putExtra("address", AdapterStandIn.CLASSIC_ADDRESS).putExtra("name", "OBDII") }, ::filled)
        assertTrue(text, filled(text))
        assertTrue(text, text.contains("● OBDII"))
        // The fuel used must show a nonzero digit after any leading zeros, so a reading of 0.0
        // fails.
        assertTrue(text, Regex("Fuel used\n0\\.0*[1-9]").containsMatchIn(text))
        // Live records are kept in settings.
        assertTrue(prefs.getFloat("best_400", 0f) > 0f)
    }

    @Test
    fun liveNeedsARegisteredCar() {
        val a = Robolectric.buildActivity(StatsActivity::class.java, Intent(app, StatsActivity::class.java)).setup().get()
        // With no extras the screen starts in live mode, and without a registered car it closes
        // and shows the licence message.
        assertTrue(a.isFinishing)
        assertEquals(FreeTrial.lockedMessage(prefs), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sprintTimerRules() {
        val t = PerfTimer(prefs)
        // A rolling start never arms the timer.
        t.onSpeed(30.0, 1000); t.onSpeed(40.0, 1500)
        // Samples that start above zero never arm the timer.
        assertEquals(PerfTimer.State.WAITING, t.state)
        // Starts from standstill, then raises speed by [step] every 500 ms for 30 s, holding at
        // 160 km/h.
        fun run(step: Double, from: Long) {
            t.onSpeed(0.0, from)
            for (i in 1..60) t.onSpeed(minOf(i * step, 160.0), from + i * 500L)
        }
        // Here 96 km/h is reached at 6000 ms and 108 at 6500, so 100 km/h falls at about 6166.7
        // ms; less the 2250 ms launch that gives 3.917 s.
        run(12.0, 2000)
        // Launch at 2250 ms; 100 km/h falls a third of the way between 96 (6000 ms) and 108.
        assertEquals(3.917, t.last100, 0.001)
        assertTrue(t.last400 > t.last100 && t.best400 == t.last400)
        // After the run the timer is waiting again, ready for the next launch.
        assertEquals(PerfTimer.State.WAITING, t.state)
        // At 8 km/h per step the second run is slower, so its time stays above the best.
        run(8.0, 60_000)
        assertTrue(t.last100 > t.best100)
        // A new timer reads the best saved by the first one, so the faster run's time is what
        // persists.
        assertEquals(3.917, PerfTimer(prefs).best100, 0.001)
        t.resetBests()
        // resetBests clears the stored bests, and a new timer reads 0.
        assertEquals(0.0, PerfTimer(prefs).best400, 0.0)
    }

    @Test
    fun fuelFallsBackToMapAndSkipsGaps() {
        // The 2.0 is the engine size in litres that the MAP estimate uses.
        val f = FuelComputer(2.0)
        f.onSpeed(100.0); f.onRpm(3000.0)
        // The first MAF sample only sets the starting time; the second adds one second's fuel.
        f.onMaf(49.7, 1000); f.onMaf(49.7, 2000)
        assertEquals(16.5, f.instantLper100, 0.1)
        val afterMaf = f.fuelUsedL
        // MAP is ignored while MAF is fresh, and a gap over 2 s adds nothing.
        f.onMap(100.0, 2500)
        f.onMap(100.0, 5100)
        assertEquals(afterMaf, f.fuelUsedL, 1e-12)
        // MAP at 100 kPa, 25 °C, 3000 rpm on 2 litres is about the same 49.7 g/s.
        f.onMap(100.0, 6100)
        assertEquals(2 * afterMaf, f.fuelUsedL, 1e-5)
        // At 3 km/h the instant figure becomes NaN, and an average over 0.1 km is NaN as well.
        f.onSpeed(3.0); f.onMap(100.0, 6600)
        assertTrue(f.instantLper100.isNaN())
        assertTrue(f.averageLper100(0.1).isNaN())
        // The expected range is 50 divided by the average over 1 km, times 100.
        assertEquals(50.0 / f.averageLper100(1.0) * 100.0, f.rangeKm(100.0, 50.0, 1.0), 1e-9)
    }
}
