package com.jalvabex.dashboard

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.jalvabex.BleTransport
import com.jalvabex.ClassicBluetoothTransport
import com.jalvabex.ElmObdClient
import com.jalvabex.ObdTransport
import com.jalvabex.Pid
import com.jalvabex.Pids
import com.jalvabex.dashboard.drive.FuelComputer
import com.jalvabex.dashboard.drive.PerfTimer
import com.jalvabex.dashboard.ui.MakeMark
import com.jalvabex.dashboard.ui.TextScale
import com.jalvabex.dashboard.ui.UiScale
import java.io.IOException
import java.util.Locale
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sin

/**
 * Drive statistics: trip figures (distance, time, speeds, fuel, economy, range), the 0–100 km/h
 * and quarter-mile records, and the share of driving time spent in each rpm band. Live it polls
 * speed, rpm, MAF (or MAP with intake temperature) and fuel level; demo mode feeds a simulated
 * drive through the same path.
 */
class StatsActivity : Activity() {

    private lateinit var statusText: TextView
    private lateinit var tripRows: LinearLayout
    private lateinit var recordRows: LinearLayout
    private lateinit var rpmHistogram: LinearLayout
    private val handler = Handler(Looper.getMainLooper())

    /** Cleared in onDestroy; the worker exits once it is false. */
    @Volatile private var running = false
    private var demo = false
    /** UI-scale factor, resolved once in onCreate, for the rows built in code. */
    private var scale = 1f
    private var address = ""
    private var deviceName = ""
    private var useBle = false
    private var transport: ObdTransport? = null

