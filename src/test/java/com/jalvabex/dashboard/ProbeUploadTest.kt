/*
 * Posts a recorded probe log to a local log server through ProbeUpload and checks both the
 * accepted path and the refused one. Both paths come back as a status and a text body instead of
 * an exception.
 */
package com.jalvabex.dashboard

import com.jalvabex.JdmProbe
import com.jalvabex.stubs.ProbeLogServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProbeUploadTest {
    private val server = ProbeLogServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun recordingIsStoredAndABadBodyRefused() {
        val base = server.start()
        // The probe's link answers one command and returns "NO DATA" to everything else, so
        // runBattery records a mix of answered and unanswered entries.
        val probe = JdmProbe({ cmd, _ -> if (cmd == "010C") "7E804410C0BB8" else "NO DATA" }, {})
        probe.runBattery()
        val log = probe.toJson("rgb-probe-vf20", JSONObject().put("app", "1.96").put("taken_at", "2025-01-01 12:00:00"))

        val (code, body) = ProbeUpload.post("$base/", log.toString().toByteArray())
        assertTrue(body, code in 200..299)
        // The server's reply counts the entries it stored, which must match the probe's own list.
        assertEquals(probe.entries.size, JSONObject(body).getInt("entries"))
        assertEquals(log.toString(), server.logs.single().toString())

        // A refused upload comes back as its status and reason, not as an exception.
        val (badCode, reason) = ProbeUpload.post(base, "{\"token\":\"rgb-probe-vf20\"}".toByteArray())
        assertEquals(400, badCode)
        assertTrue(reason, "meta" in reason)
        assertEquals(1, server.logs.size)
    }
}
