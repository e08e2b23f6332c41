/*
 * Measures a car battery through an OBD adapter's port-voltage reading, or through a simulated
 * feed when the demo extra is set. A background thread produces one sample every 250 ms and posts
 * it to the UI thread, where take updates the graph, the running average, the low and high, and
 * the resting, cranking and charging figures, then rebuilds the verdict through judge. The
 * volatile running flag is set in onCreate and cleared in onDestroy, and it stops either loop.
 * Each posted take checks the flag again, so a sample queued just before teardown is dropped.
 * Session fields are read and written only on the UI thread, by take and resetSession.
 */
package com.jalvabex.dashboard

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.jalvabex.BleTransport
import com.jalvabex.ClassicBluetoothTransport
import com.jalvabex.ElmObdClient
import com.jalvabex.ObdTransport
import com.jalvabex.dashboard.ui.MakeMark
import com.jalvabex.dashboard.ui.TextScale
import com.jalvabex.dashboard.ui.UiScale
import com.jalvabex.dashboard.ui.VoltGraphView
import java.io.IOException
import java.util.Random
import kotlin.math.abs

/**
 * Battery and charging test: reads the adapter's port voltage four times a
 * second, plots it, and records the resting, cranking and charging figures
 * of the session together with its low and high. A plain-language verdict
 * is built from those figures.
 */
class BatteryTestActivity : Activity() {

    private lateinit var statusText: TextView
    private lateinit var voltNow: TextView
    private lateinit var voltZone: TextView
    private lateinit var graph: VoltGraphView
    private lateinit var verdictText: TextView
    /**
     * Filled once in onCreate under the keys rest, crank, charge and range; take rewrites these
     * value views after every sample.
     */
    private val session = HashMap<String, TextView>()
    private var transport: ObdTransport? = null

    /**
     * Written on the UI thread and read by the sampling or demo thread, so it is volatile to make
     * the stop visible across threads.
     */
    @Volatile private var running = false
    private var address = ""
    private var useBle = false
    private var deviceName = ""
    private var demo = false

