/*
 * Reads live OBD data through the client and shows either the O2 sensor view or the EVAP view,
 * chosen by the intent extra "kind". runTest goes in a fixed order: it shows readiness for the
 * matching monitors, then live sensor voltages (O2) or vapour pressure (EVAP), then mode 06
 * results limited to the MIDs the vehicle reports as supported. It counts passes and fails along
 * the way to build a final verdict. Every read is wrapped in ignoring, so an IOException only
 * blanks or skips that part and does not abort the screen. runDemo builds the same layout from
 * fixed values and Mode06 demo data, with no client.
 */
package com.jalvabex.dashboard

import com.jalvabex.ElmObdClient
import com.jalvabex.Mode06
import com.jalvabex.MonitorTest
import com.jalvabex.VehicleScanner

import java.io.IOException

/**
 * Monitor tests, two moods in one screen:
 *
 *  - O2 SENSORS: a healthy sensor doesn't sit still — it swings rich/lean
 *    continuously, so a frozen value is suspect. Shows live voltages
 *    (PID 13 bitmap, PID 14+ per sensor) plus mode 06 thresholds.
 *  - EVAP: mode 06 results for the EVAP monitors, system vapour pressure,
 *    and the readiness flag that says whether the monitor has run yet.
 */
class MonitorTestActivity : TestScreenActivity() {
    /**
     * This is a getter, so the extra is read again on every access. A missing or different "kind"
     * selects O2 mode.
     */
    private val evap get() = intent.getStringExtra("kind") == "evap"

    override fun screenTitle() = if (evap) "EVAP TEST" else "O2 SENSOR TEST"

    override fun runTest(c: ElmObdClient) {
        var total = 0
        var failing = 0
        status = "Reading monitor readiness…"
        // If the read fails, the list becomes empty and the READINESS section is skipped. O2 mode
        // matches by prefix, so both "Oxygen sensor" and "Oxygen sensor heater" monitors are kept.
        val avail = ignoring { c.readRaw("01", 4) }?.let { VehicleScanner.decodeMonitors(it) }
            ?.filter { if (evap) it.name == "Evaporative system" else it.name.startsWith("Oxygen sensor") }
            .orEmpty()
        if (avail.isNotEmpty()) {
            section("READINESS")
            for (m in avail) row("${m.name} monitor", if (m.complete) "✓ complete" else "● not completed yet",
                if (m.complete) R.color.ok_green else R.color.amber)
        }

        if (!evap) liveVoltages(c)

        if (evap) vaporPressure(c)

        // Mode 06 results — only MIDs the vehicle admits to supporting.
        status = "Asking which monitors offer results…"
        val supported = ignoring { c.supportedMids() }.orEmpty()
        // The Mode06 list order is kept. If supportedMids fails, supported is empty, so no MID
        // survives and the no-results branch returns early.
        val mids = (if (evap) Mode06.EVAP_MIDS else Mode06.O2_MIDS).filter { it in supported }
        if (mids.isEmpty()) {
            verdict("NO TEST RESULTS OFFERED", R.color.amber)
            note("This car doesn't publish mode 06 self-test results for ${if (evap) "the EVAP system" else "its O2 sensors"}. " +
                "That's the car's choice, not a fault — the readiness state above is still true.")
            return
        }
        for (mid in mids) {
            status = "Reading ${Mode06.midName(mid)}…"
            val tests = ignoring { c.readMonitorTests(mid) }.orEmpty()
            section(Mode06.midName(mid).uppercase())
            // A MID with no tests adds nothing to total. If every MID is empty, showVerdict
            // reports NO RESULTS YET.
            if (tests.isEmpty()) row("Result", "none yet — test hasn't run", R.color.amber) else
                for (t in tests) {
                    total++
                    if (!t.passed) failing++
                    testRow(t)
                }
        }
        showVerdict(total, failing)
        explain()
        status = "Done — ${mids.size} monitor(s) read"
    }

    private fun liveVoltages(c: ElmObdClient) {
        status = "Reading live sensor voltages…"
        // A failed read gives 0, which skips the whole section, the same as a car that reports no
        // sensors.
        val map = ignoring { c.readRaw("13", 1) }?.get(0) ?: 0   // bit n ↔ sensor at PID 0x14+n present
        if (map == 0) return
        section("SENSOR VOLTAGE RIGHT NOW")
        for (n in 0..7) {
            // Bits are tested from 0 to 7. For example, map 0x03 reads PIDs 14 and 15, and bit 4
            // maps to PID 18, shown as bank 2 sensor 1.
            if (map and (1 shl n) == 0) continue
            val d = ignoring { c.readRaw("%02X".format(0x14 + n), 2) } ?: continue
            // Only the first byte is used, at 0.005 V per count. For example, 47 becomes 0.235 V.
            row("Bank ${n / 4 + 1} sensor ${n % 4 + 1}", "%.3f V".format(d[0] * 0.005))
        }
        note("With the engine running, a front sensor swings rich–lean continuously; a post-cat sensor holds fairly steady. A sensor stuck at one voltage is suspect.")
    }

    private fun vaporPressure(c: ElmObdClient) {
        ignoring { c.readRaw("32", 2) }?.let {
            section("SYSTEM VAPOUR PRESSURE")
            // The two bytes are joined big-endian, and toShort makes the value signed. For
            // example, 0xF9 0x96 gives 0xF996 = -1642, which divided by 4 is -410.5 Pa.
            val pa = ((it[0] shl 8) or it[1]).toShort() / 4.0   // signed, 0.25 Pa/bit
            row("Right now", "%.1f Pa".format(pa))
        }
    }

    private fun testRow(t: MonitorTest) =
        row(Mode06.tidName(t.mid, t.tid), Mode06.describe(t), if (t.passed) R.color.ok_green else R.color.accent_warn)

    private fun showVerdict(total: Int, failing: Int) {
        if (total == 0) verdict("NO RESULTS YET", R.color.amber)
        else if (failing == 0) verdict("ALL $total TESTS PASSING", R.color.ok_green)
        else verdict("$failing OF $total TESTS FAILING", R.color.accent_warn)
    }

    /**
     * Only IOException is swallowed. Any other exception still propagates out of runTest.
     */
    private fun <T> ignoring(block: () -> T): T? = try { block() } catch (e: IOException) { null }

    private fun explain() =
        note("Each row is a self-test the ECU ran: its reading, with the limits it must sit inside. " +
            "The ECU reruns these over normal driving, so results firm up with miles — and a failing row " +
            "here often explains a trouble code before the light comes on.")

    /**
     * The demo also passes its totals through showVerdict and explain, so it ends the same way as
     * a real run.
     */
    override fun runDemo() {
        val demo = if (evap) Mode06.demoEvap() else Mode06.demoO2()
        section("READINESS")
        if (evap) row("Evaporative system monitor", "✓ complete", R.color.ok_green)
        else {
            row("Oxygen sensor monitor", "✓ complete", R.color.ok_green)
            row("Oxygen sensor heater monitor", "✓ complete", R.color.ok_green)
            section("SENSOR VOLTAGE RIGHT NOW")
            row("Bank 1 sensor 1", "0.235 V"); row("Bank 1 sensor 2", "0.655 V")
        }
        if (evap) { section("SYSTEM VAPOUR PRESSURE"); row("Right now", "-410.5 Pa") }
        var total = 0; var failing = 0
        for ((mid, tests) in demo) {
            section(Mode06.midName(mid).uppercase())
            for (t in tests) { total++; if (!t.passed) failing++; testRow(t) }
        }
        showVerdict(total, failing)
        explain()
    }
}
