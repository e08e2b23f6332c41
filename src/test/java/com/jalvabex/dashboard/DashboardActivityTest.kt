/*
 * Runs DashboardActivity under Robolectric, in demo mode and against the AdapterStandIn adapter,
 * and checks that readings reach the gauges by reading private view fields through reflection.
 * Every test writes its settings into the "settings" preferences before calling start(), because
 * the activity reads them as it is set up. start() keeps the controller so tearDown can pause and
 * destroy the activity. pump() mixes real sleeps with idling the main looper, because the feed
 * runs on a worker thread and posts its results to the main thread. The editor round trip builds
 * LayoutEditorActivity from the captured request intent and hands its result back with
 * receiveResult.
 */
package com.jalvabex.dashboard

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.jalvabex.dashboard.ui.CellGridView
import com.jalvabex.dashboard.ui.ChromeBoxView
import com.jalvabex.dashboard.ui.TellTaleView
import com.jalvabex.dashboard.ui.ValueDriver
import com.jalvabex.stubs.AdapterStandIn
import com.jalvabex.stubs.SpeedLimitTileServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The gauges screen: its feed reaching the designs, the rotation, the editor round trip and the lock. */
@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * Holds the most recent activity built by start(). A test that never starts one leaves it
     * null, and tearDown then does nothing.
     */
    private var controller: ActivityController<DashboardActivity>? = null

    @After
    fun tearDown() { controller?.pause()?.destroy() }

    /**
     * setup() runs the activity through create, start and resume, so the worker and the listeners
     * are already running when this returns.
     */
    private fun start(intent: Intent): DashboardActivity =
        Robolectric.buildActivity(DashboardActivity::class.java, intent).also { controller = it }.setup().get()

    private fun demo() = start(Intent(app, DashboardActivity::class.java).putExtra("demo", true))

    /** Lets the worker run for [ms] of real time while the main looper keeps pace. */
    private fun pump(ms: Long) {
        // The time runs in 50 ms steps and integer division drops the remainder. pump(130) gives
        // two steps, about 100 ms, not 130.
        repeat((ms / 50).toInt()) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    }

    /**
     * Reads a private field by its declared name on the object's own class. Renaming the field
     * makes getDeclaredField throw, which fails the test.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
    /**
     * A gauge counts as moving once its private driver, a ValueDriver, reports hasValue.
     */
    private fun moving(a: Activity, id: Int) = (a.shown().findViewById<View>(id).field("driver") as ValueDriver).hasValue
    /**
     * The design on screen is always the first child of designContainer, so this follows the
     * rotation without knowing which design is showing.
     */
    private fun Activity.shown(): View = findViewById<FrameLayout>(R.id.designContainer).getChildAt(0)

    @Test
    fun demoFeedReachesEveryDesignAndTheRotationRunsThroughCustomLayouts() {
        // A saved custom layout is written before start, so the rotation has a sixth stop after
        // the five built-in designs.
        CustomLayouts.save(prefs, listOf(CustomLayouts.starter(0)))
        val a = demo()
        // Gives the demo feed about 1.5 s to fill the first design before any checks run.
        pump(1500)
        assertTrue(a.findViewById<TextView>(R.id.statusText).text.startsWith("Demo mode"))
        // Each step waits 400 ms so the new design can receive values before it is checked.
        fun next() { a.findViewById<View>(R.id.nextStyleButton).performClick(); pump(400) }
        fun moving(id: Int) = moving(a, id)

        // Sport: speed, throttle (beyond the base set) and fuel, the trip as subtitle.
        assertTrue(moving(R.id.spSpeed) && moving(R.id.spThrottle) && moving(R.id.spFuel))
        assertTrue((a.shown().findViewById<View>(R.id.spSpeed).field("subtitle") as String).startsWith("TRIP"))
        next() // Neon
        assertTrue(moving(R.id.lbSpeedBand) && moving(R.id.lbRpmBand))
        assertEquals(true, a.shown().findViewById<View>(R.id.lbMini3).field("haveValue"))
        next() // Chrome Trio
        assertTrue(moving(R.id.csSpeedDial) && moving(R.id.csTempDial) && moving(R.id.csFuelDial))
        assertNotEquals("--", a.shown().findViewById<ChromeBoxView>(R.id.csBoxLeft).field("value"))
        next() // Race Silver; the engine starts cold in the demo, shown on the rpm gauge.
        assertTrue(moving(R.id.rSpeed) && moving(R.id.rRpm))
        assertEquals(true, a.shown().findViewById<View>(R.id.rRpm).field("cold"))
        next() // Tron
        assertNotEquals("0", a.shown().findViewById<TextView>(R.id.trRpm).text)
        assertNotEquals("", a.shown().findViewById<View>(R.id.trCell3).findViewById<TextView>(R.id.chipValue).text)
        next() // the custom layout
        val grid = a.shown() as CellGridView
        assertNotEquals("--", grid.getChildAt(1).findViewById<TextView>(R.id.chipValue).text)
        // The rotation stores its position in dash_style. Reaching the custom layout stores 5.
        assertEquals(5, prefs.getInt("dash_style", -1))
        next() // round the end back to the first design
        assertTrue(a.shown().findViewById<View>(R.id.spRoot) != null)
    }

    @Test
    fun liveFeedThroughTheAdapterWithCorrectionsAlertsAndTheSpeedSign() {
        val car = AdapterStandIn.install(app).car
        Garage.registered(prefs, car.vin)
        val tiles = SpeedLimitTileServer()
        // Race Silver; the idle revs pass this redline, and the offset takes the battery under its alert.
        prefs.edit().putInt("dash_style", 3).putInt("redline_rpm", 700).putFloat("volt_offset", -1f)
            .putFloat("alert_volt_low", 13.5f).putString(SpeedLimitTracker.PREF_URL, tiles.start()).commit()
        // The speed sign needs location permission and a network with internet capability. Both
        // are set before start, which is when the activity checks them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // The tile server is stopped in finally, so it is shut down even when an assertion fails.
        try {
            val a = start(Intent(app, DashboardActivity::class.java)
                .putExtra("address", AdapterStandIn.CLASSIC_ADDRESS).putExtra("name", "OBDII"))
            // The location is simulated after start, once the activity can have registered for GPS
            // updates.
            shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.01; longitude = 8.305 })
            val alert = a.findViewById<TextView>(R.id.alertTitle)
            val sign = a.findViewById<TextView>(R.id.speedSign)
            // Waits up to 200 × 100 ms, about 20 s, for both the over-rev alert and the 50 sign,
            // then checks everything at once.
            for (i in 0 until 200) { if (alert.text == "OVER-REV" && sign.text == "50") break; pump(100) }
            assertTrue(a.findViewById<TextView>(R.id.statusText).text.startsWith("● OBDII"))
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.alertOverlay).visibility)
            assertEquals("50", sign.text)
            assertTrue(moving(a, R.id.rSpeed) && moving(a, R.id.rRpm))
            // Lamps in TellTale order: cold (the car starts at 20 °C), load, coolant, fuel, battery, over-rev.
            val lamps = listOf(R.id.rLamp1, R.id.rLamp2, R.id.rLamp3, R.id.rLamp4, R.id.rLamp5, R.id.rLamp6)
            assertEquals(listOf(true, false, false, false, true, true), lamps.map { a.findViewById<TellTaleView>(it).active })
            // A car that stops answering batch reads is read one PID at a time on the same link.
            car.answersSeveralPids = false
            // About 4 s of single-PID reads must go by without the status line reporting that the
            // car went quiet.
            repeat(40) { pump(100); assertFalse("went quiet" in a.findViewById<TextView>(R.id.statusText).text) }
        } finally {
            tiles.stop()
        }
    }

    @Test
    fun editorRoundTripShowsTheSavedLayoutAndDeleteReturnsToTheFirstDesign() {
        val a = demo()
        // With no saved layouts, the edit button asks for a new layout with index −1.
        a.findViewById<View>(R.id.editLayoutButton).performClick()
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(-1, request.intent.getIntExtra(LayoutEditorActivity.EXTRA_INDEX, 0))
        val editor = Robolectric.buildActivity(LayoutEditorActivity::class.java, request.intent).setup().get()
        editor.findViewById<View>(R.id.saveButton).performClick()
        // The editor's result is handed back by hand, because Robolectric does not link the two
        // activities.
        shadowOf(a).receiveResult(request.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        assertTrue(a.shown() is CellGridView)

        a.findViewById<View>(R.id.editLayoutButton).performClick()
        val again = shadowOf(a).nextStartedActivityForResult
        // After one save, the same button opens the saved layout at index 0.
        assertEquals(0, again.intent.getIntExtra(LayoutEditorActivity.EXTRA_INDEX, -1))
        val editor2 = Robolectric.buildActivity(LayoutEditorActivity::class.java, again.intent).setup().get()
        editor2.findViewById<View>(R.id.deleteButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog's click handler is posted, so the looper must run before the editor's result
        // exists.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(a).receiveResult(again.intent, shadowOf(editor2).resultCode, shadowOf(editor2).resultIntent)
        // With its only layout deleted, the dashboard falls back to the first design.
        assertTrue(a.shown().findViewById<View>(R.id.spRoot) != null)
        assertEquals(0, CustomLayouts.load(prefs).size)
    }

    @Test
    fun liveGaugesAreLockedUntilRegisteredAndRefuseAnotherCar() {
        val live = Intent(app, DashboardActivity::class.java).putExtra("address", AdapterStandIn.CLASSIC_ADDRESS)
        // Without registration the live gauges refuse to open. They show the lock toast and
        // finish.
        val locked = start(live)
        assertEquals(FreeTrial.lockedMessage(prefs), ShadowToast.getTextOfLatestToast())
        assertTrue(locked.isFinishing)

        AdapterStandIn.install(app)
        Garage.registered(prefs, "JM1BK32F781234567")
        val a = start(live)
        // Polls for up to about 20 s until the dialog appears.
        for (i in 0 until 200) { if (ShadowDialog.getLatestDialog() != null) break; pump(100) }
        assertEquals("Different vehicle detected", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.isFinishing)
    }
}
