package com.jalvabex.dashboard

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.jalvabex.dashboard.ui.CellGridView
import com.jalvabex.dashboard.ui.ChromeBoxView
import com.jalvabex.dashboard.ui.ValueDriver
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The gauges screen: its feed reaching the designs, the rotation, the editor round trip and the lock. */
@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private var controller: ActivityController<DashboardActivity>? = null

    @After
    fun tearDown() { controller?.pause()?.destroy() }

    private fun start(intent: Intent): DashboardActivity =
        Robolectric.buildActivity(DashboardActivity::class.java, intent).also { controller = it }.setup().get()

    private fun demo() = start(Intent(app, DashboardActivity::class.java).putExtra("demo", true))

    /** Lets the worker run for [ms] of real time while the main looper keeps pace. */
    private fun pump(ms: Long) {
        repeat((ms / 50).toInt()) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    }

    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
    private fun Activity.shown(): View = findViewById<FrameLayout>(R.id.designContainer).getChildAt(0)

    @Test
    fun demoFeedReachesEveryDesignAndTheRotationRunsThroughCustomLayouts() {
        CustomLayouts.save(prefs, listOf(CustomLayouts.starter(0)))
        val a = demo()
        pump(1500)
        assertTrue(a.findViewById<TextView>(R.id.statusText).text.startsWith("Demo mode"))
        fun next() { a.findViewById<View>(R.id.nextStyleButton).performClick(); pump(400) }
        fun moving(id: Int) = (a.shown().findViewById<View>(id).field("driver") as ValueDriver).hasValue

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
        assertEquals(5, prefs.getInt("dash_style", -1))
        next() // round the end back to the first design
        assertTrue(a.shown().findViewById<View>(R.id.spRoot) != null)
    }

    @Test
    fun editorRoundTripShowsTheSavedLayoutAndDeleteReturnsToTheFirstDesign() {
        val a = demo()
        a.findViewById<View>(R.id.editLayoutButton).performClick()
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(-1, request.intent.getIntExtra(LayoutEditorActivity.EXTRA_INDEX, 0))
        val editor = Robolectric.buildActivity(LayoutEditorActivity::class.java, request.intent).setup().get()
        editor.findViewById<View>(R.id.saveButton).performClick()
        shadowOf(a).receiveResult(request.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        assertTrue(a.shown() is CellGridView)

        a.findViewById<View>(R.id.editLayoutButton).performClick()
        val again = shadowOf(a).nextStartedActivityForResult
        assertEquals(0, again.intent.getIntExtra(LayoutEditorActivity.EXTRA_INDEX, -1))
        val editor2 = Robolectric.buildActivity(LayoutEditorActivity::class.java, again.intent).setup().get()
        editor2.findViewById<View>(R.id.deleteButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(a).receiveResult(again.intent, shadowOf(editor2).resultCode, shadowOf(editor2).resultIntent)
        assertTrue(a.shown().findViewById<View>(R.id.spRoot) != null)
        assertEquals(0, CustomLayouts.load(prefs).size)
    }

    @Test
    fun liveGaugesAreLockedUntilRegistered() {
        val a = start(Intent(app, DashboardActivity::class.java).putExtra("address", "00:11:22:33:44:55"))
        assertEquals(FreeTrial.lockedMessage(prefs), ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
    }
}
