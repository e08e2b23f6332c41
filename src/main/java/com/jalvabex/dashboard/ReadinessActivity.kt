/*
 * Judges emissions-inspection readiness from the four-byte mode 01 PID 01 response. runTest reads
 * the response and splits byte 0 into the check-engine light flag and the count of confirmed
 * codes. It then hands these and the decoded monitors to render. render compares the number of
 * incomplete monitors with an allowance based on the car year saved in the "settings" preferences,
 * then shows rows, a verdict and a footnote. runDemo passes fixed values to render, so the demo
 * still reads the saved year.
 */
package com.jalvabex.dashboard

import com.jalvabex.ElmObdClient
import com.jalvabex.Monitor
import com.jalvabex.VehicleScanner

import java.io.IOException

/**
 * Pre-inspection readiness — what an emissions test looks at:
 * is the check-engine light commanded on, and how many monitors have
 * finished their self-checks.
 */
class ReadinessActivity : TestScreenActivity() {
    override fun screenTitle() = "I/M READINESS"

    @Throws(InterruptedException::class)
    override fun runTest(c: ElmObdClient) {
        status = "Reading MIL status and readiness monitors…"
        // Only an IOException turns into null here. The screen then shows NOT REPORTED and nothing
        // else is rendered.
        val raw = try { c.readRaw("01", 4) } catch (e: IOException) { null }
        if (raw == null) {
            verdict("NOT REPORTED", R.color.amber)
            note("This car doesn't answer the readiness request, so there's nothing to judge. " +
                "An inspection station's tool would see the same silence.")
            return
        }
        // Bit 7 is the light flag and the low seven bits are the code count. For example, 0x83
        // means the light is on with 3 codes.
        val milOn = raw[0] and 0x80 != 0
        val storedCount = raw[0] and 0x7F
        render(milOn, storedCount, VehicleScanner.decodeMonitors(raw))
        status = "Done"
    }

    private fun render(milOn: Boolean, storedCount: Int, monitors: List<Monitor>) {
        // Year-aware leniency: 1996–2000 cars may have up to 2 monitors
        // incomplete, later ones 1.
        val year = getSharedPreferences("settings", MODE_PRIVATE).getString("car_year", "")?.toIntOrNull()
        // A blank or non-numeric year gives null and an allowance of 1. For example, "1998" allows
        // 2, while "2005" or "1990" allows 1.
        val allowedIncomplete = if (year != null && year in 1996..2000) 2 else 1
        val incomplete = monitors.count { !it.complete }

        section("WHAT AN INSPECTION LOOKS AT")
        row("Check engine light", if (milOn) "commanded ON" else "off",
            if (milOn) R.color.accent_warn else R.color.ok_green)
        row("Confirmed codes reported", storedCount.toString(),
            if (storedCount > 0) R.color.accent_warn else R.color.ok_green)
        // The colour has three levels: red when over the allowance, amber when some monitors are
        // incomplete but within the allowance, and green when none are incomplete.
        row("Monitors not ready", "$incomplete of ${monitors.size}  (up to $allowedIncomplete allowed)",
            when {
                incomplete > allowedIncomplete -> R.color.accent_warn
                incomplete > 0 -> R.color.amber
                else -> R.color.ok_green
            })
        if (monitors.isNotEmpty()) {
            section("MONITORS SINCE CODES WERE LAST CLEARED")
            for (m in monitors) row(m.name, if (m.complete) "✓ ready" else "● not ready",
                if (m.complete) R.color.ok_green else R.color.amber)
        }

        // The light is checked first, so it decides the fail no matter how many monitors are
        // ready. The stored-code count is shown in a row but does not change the verdict.
        if (milOn) {
            verdict("WOULD FAIL — LIGHT IS ON", R.color.accent_warn)
            note("A commanded check-engine light is an automatic fail everywhere. Fix the fault behind it " +
                "first — the Full Scan reads the codes.")
        } else if (incomplete > allowedIncomplete) {
            verdict("NOT READY YET", R.color.amber)
            note("Too many monitors haven't finished their self-checks — normal after a battery disconnect or a code clear. " +
                "They complete on their own over a few days of mixed driving (a cold start, some steady cruising, some idling); " +
                "no tool can hurry them.")
        } else {
            verdict("WOULD PASS", R.color.ok_green)
            if (incomplete > 0) note("$incomplete monitor is still running, which the rules for this car's year forgive. " +
                "For a clean sheet, a few more days of normal driving will finish it.")
        }
        // The footnote always follows the verdict and repeats the same allowance used above.
        note(if (year != null)
            "Judged by the US inspection rules for a $year car: the light must be off and at most " +
                "$allowedIncomplete monitor(s) may be incomplete. Local programs vary."
        else
            "Judged by the common US inspection rules: light off, at most $allowedIncomplete monitor incomplete. " +
                "Local programs vary.")
    }

    /**
     * With one incomplete monitor out of eight and the light off, the demo reaches WOULD PASS with
     * the forgiving note whatever year is saved.
     */
    override fun runDemo() = render(false, 0, listOf(
        Monitor("Misfire", true), Monitor("Fuel system", true), Monitor("Components", true),
        Monitor("Catalyst", true), Monitor("Evaporative system", false),
        Monitor("Oxygen sensor", true), Monitor("Oxygen sensor heater", true), Monitor("EGR system", true),
    ))
}
