/*
 * Shows up to four rolling charts of OBD readings, fed either by a worker thread that connects to
 * a Bluetooth adapter and polls the car or by a thread that synthesises demo values. onCreate
 * restores each slot's channel, the time range and the split or combined layout from the
 * "settings" preferences, then starts a 500 ms main-thread ticker that redraws every chart. Worker
 * threads pass each reading to dispatch, which hops to the UI thread and appends it to every slot
 * plotting that PID. The volatile running flag, cleared in onDestroy, ends the worker loops, and
 * onDestroy also removes the ticker and closes the transport.
 */
package com.jalvabex.dashboard

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.jalvabex.BleTransport
import com.jalvabex.Channel
import com.jalvabex.Channels
import com.jalvabex.ClassicBluetoothTransport
import com.jalvabex.ElmObdClient
import com.jalvabex.ObdTransport
import com.jalvabex.Pid
import com.jalvabex.Pids
import com.jalvabex.dashboard.ui.CombinedGraphView
import com.jalvabex.dashboard.ui.LiveGraphView
import com.jalvabex.dashboard.ui.UiScale
import java.io.IOException
import kotlin.math.sin

/**
 * Live rolling trace of up to four channels at once. Runs its own polling loop and supports a
 * demo mode that synthesises a driving-shaped signal so the charts can be seen without a car.
 * Samples are dispatched to all four charts from one poll loop.
 */
class LiveGraphActivity : Activity() {

    private lateinit var statusText: TextView
    private lateinit var rangeBar: LinearLayout
    private lateinit var charts: List<LiveGraphView>
    private lateinit var chartGrid: View
    private lateinit var combined: CombinedGraphView
    private lateinit var combineButton: TextView
    private var combinedShown = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Written on the main thread and read by the worker loops, so it is volatile and they see
     * false soon after onDestroy.
     */
    @Volatile private var running = false

    /** Active channel per chart slot (defaults to speed, rpm, voltage, coolant). */
    @Volatile private var slots: List<Channel> = emptyList()