    // the session record -- what the verdict compares the numbers to
    private var smoothed = Float.NaN
    private var rest = Float.NaN      // engine-off steady volts
    private var charging = Float.NaN  // engine-on steady volts
    private var crankDip = Float.NaN  // lowest passing drop under 11.8 V
    /**
     * Both stay NaN until the first sample, which sets them together, so checking low alone is
     * enough when rendering the range row.
     */
    private var low = Float.NaN
    private var high = Float.NaN

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TextScale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_battery_test)
        MakeMark.applyTo(this)
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        UiScale.applyTo(findViewById(R.id.batteryRoot), prefs)

        statusText = findViewById(R.id.batteryStatus)
        voltNow = findViewById(R.id.voltNow)
        voltZone = findViewById(R.id.voltZone)
        graph = findViewById(R.id.voltGraph)
        verdictText = findViewById(R.id.batteryVerdict)

        val table = findViewById<LinearLayout>(R.id.sessionRows)
        // Each label gets a two-line row, and only the value TextView is kept, under its key.
        for ((key, label) in listOf(
            "rest" to "Resting (engine off)",
            "crank" to "Cranking dip",
            "charge" to "Charging (engine on)",
            "range" to "Session low / high"
        )) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, dp(4), 0, dp(4))
            }
            row.addView(TextView(this).apply {
                text = label
                setTextColor(getColor(R.color.text_secondary))
                textSize = 12f
            })
            val value = TextView(this).apply {
                text = "not seen yet"
                setTextColor(getColor(R.color.text_primary))
                textSize = 16f
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
            }
            row.addView(value)
            table.addView(row)
            session[key] = value
        }

        findViewById<TextView>(R.id.backButton).setOnClickListener { finish() }
        findViewById<TextView>(R.id.resetButton).setOnClickListener { resetSession() }

        address = intent.getStringExtra("address") ?: ""
        useBle = intent.getBooleanExtra("ble", false)
        // Falls back to the address when no name extra is given.
        deviceName = intent.getStringExtra("name") ?: address
        demo = intent.getBooleanExtra("demo", false)

        // Set before the worker starts, so the loop's first check of running already sees true.
        running = true
        if (demo) Thread({ demoLoop() }, "battery-demo").start()
        else Thread({ sampleLoop() }, "battery-test").start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Once running is false, the worker's catch stays silent, so errors caused by shutting
        // down are not shown as status.
        running = false
        transport?.close()
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Runs from the reset button on the UI thread, the same thread as take, so it cannot
     * interleave with a sample. Sampling keeps going, and the next reading starts a fresh record.
     */
    private fun resetSession() {
        rest = Float.NaN; charging = Float.NaN; crankDip = Float.NaN
        low = Float.NaN; high = Float.NaN; smoothed = Float.NaN
        graph.clear()
        session.values.forEach { it.text = "not seen yet" }
        verdictText.text = ""
    }

    // ---- live path ----------------------------------------------

    private fun sampleLoop() {
        try {
            val manager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
            val adapter =
                manager.adapter ?: throw IOException("This device has no Bluetooth")
            if (address.isBlank()) throw IOException("No adapter selected")

            setStatus("Connecting to $deviceName…")
            val t = if (useBle) {
                BleTransport(applicationContext, adapter.getRemoteDevice(address))
            } else {
                ClassicBluetoothTransport(adapter.getRemoteDevice(address))
            }
            // Stored before connect, so onDestroy can close it even while the connection is still
            // being made.
            transport = t
            t.onDisconnected = { reason -> setStatus("⚠  $reason") }
            t.connect()

            // The replies to the reset commands are not checked; an adapter
            // that does not answer shows up as missing voltage readings below.
            val client = ElmObdClient(t)
            setStatus("Resetting adapter…")
            // ATZ resets the ELM adapter and gets a long 8 s wait. ATE0 turns command echo off so
            // the replies hold only the answer.
            client.command("ATZ", 8000L)
            client.command("ATE0")

            val reading = "● $deviceName  ·  reading the port voltage 4×/second"
            setStatus(reading)
            // Counts consecutive failed polls. At 8, about 2 s, the warning appears and is set
            // again on each further miss, and the next good reading puts back the normal status.
            var misses = 0
            while (running) {
                val reply = client.batteryVoltage()
                // Keeps only the leading digits and dots, so "12.6V" gives 12.6. A null reply or
                // one with no leading number counts as a miss.
                val volts = reply?.takeWhile { it.isDigit() || it == '.' }?.toFloatOrNull()
                if (volts != null) {
                    if (misses >= 8) setStatus(reading)
                    misses = 0
                    // Re-checks running because the posted work can run after onDestroy.
                    runOnUiThread { if (running) take(volts) }
                } else if (++misses >= 8) {
                    setStatus("⚠  The adapter stopped answering the voltage request")
                }
                Thread.sleep(250)
            }
        } catch (e: Exception) {
            if (running) setStatus("⚠  ${e.message ?: e.javaClass.simpleName}")
        } finally {
            // Runs on every exit, normal or failed, so the link is always released by this thread.
            transport?.close()
            transport = null
        }
    }

    // ---- one reading ---------------------------------------------

    private fun take(v: Float) {
        graph.add(v)
        // Exponential average weighting the new sample 0.4. For example, smoothed 12.60 and v
        // 12.70 give 12.64. The first sample seeds it directly.
        smoothed = if (smoothed.isNaN()) v else smoothed * 0.6f + v * 0.4f
        if (low.isNaN() || v < low) low = v
        if (high.isNaN() || v > high) high = v

        voltNow.text = String.format("%.2f", v)
        // Thresholds are tested from highest down and the first match wins, so 13.0 V reads as
        // engine off, resting.
        voltZone.text = when {
            v >= 15.2f -> "charging — HIGH"
            v >= 13.2f -> "engine running — charging"
            v >= 11.8f -> "engine off — resting"
            v >= 10.0f -> "cranking, or a heavy load"
            else -> "cranking"
        }

        // Resting and charging figures take the smoothed value, and only once
        // it has settled (last sample within 0.15 V of it). A settled reading
        // under 11.8 V before any crank is a flat battery at rest, not a dip.
        val stable = abs(v - smoothed) < 0.15f
        // && binds tighter than ||. At 13.2 V and above, a stable sample sets charging, and at
        // 11.8 V and above a stable one sets rest. Below 11.8 V, a stable sample before any dip
        // also sets rest, so a flat 11.5 V battery is not mistaken for a crank. Any other low
        // sample, including a stable one once a dip exists, can lower crankDip. Unstable samples
        // at 11.8 V and above change nothing.
        when {
            v >= 13.2f -> if (stable) charging = smoothed
            v >= 11.8f || stable && crankDip.isNaN() -> if (stable) rest = smoothed
            else -> if (crankDip.isNaN() || v < crankDip) crankDip = v
        }

        // Every row is redrawn on each sample, which also covers values changed by this reading.
        session["rest"]?.text = if (rest.isNaN()) "not seen yet" else "%.2f V".format(rest)
        session["crank"]?.text = if (crankDip.isNaN()) "not seen yet" else "%.2f V".format(crankDip)
        session["charge"]?.text = if (charging.isNaN()) "not seen yet" else "%.2f V".format(charging)
        session["range"]?.text =
            if (low.isNaN()) "—" else "%.2f / %.2f V".format(low, high)

        verdictText.text = judge()
    }

    /**
     * Plain-language reading of what the session has captured so far.
     */
    private fun judge(): String {
        val lines = ArrayList<String>()
        // Resting bands step down by 0.2 V. For example, 12.40 falls in the 12.35 band, around 75
        // %.
        if (!rest.isNaN()) {
            lines += when {
                rest >= 12.55f -> "Resting %.2f V — fully charged.".format(rest)
                rest >= 12.35f -> "Resting %.2f V — around 75%% charge.".format(rest)
                rest >= 12.15f -> "Resting %.2f V — around half charge; worth a long drive or a charger.".format(rest)
                rest >= 11.95f -> "Resting %.2f V — low; charge it before it strands you.".format(rest)
                else -> "Resting %.2f V — discharged or failing; have it load-tested.".format(rest)
            }
        }
        if (!crankDip.isNaN()) {
            lines += when {
                crankDip >= 9.6f -> "Cranking dipped to %.2f V — a strong start.".format(crankDip)
                crankDip >= 8.5f -> "Cranking dipped to %.2f V — acceptable, softer than ideal.".format(crankDip)
                else -> "Cranking dipped to %.2f V — weak; the battery is struggling to start the car.".format(crankDip)
            }
        }
        if (!charging.isNaN()) {
            lines += when {
                // The high band is strict, so exactly 14.90 still counts as healthy.
                charging > 14.9f -> "Charging at %.2f V — high; the regulator may be overcharging.".format(charging)
                charging >= 13.5f -> "Charging at %.2f V — the alternator is healthy.".format(charging)
                else -> "Charging at %.2f V — working but low; belt and alternator worth a look.".format(charging)
            }
        }
        // With no figure captured yet, a usage hint is shown in place of a verdict.
        if (lines.isEmpty()) {
            return "Watching. For the full picture: read a minute with everything off, then start the engine — the dip and the recovery are the test."
        }
        return lines.joinToString("\n\n")
    }

    /**
     * Posts to the UI thread, so either the worker or the UI thread can call it.
     */
    private fun setStatus(text: String) = runOnUiThread { statusText.text = text }

    // ---- demo path ------------------------------------------------

    /**
     * Simulated session: about 6 s at rest, a crank dip, then the engine
     * running and charging at about 14.3 V. The verdict on screen is
     * computed from these numbers by the same code a real car goes through.
     */
    private fun demoLoop() {
        // CaptureMode may replace the banner with an empty string.
        setStatus(CaptureMode.bannerText(this, "Demo mode — simulated battery (no hardware connected)"))
        // The fixed seed makes every demo run produce the same sequence.
        val rng = Random(7L)
        // Adds a uniform offset within half of amount each way. For example, 12.62 with 0.04 lands
        // between 12.60 and 12.64.
        fun jitter(v: Float, amount: Float): Float = v + (rng.nextFloat() - 0.5f) * amount
        try {
            // 24 samples at 250 ms gives about 6 s of rest, settling rest near 12.62, which judge
            // reads as fully charged.
            for (i in 0 until 24) {            // engine off, resting
                if (!running) return
                runOnUiThread { if (running) take(jitter(12.62f, 0.04f)) }
                Thread.sleep(250)
            }
            // 12.30 is unstable against the roughly 12.62 average and is ignored. 10.90 starts the
            // dip, and 9.82 becomes crankDip, which judge rates a strong start. 10.40 and 11.60
            // are higher, so they leave it unchanged.
            for (v in floatArrayOf(12.30f, 10.90f, 9.82f, 10.40f, 11.60f)) {   // crank
                if (!running) return
                runOnUiThread { if (running) take(v) }
                Thread.sleep(250)
            }
            // The first samples near 14.32 are unstable while the average climbs from the crank.
            // Once it is within 0.15 V, charging settles near 14.3, which judge reads as a healthy
            // alternator.
            while (running) {                  // engine on, charging
                runOnUiThread { if (running) take(jitter(14.32f, 0.12f)) }
                Thread.sleep(250)
            }
        } catch (_: InterruptedException) {
        }
    }
}
