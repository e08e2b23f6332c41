/*
 * Runs an adapter self-test screen. It builds one label-and-bar row per entry in TIERS plus four
 * info rows, then starts a worker thread that either talks to a real adapter or plays back a timed
 * demo. The real run connects over BLE or classic Bluetooth, resets the adapter and checks that it
 * rejects a made-up command. It then sends every tier's commands, times eight ATI round trips,
 * asks the adapter to identify itself and writes a verdict based on the RGB OBD tier. Worker
 * results reach the views only through the runOnUiThread helpers. The `busy` flag blocks
 * overlapping runs, `running` lets onDestroy stop the loops, and `transport` lets onDestroy close
 * an open connection.
 */
package com.jalvabex.dashboard

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.jalvabex.BleTransport
import com.jalvabex.ClassicBluetoothTransport
import com.jalvabex.ElmObdClient
import com.jalvabex.ObdTransport
import com.jalvabex.dashboard.ui.TierBarView
import com.jalvabex.dashboard.ui.UiScale
import java.io.IOException

/**
 * Adapter self-test — probes which AT commands an adapter answers, tier by tier, then
 * reports its ping, what it identifies as, and a verdict. It only talks to the adapter,
 * so no car is needed.
 */
class AdapterTestActivity : Activity() {

    /** A labelled group of AT commands that are probed together. */
    private class Tier(val label: String, val commands: List<String>)

    /**
     * Read from the "address" intent extra; if blank, runReal stops with "No adapter selected"
     * before connecting.
     */
    private var address = ""
    private var deviceName = ""
    /**
     * Chooses BleTransport over ClassicBluetoothTransport in runReal.
     */
    private var useBle = false
    private var demoMode = false
    @Volatile private var running = false
    /**
     * Kept in a field so onDestroy can close a connection mid-run. The worker closes it and sets
     * it to null in its own finally block.
     */
    private var transport: ObdTransport? = null
    /**
     * Set by startRun and cleared only in the worker's finally, so a Retest tap during a run does
     * nothing.
     */
    @Volatile private var busy = false

    private lateinit var statusText: TextView
    private lateinit var verdictText: TextView
    /**
     * Filled in TIERS order, so bars[i] is the bar for TIERS[i]; bar(i, …) depends on that order.
     */
    private val bars = ArrayList<TierBarView>()
    private val info = HashMap<String, TextView>()  // "adapter", "ping", "ident", "compat"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while the run proceeds, which can take many seconds with
        // 2-second per-command timeouts and an 8-second ATZ.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_adapter_test)
        UiScale.applyTo(findViewById(R.id.testRoot), getSharedPreferences("settings", MODE_PRIVATE))

        statusText = findViewById(R.id.testStatus)
        verdictText = findViewById(R.id.verdictText)

