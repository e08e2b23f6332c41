/*
 * Runs ScanActivity end to end, in demo and against the AdapterStandIn car, covering the report,
 * per-code detail dialogs, clearing and the re-read that follows. Each opened controller is kept
 * so it can be destroyed after the test. A scan counts as finished once the progress view is gone.
 * The last test checks that a car whose VIN differs from the registered one is handed to
 * RegisterActivity instead of being scanned.
 */
package com.jalvabex.dashboard

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import android.content.Context
import android.view.View
import com.jalvabex.stubs.AdapterStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The full scan: report, codes with their detail, clearing and the re-read, live and in demo. */
@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * Holds every controller this test opened, so teardown can destroy each one.
     */
    private val opened = ArrayList<ActivityController<ScanActivity>>()

    // Closing the screen closes its adapter link.
    @After
    fun tearDown() = opened.forEach { it.destroy() }

    private fun open(intent: Intent) =
        Robolectric.buildActivity(ScanActivity::class.java, intent).also { opened += it }.setup().get()

    /**
     * A live intent carries the Classic adapter's address and the name "OBDII"; with no "demo"
     * extra the screen talks to the adapter.
     */
    private fun live() = Intent().putExtra("address", AdapterStandIn.CLASSIC_ADDRESS).putExtra("name", "OBDII")

    /**
     * The scan counts as done only when the progress view is GONE, not when it is merely
     * invisible.
     */
    private fun scanned(a: ScanActivity): Boolean =
        a.findViewById<View>(R.id.scanProgress).visibility == View.GONE

    /**
     * Polls up to 400 times at 50 ms, about 20 s, without failing on timeout; callers assert
     * afterwards.
     */
    private fun waitFor(what: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(50)
        }
    }

    /**
     * Clicks the row at [position] and returns the message of the dialog that opens, which is the
     * code's detail text.
     */
    private fun detail(a: ScanActivity, position: Int): String {
        val list = a.findViewById<ListView>(R.id.codeList)
        list.performItemClick(null, position, 0)
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    // On the dashboard mount's landscape screen, the report leaves the code rows their share.
    @Test
    @Config(qualifiers = "w1024dp-h600dp-land-mdpi")
    fun demoScanShowsTheReportAndCodeDetailWithoutSendingAClear() {
        val a = open(Intent().putExtra("demo", true))
        val list = a.findViewById<ListView>(R.id.codeList)
        waitFor { list.adapter.count > 0 }
        // The demo data holds six codes, and the heading shows the same count in brackets.
        assertEquals(6, list.adapter.count)
        // Under the landscape qualifier the list must have been laid out with a height and real
        // rows, not just an adapter count.
        assertTrue(list.height > 0 && list.childCount > 0)
        assertTrue(a.findViewById<TextView>(R.id.codesHeading).text.contains("(6)"))
        // P0301 triggered the freeze frame; its detail carries the guide and says so.
        val p0301 = detail(a, 1)
        assertTrue(p0301.contains("WHAT IT MEANS"))
        assertTrue(p0301.contains("captured at the moment"))
        // Confirming a clear in demo mode sends nothing to a car and says so in a toast.
        a.findViewById<TextView>(R.id.clearButton).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("nothing was sent"))
    }

    @Test
    fun liveScanReportsTheCarsCodesAndClearsThem() {
        val car = AdapterStandIn.install(app).car
        // One stored engine code and one pending transmission code make the two codes the status
        // line counts.
        car.engine.stored += "P0301"
        car.transmission.pending += "P0741"
        Garage.registered(prefs, car.vin)
        val a = open(live())
        waitFor { scanned(a) }
        assertTrue(a.findViewById<TextView>(R.id.scanStatus).text.startsWith("⚠ Check engine light ON  ·  2 trouble codes"))
        assertEquals(2, a.findViewById<ListView>(R.id.codeList).adapter.count)
        val p0301 = detail(a, 0)
        // The detail names the ECU that reported the code together with its reply address.
        assertTrue(p0301.contains("WHAT IT MEANS") && p0301.contains("REPORTED BY\nThe engine ECU (7E8)"))

        a.findViewById<TextView>(R.id.clearButton).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The toast comes first and the re-scan after it, so the wait needs both before the
        // empty-list message is read.
        waitFor { ShadowToast.getTextOfLatestToast() != null && scanned(a) }
        assertEquals("Codes cleared — re-reading the ECU", ShadowToast.getTextOfLatestToast())
        assertEquals("No fault codes stored.", a.findViewById<TextView>(R.id.codesEmpty).text.toString())
        // Clearing reached the car itself: its stored engine codes are gone.
        assertTrue(car.engine.stored.isEmpty())
    }

    @Test
    fun aDifferentCarIsSentToRegistration() {
        // The installed car's VIN differs from the one registered next, so the scan must stop at
        // the prompt.
        AdapterStandIn.install(app)
        Garage.registered(prefs, "JM1BK32F781234567")
        val a = open(live())
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        // No codes are read before the prompt is answered.
        assertEquals(0, a.findViewById<ListView>(R.id.codeList).adapter.count)
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Accepting opens RegisterActivity with the same adapter address and closes the scan
        // screen.
        val next = shadowOf(a).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, next.component!!.className)
        assertEquals(AdapterStandIn.CLASSIC_ADDRESS, next.getStringExtra("address"))
        assertTrue(a.isFinishing)
    }
}