    // Everything below is fed by the worker and read by render() on the UI thread, so it is only
    // touched while holding [lock].
    private val lock = Any()
    private lateinit var fuel: FuelComputer
    private lateinit var perf: PerfTimer
    private var tankLitres = 50.0
    private var distanceKm = 0.0
    private var drivingS = 0.0
    private var topKmh = 0.0
    private var lastKmh = 0.0
    private var lastSpeedTs = 0L
    private var rpm = 0.0
    private var fuelPercent = Double.NaN
    private val bandS = DoubleArray(BANDS)

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TextScale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_stats)
        MakeMark.applyTo(this)
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)

        demo = intent.getBooleanExtra("demo", false)
        // Live statistics sit behind the unlock check like every live screen; demo mode does not.
        if (!demo && !Registration.isUnlocked(prefs)) {
            Toast.makeText(this, FreeTrial.lockedMessage(prefs), Toast.LENGTH_LONG).show()
            finish()
            return
        }
        scale = UiScale.resolve(resources, prefs)
        UiScale.applyTo(findViewById(R.id.statsRoot), prefs)
        statusText = findViewById(R.id.statsStatus)
        tripRows = findViewById(R.id.tripRows)
        recordRows = findViewById(R.id.recordRows)
        rpmHistogram = findViewById(R.id.rpmHistogram)
        findViewById<View>(R.id.backButton).setOnClickListener { finish() }
        findViewById<View>(R.id.resetButton).setOnClickListener {
            synchronized(lock) { perf.resetBests() }
            render()
        }

        address = intent.getStringExtra("address") ?: ""
        useBle = intent.getBooleanExtra("ble", false)
        deviceName = intent.getStringExtra("name") ?: address

        // The records are kept in settings. A demo starts from none and saves none, so simulated
        // times never mix with the car's.
        perf = PerfTimer(prefs, persistTimes = !demo)
        if (demo) perf.resetBests()
        fuel = FuelComputer(0.0)
        loadCar()

        running = true
        handler.post(ticker)
        Thread({ if (demo) runDemo() else runLive() }, "stats").start()
    }

    private val ticker = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, 500)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared before the transport closes, so the worker's catch sees it and returns.
        running = false
        handler.removeCallbacks(ticker)
        transport?.close()
        transport = null
    }

    /** Engine and tank size from the car profile, with the defaults Garage's profile writes. */
    private fun loadCar() {
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        synchronized(lock) {
            fuel.engineLitres = prefs.getFloat("engine_litres", 2.0f).toDouble()
            tankLitres = prefs.getInt("tank_litres", 50).toDouble()
        }
    }

    private fun setStatus(text: String) = runOnUiThread { statusText.text = text }

    // ---- live ----------------------------------------------------------------

    private fun runLive() {
        while (running) {
            try {
                val c = connect()
                if (!running) return
                // A car that may not be watched ends the screen instead of retrying.
                if (!vehicleAllowed(c)) return
                setStatus("● $deviceName  ·  ${c.protocolName}")
                poll(c)
            } catch (e: Exception) {
                if (!running) return
                setStatus("${e.message ?: "connection lost"} — retrying in 5 s…")
                transport?.close()
                transport = null
            }
            // 5 s pause in 100 ms steps, so onDestroy stops it quickly.
            var waited = 0
            while (running && waited++ < 50) Thread.sleep(100)
        }
    }

    private fun connect(): ElmObdClient {
        val adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
            ?: throw IOException("This device has no Bluetooth")
        if (address.isBlank()) throw IOException("No adapter selected")
        setStatus("Connecting to $deviceName…")
        val t = if (useBle) BleTransport(applicationContext, adapter.getRemoteDevice(address))
        else ClassicBluetoothTransport(adapter.getRemoteDevice(address))
        transport = t
        t.connect()
        setStatus("Adapter connected — detecting car protocol (up to ~15 s)…")
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        val c = ElmObdClient(t).apply { onProgress = { setStatus(it) } }
        c.jdmSid21Allowed = prefs.getBoolean("jdm_toyota", false)
        c.jdmSid21Hint = prefs.getBoolean("sid21_hint", false)
        c.initialize()
        return c
    }

    /** The vehicle checks of the live test screens: registered car, trial still running. */
    private fun vehicleAllowed(c: ElmObdClient): Boolean {
        setStatus("Verifying this is a registered vehicle…")
        val vin = try { c.readVin() } catch (_: IOException) { null }
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        if (Registration.isDifferentVehicle(prefs, vin)) {
            transport?.close(); transport = null
            runOnUiThread { differentVehicle(vin.orEmpty()) }
            return false
        }
        if (FreeTrial.state(prefs, vin.orEmpty()) == FreeTrial.State.ENDED) {
            transport?.close(); transport = null
            runOnUiThread {
                if (!isFinishing && !isDestroyed) FreeTrial.showEnded(this, prefs, vin.orEmpty()) { finish() }
            }
            return false
        }
        // Another registered car brings its own profile, so engine and tank size are read again.
        if (Garage.vehicleConnected(prefs, vin)) {
            loadCar()
            runOnUiThread { if (!isFinishing && !isDestroyed) MakeMark.applyTo(this) }
        }
        return true
    }

    private fun differentVehicle(carVin: String) {
        if (isFinishing || isDestroyed) return
        statusText.text = "⚠  This is not the registered vehicle"
        AlertDialog.Builder(this)
            .setTitle("Different vehicle detected")
            .setMessage(
                "This car reports the VIN:\n\n$carVin\n\nThe app is registered to a different " +
                    "vehicle. Register this car from the home menu to gather its statistics."
            )
            .setCancelable(false)
            .setNegativeButton("Close") { _, _ -> finish() }
            .show()
    }

    private fun poll(c: ElmObdClient) {
        // Speed and rpm go first so the fuel figures of the same cycle use the current speed.
        val hasMaf = try { 0x10 in c.supportedPids() } catch (_: IOException) { false }
        val pids = if (hasMaf) listOf(Pids.SPEED, Pids.RPM, Pids.MAF, Pids.FUEL)
        else listOf(Pids.SPEED, Pids.RPM, Pids.INTAKE, Pids.MAP, Pids.FUEL)
        // CAN cars answer several PIDs per request; an empty batch falls back to one at a time.
        var batch = c.protocolNumber >= 6 && !c.sid21
        var tuned = false
        var fails = 0
        var quiet = 0
        while (running) {
            val values = try {
                if (batch) c.readBatch(pids).also { if (it.isEmpty()) batch = false }
                else pids.mapNotNull { p -> c.readPid(p)?.let { p to it } }.toMap()
            } catch (e: IOException) {
                // Three transport failures in a row reconnect; fewer skip the cycle.
                if (++fails >= 3) throw e
                continue
            }
            // Once batches answer, they are pointed at the best ECU with adaptive timing, so speed
            // arrives often enough for the sprint timer. Best-effort.
            if (batch && values.isNotEmpty() && !tuned) {
                tuned = true
                try { c.auditionLiveSources(); c.command("ATAT2") } catch (_: IOException) {}
            }
            fails = 0
            if (values.isEmpty()) {
                if (++quiet >= 3) throw IOException("The car went quiet — ignition off?")
                Thread.sleep(700)
                continue
            }
            quiet = 0
            feed(values, System.currentTimeMillis())
        }
    }

    // ---- the figures -----------------------------------------------------------

    /** One poll cycle's values at [nowMs]; live and demo both come through here. */
    private fun feed(values: Map<Pid, Double>, nowMs: Long) = synchronized(lock) {
        values[Pids.RPM]?.let { rpm = it; fuel.onRpm(it) }
        values[Pids.INTAKE]?.let { fuel.onIntake(it) }
        values[Pids.FUEL]?.let { fuelPercent = it }
        values[Pids.SPEED]?.let { kmh ->
            fuel.onSpeed(kmh)
            perf.onSpeed(kmh, nowMs)
            val dt = (nowMs - lastSpeedTs) / 1000.0
            // Like the fuel and sprint figures, gaps over 2 s (a dropped link) are not counted.
            if (lastSpeedTs > 0 && dt in 0.0..2.0) {
                distanceKm += (lastKmh + kmh) / 2.0 / 3600.0 * dt
                drivingS += dt
                bandS[(rpm / BAND_RPM).toInt().coerceIn(0, BANDS - 1)] += dt
            }
            lastSpeedTs = nowMs
            lastKmh = kmh
            topKmh = max(topKmh, kmh)
        }
        values[Pids.MAF]?.let { fuel.onMaf(it, nowMs) }
        values[Pids.MAP]?.let { fuel.onMap(it, nowMs) }
    }

    private fun render() {
        val trip: List<Pair<String, String>>
        val records: List<Pair<String, String>>
        val shares: List<Double>
        synchronized(lock) {
            val avgKmh = if (drivingS >= 1) distanceKm / (drivingS / 3600.0) else Double.NaN
            trip = listOf(
                "Distance" to fmt(distanceKm, 2, "km"),
                "Driving time" to clock(drivingS),
                "Average speed" to fmt(avgKmh, 0, "km/h"),
                "Top speed" to fmt(topKmh, 0, "km/h"),
                "Fuel used" to fmt(fuel.fuelUsedL, 2, "L"),
                "Average economy" to fmt(fuel.averageLper100(distanceKm), 1, "l/100km"),
                "Instant economy" to fmt(fuel.instantLper100, 1, "l/100km"),
                "Range" to fmt(fuel.rangeKm(fuelPercent, tankLitres, distanceKm), 0, "km"),
            )
            records = listOf(
                "0–100 km/h" to "last ${secs(perf.last100)}  ·  best ${secs(perf.best100)}",
                "Quarter mile" to "last ${secs(perf.last400)}  ·  best ${secs(perf.best400)}",
                "Timer" to when (perf.state) {
                    PerfTimer.State.WAITING -> "stop to arm"
                    PerfTimer.State.ARMED -> "armed — launch when ready"
                    PerfTimer.State.RUNNING -> "running  ${secs(perf.elapsed)}"
                },
            )
            val total = bandS.sum()
            shares = bandS.map { if (total > 0) it / total else 0.0 }
        }
        fill(tripRows, trip)
        fill(recordRows, records)
        rpmHistogram.removeAllViews()
        shares.forEachIndexed { i, share ->
            val label = if (i == BANDS - 1) "${i}k+ rpm" else "$i–${i + 1}k rpm"
            rpmHistogram.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 3, 0, 3)
                addView(text(label, R.color.text_secondary), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.25f))
                // The bar and its filler split the same weight, so the bar's length is the share.
                addView(View(context).apply { setBackgroundColor(getColor(R.color.accent)) },
                    LinearLayout.LayoutParams(0, (12 * resources.displayMetrics.density).toInt(), (0.6 * share).toFloat()))
                addView(View(context), LinearLayout.LayoutParams(0, 1, (0.6 * (1 - share)).toFloat()))
                addView(text(String.format(Locale.US, "%.0f %%", share * 100), R.color.text_primary).apply { gravity = Gravity.END },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.15f))
            })
        }
    }

    private fun fill(parent: LinearLayout, rows: List<Pair<String, String>>) {
        parent.removeAllViews()
        for ((label, value) in rows) {
            parent.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, 3, 0, 3)
                addView(text(label, R.color.text_secondary), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(text(value, R.color.text_primary).apply { gravity = Gravity.END },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.25f))
            })
        }
    }

    private fun text(s: String, colorRes: Int) = TextView(this).apply {
        text = s
        setTextColor(getColor(colorRes))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f * scale)
    }

    private fun fmt(v: Double, digits: Int, unit: String) =
        if (v.isNaN()) "—" else String.format(Locale.US, "%.${digits}f %s", v, unit)

    /** A record time, or a dash while none is recorded (zero). */
    private fun secs(s: Double) = if (s <= 0) "—" else String.format(Locale.US, "%.2f s", s)

    private fun clock(s: Double): String {
        val t = s.toLong()
        return if (t >= 3600) String.format(Locale.US, "%d:%02d:%02d", t / 3600, t / 60 % 60, t % 60)
        else String.format(Locale.US, "%d:%02d", t / 60, t % 60)
    }

    // ---- demo --------------------------------------------------------------------

    /**
     * A simulated drive in two-minute laps: a standstill, a launch (flat out on the first lap,
     * past 100 km/h and the quarter mile), a cruise and a stop. The first half minute is fed at
     * once so the preview opens with records in it; the rest plays in real time.
     */
    private fun runDemo() {
        setStatus(CaptureMode.bannerText(this, "Demo mode — simulated drive, no adapter connected"))
        var t = 0.0
        while (running) {
            val kmh = demoSpeed(t)
            val s = t % LAP_S
            val launching = s in 2.0..40.0
            // Sprints shift late and cruising shifts early, so the revs spread over the bands.
            val gear = (if (launching) SPRINT_SHIFTS else CRUISE_SHIFTS).indexOfFirst { kmh < it }
            val revs = if (kmh < 1) 800.0 else max(900.0, kmh * RPM_PER_KMH[gear])
            val load = when { launching && t < LAP_S -> 1.0; s >= 110 -> 0.05; launching -> 0.5; else -> 0.25 }
            feed(
                mapOf(
                    Pids.SPEED to kmh, Pids.RPM to revs, Pids.MAF to revs * (0.0015 + 0.02 * load),
                    Pids.FUEL to (62.0 - t * 0.002).coerceAtLeast(5.0),
                ),
                1000 + (t * 1000).toLong()
            )
            t += TICK_S
            if (t > PREROLL_S) Thread.sleep((TICK_S * 1000).toLong())
        }
    }

    private fun demoSpeed(t: Double): Double {
        val s = t % LAP_S
        // Flat out on the first lap (0–100 in about 7 s, the quarter in about 15 s), gentler after.
        val (top, tau) = if (t < LAP_S) 200.0 to 10.0 else 150.0 to 13.0
        val launch = { x: Double -> top * (1 - exp(-(x - 2) / tau)) }
        val cruise = { x: Double -> 85 + (launch(40.0) - 85) * exp(-(x - 40) / 8) + 6 * sin(x * 0.2) }
        return when {
            s < 2 -> 0.0
            s < 40 -> launch(s)
            s < 110 -> cruise(s)
            else -> cruise(110.0) * (LAP_S - s) / 10
        }
    }

    private companion object {
        const val BANDS = 7
        const val BAND_RPM = 1000.0
        const val LAP_S = 120.0
        const val TICK_S = 0.25
        const val PREROLL_S = 30.0
        val SPRINT_SHIFTS = doubleArrayOf(45.0, 80.0, 115.0, 150.0, 185.0, Double.MAX_VALUE)
        val CRUISE_SHIFTS = doubleArrayOf(20.0, 35.0, 55.0, 75.0, 95.0, Double.MAX_VALUE)
        val RPM_PER_KMH = doubleArrayOf(140.0, 80.0, 57.0, 45.0, 37.0, 31.0)
    }
}