        // One label + one bar per tier.
        val rows = findViewById<LinearLayout>(R.id.tierRows)
        for (tier in TIERS) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // Height 0 with weight 1 splits the height of tierRows equally among the tier
                // rows.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).also { it.bottomMargin = dp(4) }
            }
            val label = TextView(this).apply {
                text = tier.label
                setTextColor(getColor(R.color.text_secondary))
                textSize = 14f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                layoutParams = LinearLayout.LayoutParams(dp(86), LinearLayout.LayoutParams.WRAP_CONTENT)
            }
            val bar = TierBarView(this).apply {
                // Width 0 with weight 1 gives the bar whatever width is left after the 86dp label.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    .also { it.topMargin = dp(3); it.bottomMargin = dp(3) }
            }
            row.addView(label)
            row.addView(bar)
            rows.addView(row)
            bars.add(bar)
        }

        // Info rows, filled in as the test runs.
        val infoRows = findViewById<LinearLayout>(R.id.infoRows)
        // These keys must match the ones passed to set(); a key missing here makes set() do
        // nothing.
        for ((key, title) in listOf(
            "adapter" to "Adapter info",
            "ping" to "Ping",
            "ident" to "Identified as",
            "compat" to "RGB OBD needs",
        )) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, dp(4), 0, dp(4))
            }
            val k = TextView(this).apply {
                text = title
                setTextColor(getColor(R.color.text_secondary))
                textSize = 12f
            }
            val v = TextView(this).apply {
                // Placeholder that startRun also restores before each run.
                text = "—"
                setTextColor(getColor(R.color.text_primary))
                textSize = 16f
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
            }
            row.addView(k)
            row.addView(v)
            infoRows.addView(row)
            info[key] = v
        }

        // Retest reuses startRun, whose busy check ignores taps while a run is in progress.
        findViewById<TextView>(R.id.retestButton).setOnClickListener { startRun() }

        address = intent.getStringExtra("address") ?: ""
        useBle = intent.getBooleanExtra("ble", false)
        // Falls back to the address so status messages always name something.
        deviceName = intent.getStringExtra("name") ?: address
        demoMode = intent.getBooleanExtra("demo", false)
        // Must be true before the first run, or the worker loops would return at once.
        running = true
        startRun()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing running makes the worker return at its next check; closing the transport ends
        // the connection it uses.
        running = false
        transport?.close()
    }

    /**
     * Converts dp to pixels and truncates; for example, at density 2.75, dp(86) = 236.5, which
     * becomes 236.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Only called on the UI thread, from onCreate and the Retest listener. That means
     * runOnUiThread below resets the views at once, before the worker thread starts.
     */
    private fun startRun() {
        if (busy) return
        busy = true
        runOnUiThread {
            bars.forEach { it.reset() }
            info.values.forEach { it.text = "—" }
            verdictText.text = ""
        }
        if (demoMode) Thread({ runDemo() }, "adapter-test-demo").start()
        else Thread({ runReal() }, "adapter-test").start()
    }

    /**
     * These three helpers let the worker thread update views by posting each change to the UI
     * thread.
     */
    private fun status(text: String) = runOnUiThread { statusText.text = text }
    private fun set(key: String, value: String) = runOnUiThread { info[key]?.text = value }
    private fun bar(i: Int, ok: Int, total: Int) = runOnUiThread { bars[i].set(ok, total) }

    /**
     * Any exception ends the run with its message shown as the status. The finally block always
     * closes the transport and clears busy, including after an early return.
     */
    private fun runReal() {
        try {
            val mgr = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            // BluetoothManager.adapter is null on hardware without Bluetooth.
            val adapter = mgr.adapter ?: throw IOException("This device has no Bluetooth")
            if (address.isBlank()) throw IOException("No adapter selected")

            status("Connecting to $deviceName…")
            val t = if (useBle) BleTransport(applicationContext, adapter.getRemoteDevice(address))
                    else ClassicBluetoothTransport(adapter.getRemoteDevice(address))
            // Stored before connect() so that onDestroy can close it during a slow connect.
            transport = t
            t.connect()
            val obd = ElmObdClient(t)

            // Phase 1 — reset; the last non-blank line of the ATZ reply is the adapter's
            // version string.
            status("Resetting adapter…")
            // A reset can take a while, so it gets an 8-second timeout. For example, a reply of
            // "ATZ\n\nELM327 v2.1\n" gives the version "ELM327 v2.1".
            val version = obd.command("ATZ", timeoutMs = 8000).lines()
                .lastOrNull { it.isNotBlank() }?.trim().orEmpty()
            // ATZ turns echo back on, so it is switched off again before probing.
            obd.command("ATE0")  // echo off
            set("adapter", version.ifBlank { "(no answer to ATZ)" })

            // A made-up command must be rejected with "?"; an adapter that accepts it
            // can't be trusted on any other answer either.
            val rejectsUnknown = obd.command("ATQXZ9").contains("?")

            // Phase 2 — probe every tier; a reply containing "?" counts as unsupported.
            var rgbOk = 0
            // Sums over every tier except RGB OBD; only the "Excellent" verdict uses these two
            // values.
            var otherOk = 0
            var otherTotal = 0

            // ti indexes both TIERS and bars.
            for ((ti, tier) in TIERS.withIndex()) {
                if (!running) return
                status("Testing ${tier.label} commands…")
                var ok = 0
                for (cmd in tier.commands) {
                    if (!running) return
                    val answered = try {
                        // Spaces are removed first, so "SH 7DF" is sent as "ATSH7DF".
                        val reply = obd.command("AT${cmd.replace(" ", "")}", timeoutMs = 2000)
                        !reply.contains("?")
                    } catch (_: IOException) { false }
                    // The bar is updated after every command, so progress shows live; for example,
                    // 2 answered after 3 of 8 sends bar(ti, 2, 8).
                    if (answered) ok++
                    bar(ti, ok, tier.commands.size)
                }
                // The RGB tier is found by label, and its count is kept apart from the other
                // tiers.
                if (tier.label == RGB_TIER) {
                    rgbOk = ok
                } else {
                    otherOk += ok
                    otherTotal += tier.commands.size
                }
            }

            // Phase 3 — ping: the average round trip of a plain "ATI" command.
            obd.command("ATD")  // restore defaults
            status("Measuring ping…")
            // Timing covers all eight commands and ignores replies. For example, 250 ms total
            // becomes 250 / 8 = 31 ms after integer division, which is rated "good".
            val pingStart = System.currentTimeMillis()
            val pings = 8
            repeat(pings) { obd.command("ATI") }
            val pingMs = (System.currentTimeMillis() - pingStart) / pings
            set("ping", "$pingMs ms" + when {
                pingMs <= 20 -> " (excellent)"
                pingMs <= 60 -> " (good)"
                else -> " (slow)"
            })

            // Phase 4 — identity. STN chips answer "STI"; other adapters may name
            // themselves via "AT@1".
            val stnReply = try { obd.command("STI").takeIf { !it.contains("?") } } catch (_: IOException) { null }
            // An IOException or a reply containing "?" becomes null, so the next case is tried.
            val brandReply = try { obd.command("AT@1").takeIf { !it.contains("?") } } catch (_: IOException) { null }
            // The first match wins: the STN reply, then a non-generic AT@1 reply, then the ATZ
            // version.
            val ident = when {
                stnReply != null -> "STN chip — ${stnReply.lines().first().trim()}"
                // Text containing "OBDII to RS232" (case-insensitive) is treated as no brand.
                brandReply != null && !brandReply.contains("OBDII to RS232", true) -> brandReply.lines().first().trim()
                // For example, the version "ELM327 v2.1" is shown as "unbranded ELM327 v2.1".
                version.isNotBlank() -> "unbranded $version"
                else -> "unbranded ELM327 clone"
            }
            set("ident", ident)

            // Phase 5 — verdict, judged on the commands RGB OBD itself uses.
            val rgbTotal = TIERS.first { it.label == RGB_TIER }.commands.size
            set("compat", "$rgbOk / $rgbTotal answered")
            // Plain substring match, so any version text containing "v1.5" sets it.
            val claimsV15 = version.contains("v1.5")
            // Failing the unknown-command check overrides every count. For example, RGB 13/13 with
            // v2.0+ at 2/4 falls to "Good", not "Excellent".
            val verdict = when {
                !rejectsUnknown -> "This adapter answers OK to commands that don't exist, so the green above proves nothing. Treat every claim it makes with suspicion."
                rgbOk == rgbTotal && otherOk == otherTotal ->
                    "Excellent — the full command set answers, and everything RGB OBD uses is there." +
                        (if (claimsV15) " (It calls itself v1.5, a version that never existed — a clone, but a complete one.)" else "")
                rgbOk == rgbTotal ->
                    "Good — some advanced commands are missing, but everything RGB OBD uses answers. The gauges will run fine on this adapter." +
                        (if (claimsV15) " (v1.5 never existed — this is a clone.)" else "")
                else -> "Poor — ${rgbTotal - rgbOk} of the $rgbTotal commands RGB OBD relies on go unanswered. Expect missing readings or no connection at all."
            }
            runOnUiThread { verdictText.text = verdict }
            status("● $deviceName  ·  done — no car needed for this test")
        } catch (e: Exception) {
            // Falls back to a fixed text when the exception has no message.
            status(e.message ?: "test failed")
        } finally {
            transport?.close()
            transport = null
            // Cleared last so Retest is accepted only once cleanup has finished.
            busy = false
        }
    }

    /**
     * No transport is opened, so onDestroy has nothing to close; only running stops it.
     */
    private fun runDemo() {
        // Simulated run for demo mode; no hardware is involved.
        status(CaptureMode.bannerText(this, "Demo mode — simulated adapter (no hardware connected)"))
        // Thread.sleep may throw InterruptedException, which ends the demo quietly.
        try {
            set("adapter", "ELM327 v2.2")
            for ((i, tier) in TIERS.withIndex()) {
                // The demo shows 2 answered in the v2.0+ tier and all commands answered in every
                // other tier.
                val supported = if (tier.label == "v2.0+") 2 else tier.commands.size
                for (n in 1..tier.commands.size) {
                    if (!running) return
                    // minOf caps the count; for v2.0+ (4 commands) the bar goes 1/4, 2/4, 2/4,
                    // 2/4.
                    bar(i, minOf(n, supported), tier.commands.size)
                    // Paces the fake progress at 90 ms per command.
                    Thread.sleep(90)
                }
            }
            set("ping", "12 ms (excellent)")
            set("ident", "vLinker MC+")
            set("compat", "13 / 13 answered")
            runOnUiThread {
                verdictText.text = "Good — some advanced commands are missing, but everything RGB OBD uses answers. The gauges will run fine on this adapter. (Simulated result for the demo.)"
            }
        } catch (_: InterruptedException) {
        } finally {
            busy = false
        }
    }

    companion object {
        /**
         * Used both as the label of the last tier and as the key that runReal matches against, so
         * both uses must stay equal.
         */
        private const val RGB_TIER = "RGB OBD"

        // AT commands grouped by tier; each is sent as "AT" + the command with spaces removed.
        private val TIERS = listOf(
            Tier("v1.0", listOf(
                "@1", "I", "DP", "DPN", "RV", "CS", "AL", "NL",
                "SH 7DF", "CP 00", "ST 32", "PC",
            )),
            Tier("v1.1", listOf(
                "FC SH 7E0", "FC SD 30 00 00", "FC SM 1", "PPS",
            )),
            Tier("v1.2", listOf(
                "AT0", "AT2", "AT1", "AR", "IIA 33", "KW0", "KW1", "SR 7E8",
            )),
            Tier("v1.3", listOf(
                "@2", "D1", "D0", "V1", "V0", "S1", "S0", "KW",
                "RA 7E8", "CRA 7E8",
                "JE", "JS", "FE",
            )),
            Tier("v1.4", listOf(
                "CEA 5A", "CEA", "IB 48", "IB 10", "IGN", "SD 5A", "RD", "SS", "TA F1",
            )),
            Tier("v1.4b", listOf(
                "CRA", "CSM0", "CSM1", "JHF0", "JHF1", "JTM5", "JTM1",
            )),
            Tier("v2.0+", listOf(
                "AMC", "AMT 20", "CTM5", "CTM1",
            )),
            Tier(RGB_TIER, listOf(
                // The commands RGB OBD itself relies on.
                "E0", "L0", "S0", "H0", "H1", "SP 0", "DPN",
                "SH 7E0", "CRA 7E8", "FC SH 7E0", "D", "AT2", "RV",
            )),
        )
    }
}
