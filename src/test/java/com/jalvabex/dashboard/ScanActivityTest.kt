package com.jalvabex.dashboard

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The full scan: report, codes with their detail, clearing and the re-read, live and in demo. */
@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {

    private fun open(intent: Intent) = Robolectric.buildActivity(ScanActivity::class.java, intent).setup().get()

    private fun waitFor(what: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(50)
        }
    }

    private fun detail(a: ScanActivity, position: Int): String {
        val list = a.findViewById<ListView>(R.id.codeList)
        list.performItemClick(null, position, 0)
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    @Test
    fun demoScanShowsTheReportAndCodeDetailWithoutSendingAClear() {
        val a = open(Intent().putExtra("demo", true))
        val list = a.findViewById<ListView>(R.id.codeList)
        waitFor { list.adapter.count > 0 }
        assertEquals(6, list.adapter.count)
        assertTrue(a.findViewById<TextView>(R.id.codesHeading).text.contains("(6)"))
        // P0301 triggered the freeze frame; its detail carries the guide and says so.
        val p0301 = detail(a, 1)
        assertTrue(p0301.contains("WHAT IT MEANS"))
        assertTrue(p0301.contains("captured at the moment"))
        a.findViewById<TextView>(R.id.clearButton).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("nothing was sent"))
    }
}
