/*
 * Reads a car's OBD-II emissions status through a Bluetooth adapter, classic or BLE, or simulates
 * it in demo mode, and renders the result as labelled rows plus a tappable list of trouble codes.
 * onCreate checks the unlock state, binds views and starts the first scan. startScan runs
 * scanWorker on a background thread, which connects, checks the VIN against registration and trial
 * rules, runs VehicleScanner, then posts show and finishRun back to the UI thread. The busy flag
 * keeps scans and clears from overlapping. transport and client are cached between rescans and
 * reset by dropLink after a failure, a disconnect or onDestroy, so the next attempt reconnects.
 */
package com.jalvabex.dashboard

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.jalvabex.BleTransport
import com.jalvabex.ClassicBluetoothTransport
import com.jalvabex.Dtc
import com.jalvabex.DtcCatalog
import com.jalvabex.DtcGuide
import com.jalvabex.ElmObdClient
import com.jalvabex.Monitor
import com.jalvabex.ObdTransport
import com.jalvabex.Pids
import com.jalvabex.ScanReport
import com.jalvabex.VehicleScanner
import com.jalvabex.dashboard.ui.MakeMark
import com.jalvabex.dashboard.ui.TextScale
import com.jalvabex.dashboard.ui.UiScale

import java.io.IOException
import kotlin.math.abs

/**
 * Reads the car's emissions health over OBD-II and presents it as one
 * plain-language report.
 *
 * All ECU traffic happens on a worker thread.
 */
class ScanActivity : Activity() {

    /**
     * Bound in onCreate before the unlock check, so they exist even on the locked path.
     */
    private lateinit var statusText: TextView
    private lateinit var progress: ProgressBar
    private lateinit var summary: LinearLayout
    private lateinit var codeList: ListView
    private lateinit var codesEmpty: TextView
    private lateinit var codesHeading: TextView
    private lateinit var clearButton: Button
    private lateinit var rescanButton: Button

    /**
     * Cached across rescans. They are set on the scan thread in connect and cleared by dropLink,
     * which runs from the worker, the disconnect callback or the UI thread.
     */
    private var transport: ObdTransport? = null
    private var client: ElmObdClient? = null
    /**
     * When blank, connect throws "No adapter selected" before any Bluetooth call is made.
     */
    private var address = ""
    private var useBle = false
    private var deviceName = ""
    /**
     * Demo mode skips the unlock, VIN and trial checks, and clearCodes sends nothing.
     */
    private var demo = false
    /**
     * Set before a scan or clear thread starts and reset on the UI thread when it ends, so
     * startScan and clearCodes ignore taps while a worker is still running.
     */
    private var busy = false

    /**
     * Backing list of the ArrayAdapter. It is mutated in place and followed by
     * notifyDataSetChanged, so the adapter and the click listener always index the same instance.
     */
    private val codes = mutableListOf<Dtc>()
    private lateinit var codeAdapter: ArrayAdapter<Dtc>
    /**
     * Kept so showCodeDetail can tell whether a tapped code triggered the freeze frame.
     */
    private var lastReport: ScanReport? = null
    /**
     * UI multiplier from UiScale.resolve, used by every view built in code; it stays 1f if
     * onCreate returns early.
     */
    private var scale = 1f