    private var demoMode = false
    private var address = ""
    private var deviceName = ""
    private var useBle = false
    /**
     * Set by connect on the worker thread; closed and cleared by the retry path in runLive or by
     * onDestroy.
     */
    private var transport: ObdTransport? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_live_graph)
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)

        demoMode = intent.getBooleanExtra("demo", false)
        // Demo mode skips the registration check; a locked live launch finishes before any view
        // lookup or thread start.
        if (!demoMode && !Registration.isUnlocked(prefs)) {
            Toast.makeText(this, FreeTrial.lockedMessage(prefs), Toast.LENGTH_LONG).show()
            finish()
            return
        }

        UiScale.applyTo(findViewById(R.id.graphRoot), prefs)

        statusText = findViewById(R.id.graphStatus)
        rangeBar = findViewById(R.id.rangeBar)

        charts = listOf(
            findViewById(R.id.chart0), findViewById(R.id.chart1),
            findViewById(R.id.chart2), findViewById(R.id.chart3)
        )
        val traceColours = listOf(0xFF22D3EE.toInt(), 0xFFA3E635.toInt(), 0xFFFBBF24.toInt(), 0xFFF472B6.toInt())
        val defaults = listOf("speed", "rpm", "voltage", "coolant")
        slots = charts.mapIndexed { i, chart ->
            val ch = Channels.graphById(prefs.getString("graph_ch_$i", null)) ?: Channels.graphById(defaults[i])!!
            chart.traceColor = traceColours[i]
            chart.setChannel(ch)
            chart.setOnLongClickListener { showChannelPicker(i); true }
            ch
        }

        buildRangeChips(prefs.getInt("graph_range_s", 60))
        findViewById<TextView>(R.id.resetButton).setOnClickListener { charts.forEach { it.reset() } }

        chartGrid = findViewById(R.id.chartGrid)
        combined = findViewById(R.id.combinedChart)
        // The combined chart is given the four chart views as its sources, so both layouts share
        // the same samples.
        combined.setSources(charts)
        combined.setOnTraceLongPress { showChannelPicker(it) }
        combineButton = findViewById(R.id.combineButton)
        combineButton.setOnClickListener { showCombined(!combinedShown) }
        // showCombined also writes the value back to the preference, so the restored state is
        // persisted again.
        showCombined(prefs.getBoolean("graph_combined", false))

        address = intent.getStringExtra("address") ?: ""
        useBle = intent.getBooleanExtra("ble", false)
        deviceName = intent.getStringExtra("name") ?: address

        // Set before the ticker and worker thread start, so their loops do not exit on their first
        // check.
        running = true
        handler.post(ticker)
        if (demoMode) {
            Thread({ runDemo() }, "graph-demo").start()
        } else {
            Thread({ runLive() }, "graph-live").start()
        }
    }

    private val ticker = object : Runnable {
        override fun run() {
            // Redraws on a fixed 500 ms beat whatever the sample rate; samples themselves arrive
            // only through dispatch.
            charts.forEach { it.invalidate() }
            combined.invalidate()
            handler.postDelayed(this, 500)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        running = false
        handler.removeCallbacks(ticker)
        // If the worker's pending call then throws, its catch sees running false and returns
        // instead of retrying.
        transport?.close()
    }

    private fun buildRangeChips(selected: Int) {
        // Clearing first keeps child index i aligned with RANGES[i], which the click handler
        // relies on when restyling.
        rangeBar.removeAllViews()
        RANGES.forEach { (label, seconds) ->
            val chip = TextView(this).apply {
                text = label
                textSize = 13f
                setPadding(dp(12), dp(6), dp(12), dp(6))
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { marginEnd = dp(3); marginStart = dp(3) }
            }
            styleChip(chip, seconds == selected)
            chip.setOnClickListener {
                getSharedPreferences("settings", MODE_PRIVATE).edit().putInt("graph_range_s", seconds).apply()
                charts.forEach { it.windowSec = seconds }
                // Restyles every chip so that only the chip matching the clicked seconds stays
                // highlighted.
                for (i in 0 until rangeBar.childCount) styleChip(rangeBar.getChildAt(i) as TextView, RANGES[i].second == seconds)
            }
            rangeBar.addView(chip)
        }
        // A saved range not in RANGES, such as 90, highlights no chip but still sets a 90 s
        // window.
        charts.forEach { it.windowSec = selected }
    }

    /** Show the four split charts or the single stacked combined chart. */
    private fun showCombined(on: Boolean) {
        combinedShown = on
        chartGrid.visibility = if (on) View.GONE else View.VISIBLE
        combined.visibility = if (on) View.VISIBLE else View.GONE
        combineButton.text = if (on) "SPLIT" else "COMBINE"
        getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("graph_combined", on).apply()
    }

    private fun styleChip(chip: TextView, selected: Boolean) {
        chip.setBackgroundResource(if (selected) R.drawable.chip_bg else 0)
        chip.setTextColor(getColor(if (selected) R.color.accent else R.color.text_secondary))
    }

    /**
     * Converts dp to whole pixels; at density 2.0, dp(12) gives 24.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun showChannelPicker(slot: Int) {
        val graph = Channels.GRAPH
        val labels = graph.map { if (it.unit.isEmpty()) it.label else "${it.label}  (${it.unit})" }.toTypedArray()
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Plot measurement")
            .setSingleChoiceItems(labels, graph.indexOf(slots[slot])) { d, idx ->
                val ch = graph[idx]
                // Replaces the list instead of mutating it, so a worker iterating slots sees
                // either the old or the new list.
                val next = slots.toMutableList(); next[slot] = ch; slots = next
                getSharedPreferences("settings", MODE_PRIVATE).edit().putString("graph_ch_$slot", ch.id).apply()
                charts[slot].setChannel(ch)
                d.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun dispatch(pid: Pid, value: Double) {
        runOnUiThread {
            // Matches PIDs by identity; two slots on the same channel both get the sample, and a
            // PID in no slot is dropped.
            slots.forEachIndexed { i, ch -> if (ch.pid === pid) charts[i].addSample(value) }
        }
    }

    private fun setStatus(text: String) = runOnUiThread { statusText.text = text }

    private fun runLive() {
        // Each pass connects, polls until an exception ends polling, then pauses 5 s (50 × 100 ms)
        // and reconnects.
        var delayCycles = 0
        while (running) {
            try {
                val client = connect()
                // onDestroy may have run during the long connect, in which case nothing more is
                // shown.
                if (!running) return
                setStatus("● $deviceName  ·  ${client.protocolName}")
                poll(client)
            } catch (e: Exception) {
                if (!running) return
                setStatus("${e.message ?: "connection lost"} — retrying in 5 s…")
                // Dropping the transport makes the next pass build a fresh one.
                transport?.close()
                transport = null
            }
            // 5 s cooldown, interruptible (checks `running` every 100 ms).
            delayCycles = 0
            while (running && delayCycles++ < 50) Thread.sleep(100)
        }
    }

    private fun connect(): ElmObdClient {
        // A missing adapter or address throws IOException, which runLive shows as the status and
        // retries after the pause.
        val adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
            ?: throw IOException("This device has no Bluetooth")
        if (address.isBlank()) throw IOException("No adapter selected")
        setStatus("Connecting to $deviceName…")
        // The intent's "ble" extra picks the BLE or the classic transport for the same address.
        val t = if (useBle) BleTransport(applicationContext, adapter.getRemoteDevice(address))
        else ClassicBluetoothTransport(adapter.getRemoteDevice(address))
        transport = t
        t.connect()
        setStatus("Adapter connected — detecting car protocol (up to ~15 s)…")
        val client = ElmObdClient(t).apply { onProgress = { setStatus(it) } }
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        // Both flags are set on the client before initialize is called.
        client.jdmSid21Allowed = prefs.getBoolean("jdm_toyota", false)
        client.jdmSid21Hint = prefs.getBoolean("sid21_hint", false)
        client.initialize()
        // Barometric pressure is read once and handed to every chart. Best-effort.
        try {
            // A null reading leaves the charts' baro value untouched, and an IOException is
            // ignored.
            client.readPid(Pids.BARO)?.let { kpa -> charts.forEach { it.baroKpa = kpa } }
        } catch (e: IOException) {
        }
        return client
    }

    private fun poll(client: ElmObdClient) {
        var batchOk = false
        // Batch reads are only tried for protocol numbers 6 and above without sid21; the first
        // batch also serves as a probe.
        if (client.protocolNumber >= 6 && !client.sid21) {
            val batch = try { client.readBatch(slots.map { it.pid }.distinct()) } catch (e: IOException) { null }
            if (!batch.isNullOrEmpty()) {
                try {
                    batch.forEach { (pid, v) -> dispatch(pid, v) }
                    // A failure here is swallowed after the first samples were dispatched, and
                    // batchOk is still set.
                    client.auditionLiveSources()
                    client.command("ATAT2")
                } catch (e: IOException) {
                    // Best-effort setup; batch polling is still used.
                }
                batchOk = true
            }
        }
        // sparse counts empty batches in a row, transportFails counts read exceptions in a row,
        // quietCycles counts cycles with no value.
        var sparse = 0
        var transportFails = 0
        var quietCycles = 0
        while (running) {
            // Rebuilt every cycle so picker changes apply on the next pass; distinct reads a PID
            // shared by two slots once.
            val pids = slots.map { it.pid }.distinct()
            var any = false
            if (batchOk) {
                val batch = try { client.readBatch(pids) } catch (e: IOException) {
                    // The third consecutive failure rethrows, ending poll so runLive reconnects;
                    // earlier ones leave batch null for this cycle.
                    if (++transportFails >= 3) throw e else null
                }
                if (batch != null) {
                    // Three consecutive empty batches switch to per-PID reads for the rest of this
                    // connection, which start a fresh count of quiet cycles.
                    if (batch.isEmpty()) { if (++sparse >= 3) { batchOk = false; quietCycles = 0 } } else {
                        batch.forEach { (pid, v) -> dispatch(pid, v) }; any = true; sparse = 0
                    }
                    transportFails = 0
                }
            } else {
                for (pid in pids) {
                    if (!running) return
                    val value = try { client.readPid(pid) } catch (e: IOException) {
                        // Skips to the next PID without resetting the failure count, so three
                        // failing PIDs in a row also rethrow.
                        if (++transportFails >= 3) throw e else continue
                    }
                    if (value != null) { dispatch(pid, value); any = true }
                    transportFails = 0
                }
            }
            if (any) quietCycles = 0 else {
                // Three cycles in a row with no value end the connection; this message becomes the
                // status before the retry.
                if (++quietCycles >= 3) throw IOException("The car went quiet — ignition off?")
                // Back off briefly when nothing answered this cycle.
                Thread.sleep(700)
            }
        }
    }

    /** Synthesised driving-shaped signals so the charts animate without a car connected. */
    private fun runDemo() {
        setStatus(CaptureMode.bannerText(this, "Demo mode — simulated data (no adapter connected)"))
        var t = 0.0
        var coolant = 21.0
        var fuel = 63.0
        while (running) {
            t += 0.06
            // Load mixes two sines and is clamped to 0.05..1, so it never drops to zero.
            val load = (0.5 + 0.5 * (sin(t * 0.7) + 0.4 * sin(t * 1.9))).coerceIn(0.05, 1.0)
            // At load 1 with the slow sine at its peak, rpm reaches 850 + 5800 = 6650; at load
            // 0.05 and factor 0.75 it is about 1068.
            val rpm = 850 + load * 5800 * (0.75 + 0.25 * sin(t * 0.23))
            // At 6650 rpm with the speed factor at 1.0, speed is 165 − 8 = 157; the 8 offset holds
            // low rpm at 0.
            val speed = (((rpm - 850) / 5800.0) * 165.0 * (0.8 + 0.2 * sin(t * 0.11)))
                .let { (it - 8.0).coerceAtLeast(0.0) }
            // Warming by 0.35 per tick, coolant climbs from 21 past 92 after 203 ticks, about 36.5
            // s at 180 ms per tick, and stops near 92.05.
            if (coolant < 92.0) coolant += 0.35
            // Fuel falls 0.005 per tick and never goes below 5.
            fuel = (fuel - 0.005).coerceAtLeast(5.0)

            dispatch(Pids.RPM, rpm)
            dispatch(Pids.SPEED, speed)
            dispatch(Pids.THROTTLE, 100 * load)
            dispatch(Pids.LOAD, 5 + 88 * load)
            dispatch(Pids.COOLANT, coolant)
            dispatch(Pids.INTAKE, 34 + 4 * sin(t * 0.4))
            dispatch(Pids.VOLTAGE, 14.1 + 0.15 * sin(t * 2.3))
            dispatch(Pids.FUEL, fuel)
            dispatch(Pids.MAP, 30 + 150 * load + 5 * sin(t * 1.3))
            dispatch(Pids.MAF, 2 + (rpm / 8000.0) * load * 170)
            dispatch(Pids.TIMING, 36 - load * 22)
            dispatch(Pids.AMBIENT, 27 + 2 * sin(t * 0.05))
            // Oil temperature follows coolant 13 degrees higher, capped at 112.
            dispatch(Pids.OIL_TEMP, (coolant + 13).coerceAtMost(112.0))
            dispatch(Pids.FUEL_RATE, 0.8 + (rpm / 6000.0) * load * 22)
            dispatch(Pids.FUEL_PRESS, 350 + 60 * load + 8 * sin(t * 1.1))
            dispatch(Pids.RAIL, 3 + 17 * load)
            dispatch(Pids.TORQUE_PCT, 95 * load - 8)
            try {
                // An interrupt ends the demo thread as well as running going false.
                Thread.sleep(180)
            } catch (e: InterruptedException) {
                break
            }
        }
    }

    companion object {
        /**
         * Same key as the "graph_combined" literal read in onCreate and written by showCombined.
         */
        const val PREF_COMBINED = "graph_combined"
        /**
         * Label and window length in seconds, in chip display order.
         */
        val RANGES = listOf(
            "1m" to 60, "3m" to 180, "5m" to 300, "10m" to 600, "20m" to 1200, "30m" to 1800, "60m" to 3600
        )
    }
}