    override fun attachBaseContext(newBase: Context) {
        // Wrapped before super, so resources resolved by this activity come through the wrapped
        // context.
        super.attachBaseContext(TextScale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        MakeMark.applyTo(this)

        statusText = findViewById(R.id.scanStatus)
        progress = findViewById(R.id.scanProgress)
        summary = findViewById(R.id.scanSummary)
        rescanButton = findViewById(R.id.rescanButton)
        clearButton = findViewById(R.id.clearButton)
        codesEmpty = findViewById(R.id.codesEmpty)
        codesHeading = findViewById(R.id.codesHeading)
        codeList = findViewById(R.id.codeList)

        // The device name falls back to the address when no "name" extra is given.
        address = intent.getStringExtra("address") ?: ""
        useBle = intent.getBooleanExtra("ble", false)
        deviceName = intent.getStringExtra("name") ?: address
        demo = intent.getBooleanExtra("demo", false)

        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        // Same locked state as the dashboard.
        if (!demo && !Registration.isUnlocked(prefs)) {
            // The return skips the adapter setup and startScan, so nothing later reads the
            // uninitialised codeAdapter.
            Toast.makeText(this, FreeTrial.lockedMessage(prefs), Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // Rows in the code list are inflated after this point, so getView scales each new row
        // itself.
        scale = UiScale.resolve(resources, prefs)
        UiScale.applyTo(findViewById(R.id.scanRoot), prefs)

        codeAdapter = object : ArrayAdapter<Dtc>(this, R.layout.dtc_row, codes) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Only a freshly inflated row is scaled; a recycled convertView was already
                // scaled. A scale of 1.0 falls inside 0.99..1.01 and is skipped, while 1.2 gets
                // UiScale.apply.
                val v = convertView ?: layoutInflater
                    .inflate(R.layout.dtc_row, parent, false)
                    .also { if (scale !in 0.99f..1.01f) UiScale.apply(it, scale) }
                val item = codes[position]
                val code = v.findViewById<TextView>(R.id.dtcCode)
                code.text = item.code
                code.setTextColor(
                    // Pending codes are amber, the others red.
                    getColor(if (item.kind == Dtc.Kind.PENDING) R.color.amber
                             else R.color.accent_warn)
                )
                v.findViewById<TextView>(R.id.dtcDescription).text = item.description
                // This when covers all three Kind values with no else branch, as does the one in
                // showCodeDetail.
                v.findViewById<TextView>(R.id.dtcKind).text = when (item.kind) {
                    Dtc.Kind.STORED -> "STORED  ·  MIL code"
                    Dtc.Kind.PENDING -> "PENDING  ·  not confirmed yet"
                    Dtc.Kind.PERMANENT -> "PERMANENT  ·  the car must clear this itself"
                }
                return v
            }
        }
        codeList.adapter = codeAdapter
        // The position indexes codes directly, which holds because the adapter wraps the same
        // list.
        codeList.setOnItemClickListener { _, _, position, _ ->
            showCodeDetail(codes[position])
        }

        findViewById<TextView>(R.id.backButton).setOnClickListener { finish() }
        rescanButton.setOnClickListener { startScan() }
        // Enabled only by a finishRun(canClear = true), so clearing needs a completed scan first.
        clearButton.setOnClickListener { confirmClear() }

        startScan()
    }

    private fun startScan() {
        // A tap while a scan or clear is in flight is ignored.
        if (busy) return
        busy = true
        // Old codes and summary rows are removed first, so a failed scan never leaves stale
        // results on screen.
        codes.clear()
        codeAdapter.notifyDataSetChanged()
        summary.removeAllViews()
        progress.visibility = View.VISIBLE
        rescanButton.isEnabled = false
        clearButton.isEnabled = false
        showCodesPlaceholder("Scanning…")

        // Blocking adapter I/O runs here. Every view update from the worker goes through
        // runOnUiThread or setStatus.
        Thread({ scanWorker() }, "obd-scan").start()
    }

    private fun scanWorker() {
        if (demo) {
            // A short pause keeps the progress bar visible; no transport is created.
            Thread.sleep(600)
            val simulated = VehicleScanner.demo()
            runOnUiThread {
                show(simulated)
                statusText.text = CaptureMode.bannerText(
                    this, "Demo mode — simulated scan, no adapter connected")
                // canClear is true here, but clearCodes returns early with a toast in demo mode.
                finishRun(canClear = true)
            }
            return
        }

        try {
            // Keep the connection open across rescans.
            val client = client ?: connect().also { this.client = it }

            setStatus("Verifying this is a registered vehicle…")
            // A failed VIN read is tolerated: carVin becomes null and is still passed to the
            // registration and trial checks. Any other failure reaches the outer catch.
            val carVin = try {
                client.readVin()
            } catch (e: IOException) {
                null
            }
            val prefs = getSharedPreferences("settings", MODE_PRIVATE)
            // Same enforcement as the dashboard.
            if (Registration.isDifferentVehicle(prefs, carVin)) {
                // The link is dropped before the dialog, and the return skips the scan entirely.
                dropLink()
                runOnUiThread { differentVehicle(carVin ?: "") }
                return
            }
            // Same rule as the dashboard: no scan once this car's trial has ended.
            if (FreeTrial.state(prefs, carVin ?: "") == FreeTrial.State.ENDED) {
                dropLink()
                runOnUiThread { trialEnded(carVin ?: "") }
                return
            }
            // Refresh the vehicle's mark once a car has connected.
            if (Garage.vehicleConnected(prefs, carVin)) {
                // The posted block may run after the screen has closed, so it checks isFinishing
                // and isDestroyed first.
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) MakeMark.applyTo(this)
                }
            }

            // The link text comes from the transport's description, or stays blank if no transport
            // is cached.
            val report = ScanReport().also { it.link = transport?.description ?: "" }
            // run fills the report on this thread, and each progress string goes to setStatus,
            // which posts it to the UI.
            VehicleScanner(client).run(report) { setStatus(it) }

            runOnUiThread {
                show(report)
                statusText.text = summarise(report)
                finishRun(canClear = true)
            }
        } catch (e: Exception) {
            // Any failure, including one from connect or initialize, drops the link so the next
            // scan reconnects from scratch.
            dropLink()
            runOnUiThread {
                // Falls back to the exception's class name when it has no message.
                setStatus("⚠  ${e.message ?: e.javaClass.simpleName}")
                showCodesPlaceholder(
                    "Scan failed. Check the ignition is on, then try again."
                )
                finishRun(canClear = false)
            }
        }
    }

    /**
     * Joins the MIL state, a code count and the protocol with "  ·  ". For example, the MIL on,
     * two codes and a blank protocol give "⚠ Check engine light ON  ·  2 trouble codes".
     */
    private fun summarise(report: ScanReport): String {
        val parts = mutableListOf<String>()
        parts.add(if (report.milOn) "⚠ Check engine light ON" else "● Check engine light off")
        parts.add(
            when (report.codes.size) {
                0 -> "no trouble codes"
                1 -> "1 trouble code"
                else -> "${report.codes.size} trouble codes"
            }
        )
        if (report.protocol.isNotBlank()) parts.add(report.protocol)
        return parts.joinToString("  ·  ")
    }

    /**
     * Ends every scan path on the UI thread. It resets busy and decides whether a clear may be
     * sent.
     */
    private fun finishRun(canClear: Boolean) {
        busy = false
        progress.visibility = View.GONE
        rescanButton.isEnabled = true
        clearButton.isEnabled = canClear
    }

    // --- connection ---------------------------------------------------

    @Throws(IOException::class, InterruptedException::class)
    private fun connect(): ElmObdClient {
        // A null adapter means the device has no Bluetooth, checked before the address so that
        // error wins.
        val adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
            ?: throw IOException("This device has no Bluetooth")
        if (address.isBlank()) throw IOException("No adapter selected")

        setStatus("Connecting to $deviceName…")
        // useBle picks the transport type. Both are built from the same remote device looked up by
        // address.
        val t = if (useBle) {
            BleTransport(applicationContext, adapter.getRemoteDevice(address))
        } else {
            ClassicBluetoothTransport(adapter.getRemoteDevice(address))
        }
        // Stored before connect, so dropLink can close it even if connect or initialize throws.
        transport = t
        // A dropped link also clears the cached client, so the next
        // scan reconnects.
        t.onDisconnected = { reason -> onLinkLost(reason) }

        // Blocks the worker until the link is up or it throws.
        t.connect()
        setStatus("Adapter connected — detecting car protocol (up to ~15 s)…")
        // initialize runs before this returns, so scanWorker caches the client only after
        // initialisation succeeded; a throw leaves client null.
        return ElmObdClient(t).apply {
            onProgress = { step -> setStatus(step) }
            initialize()
        }
    }

    private fun differentVehicle(carVin: String) {
        // Posted from the worker, so the activity may already be gone.
        if (isFinishing || isDestroyed) return
        statusText.text = "⚠  This is not the registered vehicle"
        showCodesPlaceholder("This car isn't the vehicle the app is registered to.")
        finishRun(canClear = false)
        // The dialog cannot be cancelled, so the user must either close the screen or go to
        // RegisterActivity with the same address, ble and name extras.
        AlertDialog.Builder(this)
            .setTitle("Different vehicle detected")
            .setMessage(
                "This car reports the VIN:\n\n$carVin\n\n" +
                    "The app is registered to a different vehicle. Register this car " +
                    "to use the app with it."
            )
            .setCancelable(false)
            .setNegativeButton("Close") { _, _ -> finish() }
            .setPositiveButton("Register this car") { _, _ ->
                startActivity(
                    Intent(this, RegisterActivity::class.java)
                        .putExtra("address", address)
                        .putExtra("ble", useBle)
                        .putExtra("name", deviceName)
                )
                finish()
            }
            .show()
    }

    /** Shows the notice that this vehicle's free trial has ended. */
    private fun trialEnded(carVin: String) {
        // Same guard as differentVehicle, since this is posted from the worker too.
        if (isFinishing || isDestroyed) return
        statusText.text = "\u26a0  The free trial for this vehicle has ended"
        showCodesPlaceholder("This car's free trial of the app has ended.")
        finishRun(canClear = false)
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        // The callback passed here finishes this screen.
        FreeTrial.showEnded(this, prefs, carVin) { finish() }
    }

    /**
     * Called through the transport's onDisconnected, possibly off the UI thread, so the view
     * changes are posted.
     */
    private fun onLinkLost(reason: String) {
        dropLink()
        runOnUiThread {
            setStatus("⚠  $reason")
            // With no client left, clearing is disabled; rescan keeps its state.
            clearButton.isEnabled = false
        }
    }

    /** Forget the connection, so the next attempt reconnects cleanly. */
    private fun dropLink() {
        // A second call finds transport already null and only nulls client again.
        client = null
        transport?.close()
        transport = null
    }

    // --- clearing codes -----------------------------------------------

    private fun confirmClear() {
        // Only the positive button reaches clearCodes; Cancel just dismisses.
        AlertDialog.Builder(this)
            .setTitle("Clear trouble codes?")
            .setMessage(
                "This erases the stored and pending codes, the freeze frame " +
                    "behind them, and resets every readiness monitor to " +
                    "\"not ready\".\n\n" +
                    "It does not repair anything — if the fault is still present " +
                    "the light comes back on the next drive cycle, and the car " +
                    "will fail an emissions test until the monitors have run again.\n\n" +
                    "Permanent codes are not affected; only the car can clear " +
                    "those, once it has confirmed the repair itself.\n\n" +
                    "Have the ignition on with the engine off."
            )
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Clear codes") { _, _ -> clearCodes() }
            .show()
    }

    private fun clearCodes() {
        // A clear confirmed while a scan or clear is running is dropped.
        if (busy) return
        if (demo) {
            Toast.makeText(this, "Demo mode — nothing was sent to a car", Toast.LENGTH_SHORT).show()
            return
        }
        // The same busy and button lockout as startScan applies while the clear request is in
        // flight.
        busy = true
        progress.visibility = View.VISIBLE
        rescanButton.isEnabled = false
        clearButton.isEnabled = false
        setStatus("Clearing codes…")

        Thread({
            val cleared = try {
                // A null client yields false without contacting the ECU, so the "refused" toast
                // also covers a lost link. A thrown error also drops the link.
                client?.clearDtcs() ?: false
            } catch (e: Exception) {
                dropLink()
                false
            }
            runOnUiThread {
                // busy is reset before startScan, otherwise startScan would return immediately.
                busy = false
                Toast.makeText(
                    this,
                    if (cleared) "Codes cleared — re-reading the ECU"
                    else "The ECU refused the clear request",
                    Toast.LENGTH_LONG
                ).show()
                // After a successful clear, re-read the ECU.
                if (cleared) startScan() else finishRun(canClear = client != null)
            }
        }, "obd-clear").start()
    }

    // --- rendering ----------------------------------------------------

    private fun show(report: ScanReport) {
        // The summary is rebuilt from scratch on every call.
        summary.removeAllViews()

        section("VEHICLE")
        // A null VIN shows explanatory text instead of an empty value.
        row("VIN", report.vin ?: "not published by this ECU")
        report.vinRaw?.let { row("VIN request answer", it) }
        report.calibrationId?.let { row("Calibration ID", it) }
        row("Protocol", report.protocol.ifBlank { "unknown" })
        // Only non-blank parts are joined, so if both are blank the value is empty.
        row(
            "Adapter",
            listOf(report.adapterId, report.link)
                .filter { it.isNotBlank() }.joinToString("  ·  ")
        )
        report.battery?.let { row("Battery at the port", it) }
        if (report.supportedPids > 0) {
            row("Standard PIDs supported", report.supportedPids.toString())
            // How many of the app's readings this car answered.
            row("App readings available",
                "${report.liveChannels.size} of ${Pids.ALL.size}")
            // Labels of Pids.ALL not found in liveChannels. For example, 7 answered out of 10
            // shows "7 of 10" and lists the other 3 names.
            val missing = Pids.ALL.map { it.label } - report.liveChannels.toSet()
            if (missing.isNotEmpty()) {
                note("Not available on this car: ${missing.joinToString(", ")}")
            }
        }

        section("EMISSIONS STATUS")
        row(
            "Check engine light",
            if (report.milOn) "ON" else "off",
            if (report.milOn) R.color.accent_warn else R.color.ok_green
        )
        row("Codes reported by the ECU", report.reportedCount.toString())

        if (report.fuelTrims.isNotEmpty()) {
            section("FUEL TRIMS")
            // Each trim is coloured by magnitude. For example, 3.04 shows "+3.0 %" in green, -7.3
            // shows amber, and 12.0 (over 10) shows red.
            for ((label, percent) in report.fuelTrims) {
                row(
                    label, "%+.1f %%".format(percent),
                    when {
                        abs(percent) > 10.0 -> R.color.accent_warn
                        abs(percent) > 5.0 -> R.color.amber
                        else -> R.color.ok_green
                    }
                )
            }
            note(
                "How hard the ECU corrects the fuel mix: positive = adding " +
                    "fuel (running lean), negative = pulling fuel (rich). " +
                    "Short term jumps around; long term past ±10% points at " +
                    "a fault — vacuum leak, tired O2 sensor, fuel pressure."
            )
        }

        // With no monitors, one row goes under EMISSIONS STATUS instead of a section of its own.
        if (report.monitors.isEmpty()) {
            row("Readiness monitors", "not reported")
        } else {
            section("READINESS MONITORS")
            for (monitor in report.monitors) monitorRow(monitor)
            // Counts the incomplete monitors for the note below.
            val open = report.monitors.count { !it.complete }
            if (open > 0) {
                note(
                    "$open monitor(s) still running — normal after a battery " +
                        "disconnect or a code clear."
                )
            }
        }

        // The section appears if either a trigger or any readings exist.
        if (report.freezeFrame.isNotEmpty() || report.freezeTrigger != null) {
            section("FREEZE FRAME")
            report.freezeTrigger?.let { row("Triggered by", it) }
            for ((label, value) in report.freezeFrame) row(label, value)
        }

        // Saved before the codes are shown, so a later tap compares against this report.
        lastReport = report
        codes.clear()
        codes.addAll(report.codes)
        codeAdapter.notifyDataSetChanged()
        codesHeading.text =
            if (codes.isEmpty()) "TROUBLE CODES  (0)"
            else "TROUBLE CODES  (${codes.size})  ·  tap one for details"
        // With no codes, the list is swapped for placeholder text.
        if (codes.isEmpty()) {
            showCodesPlaceholder("No fault codes stored.")
        } else {
            codeList.visibility = View.VISIBLE
            codesEmpty.visibility = View.GONE
        }
    }

    private fun showCodeDetail(dtc: Dtc) {
        // A null advice result falls back to the catalog check; a code known to neither shows only
        // its description and status.
        val info = DtcGuide.advice(dtc.code)
        val body = buildString {
            append(dtc.description)
            if (info != null) {
                append("\n\nWHAT IT MEANS\n").append(info.meaning)
                append("\n\nCOMMON CAUSES\n")
                for (cause in info.causes) append("•  ").append(cause).append('\n')
                append("\nURGENCY — ").append(info.urgency.label.uppercase())
                append('\n').append(info.urgency.advice)
            } else if (DtcCatalog.isKnown(dtc.code)) {
                append("\n\nNo further guidance on file for this code — the line " +
                    "above is its standard definition.")
            }
            append("\n\nSTATUS\n")
            append(
                when (dtc.kind) {
                    Dtc.Kind.STORED ->
                        "Stored: the fault is confirmed and commanded the check-engine light."
                    Dtc.Kind.PENDING ->
                        "Pending: seen once but not confirmed. It becomes stored if " +
                        "the next drive cycle sees it again, or clears itself if not."
                    Dtc.Kind.PERMANENT ->
                        "Permanent: kept as proof of a past confirmed fault. No scan " +
                        "tool can erase it — the car clears it itself once it has " +
                        "seen the fault stay fixed over several drive cycles."
                }
            )
            // The first character is upper-cased, the rest kept as given.
            dtc.source?.let { source ->
                append("\n\nREPORTED BY\n").append(
                    source.replaceFirstChar { char -> char.uppercase() }
                )
            }
            // Matches when this code is the one recorded as the freeze-frame trigger.
            if (lastReport?.freezeTrigger == dtc.code) {
                append("\n\nThe freeze-frame readings in this report were captured " +
                    "at the moment this code set.")
            }
        }
        AlertDialog.Builder(this)
            .setTitle(dtc.code)
            .setMessage(body)
            .setPositiveButton("Close", null)
            .show()
    }

    /**
     * Hides the list and shows the text view in its place.
     */
    private fun showCodesPlaceholder(text: String) {
        codeList.visibility = View.GONE
        codesEmpty.visibility = View.VISIBLE
        codesEmpty.text = text
    }

    // --- view building ------------------------------------------------

    private fun section(title: String) {
        summary.addView(TextView(this).apply {
            text = title
            setTextColor(getColor(R.color.accent))
            textSize = 12f * scale
            letterSpacing = 0.12f
            setTypeface(typeface, Typeface.BOLD)
            // The first child gets no top padding, later sections get 16 * scale, truncated; for
            // example, scale 1.5 gives 24 px.
            setPadding(0, if (summary.childCount == 0) 0 else (16 * scale).toInt(),
                0, (6 * scale).toInt())
        })
    }

    /**
     * The label and value share the width by weight 1 to 1.25, so the value gets about 56 percent.
     * The padding of 3 * scale truncates, so a scale of 1.5 gives 4 px.
     */
    private fun row(label: String, value: String, valueColor: Int = R.color.text_primary) {
        summary.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, (3 * scale).toInt(), 0, (3 * scale).toInt())
                addView(TextView(this@ScanActivity).apply {
                    text = label
                    setTextColor(getColor(R.color.text_secondary))
                    textSize = 13f * scale
                }, LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                ))
                addView(TextView(this@ScanActivity).apply {
                    text = value
                    setTextColor(getColor(valueColor))
                    textSize = 13f * scale
                    gravity = android.view.Gravity.END
                }, LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.25f
                ))
            }
        )
    }

    /**
     * Complete monitors show green "ready" and others amber "not ready".
     */
    private fun monitorRow(monitor: Monitor) {
        row(
            monitor.name,
            if (monitor.complete) "✓ ready" else "● not ready",
            if (monitor.complete) R.color.ok_green else R.color.amber
        )
    }

    /**
     * Smaller secondary text added under the current section.
     */
    private fun note(text: String) {
        summary.addView(TextView(this).apply {
            this.text = text
            setTextColor(getColor(R.color.text_secondary))
            textSize = 11f * scale
            setPadding(0, (8 * scale).toInt(), 0, 0)
        })
    }

    /**
     * Callable from any thread, because the update is posted to the UI thread.
     */
    private fun setStatus(text: String) {
        runOnUiThread { statusText.text = text }
    }

    /**
     * Leaving the screen closes the adapter link and clears the cached client.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Close the adapter link when the screen goes away.
        dropLink()
    }
}
