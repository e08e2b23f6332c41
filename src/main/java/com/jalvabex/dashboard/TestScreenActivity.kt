package com.jalvabex.dashboard

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.jalvabex.BleTransport
import com.jalvabex.ClassicBluetoothTransport
import com.jalvabex.ElmObdClient
import com.jalvabex.ObdTransport
import com.jalvabex.dashboard.ui.MakeMark
import com.jalvabex.dashboard.ui.TextScale
import com.jalvabex.dashboard.ui.UiScale

import java.io.IOException

/**
 * Shared shell for the "checks" screens: same connect flow (including the VIN
 * vehicle-match guard), same header, same live/demo mode, same per-row layout.
 * Each subclass only supplies its title and what to run once connected.
 */
abstract class TestScreenActivity : Activity() {

    protected lateinit var statusText: TextView
    private lateinit var progress: ProgressBar
    private lateinit var rows: LinearLayout
    private lateinit var verdictText: TextView
    private lateinit var rerunButton: Button

    /** Demo mode = no adapter; the screen builds a simulated reading instead. */
    protected var demo = false
        /**
         * Only onCreate sets this, from the "demo" extra, so subclasses read a value that stays
         * fixed for the screen's life.
         */
        private set

    /** UI-scale factor (1.0 at the design size), resolved once in onCreate. Use to
     *  size any text/padding created programmatically so rows grow with big-text mode. */
    protected var scale = 1f
        private set

    private var address = ""
    private var deviceName = ""
    private var useBle = false

    private var transport: ObdTransport? = null
    private var client: ElmObdClient? = null
    /**
     * Read and written only on the UI thread: start() runs from onCreate or a click, and
     * finishRun() is posted with runOnUiThread.
     */
    private var busy = false

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TextScale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on while we work so it doesn't dim mid-test.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_test_screen)
        MakeMark.applyTo(this)

        statusText = findViewById(R.id.testStatus)
        progress = findViewById(R.id.testProgress)
        rows = findViewById(R.id.testRows)
        verdictText = findViewById(R.id.verdictText)
        rerunButton = findViewById(R.id.rerunButton)

        address = intent.getStringExtra("address") ?: ""
        useBle = intent.getBooleanExtra("ble", false)
        // The device name falls back to the address. A blank address is not rejected here;
        // connect() throws "No adapter selected" instead.
        deviceName = intent.getStringExtra("name") ?: address
        demo = intent.getBooleanExtra("demo", false)

        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        // Gate live access behind the unlock check. Demo mode is exempt.
        if (!demo && !Registration.isUnlocked(prefs)) {
            Toast.makeText(
                this, FreeTrial.lockedMessage(prefs),
                Toast.LENGTH_LONG
            ).show()
            finish()
            return
        }
        scale = UiScale.resolve(resources, prefs)
        UiScale.applyTo(findViewById(R.id.testScreenRoot), prefs)
        findViewById<TextView>(R.id.testTitle).text = screenTitle()
        findViewById<TextView>(R.id.backButton).setOnClickListener { finish() }
        rerunButton.setOnClickListener { start() }

        start()
    }

    private fun start() {
        // Prevents a second worker from sharing the same client while a run is in progress. The
        // disabled rerun button alone does not stop start() from being called.
        if (busy) return
        busy = true
        rows.removeAllViews()
        verdictText.visibility = View.GONE
        progress.visibility = View.VISIBLE
        rerunButton.isEnabled = false

        // Connecting and the test block on I/O, so they run off the UI thread. Every UI change
        // from here goes through runOnUiThread.
        Thread({ worker() }, "obd-test").start()
    }

    private fun worker() {
        if (demo) {
            Thread.sleep(600)
            runDemo()
            setStatus(CaptureMode.bannerText(this, "Demo mode — simulated result, no adapter connected"))
            runOnUiThread { finishRun() }
            return
        }
        try {
            // Reuse the live connection if one is already up; otherwise open a fresh link.
            val c = client ?: connect().also { client = it }

            // Verify this is the registered vehicle before doing any work. On a mismatch,
            // drop the link and prompt the driver to register this one.
            setStatus("Verifying this is a registered vehicle…")
            // An I/O failure while reading the VIN becomes null rather than aborting, and the null
            // is passed to the registration check.
            val vin = try { c.readVin() } catch (_: IOException) { null }
            val prefs = getSharedPreferences("settings", MODE_PRIVATE)
            if (Registration.isDifferentVehicle(prefs, vin)) {
                // The link is released before the prompt, so the adapter is not left held while
                // the dialog is open.
                dropLink()
                runOnUiThread { differentVehicle(vin.orEmpty()) }
                return
            }
            // Free-trial gate: if this vehicle's trial has ended, stop before touching the car.
            if (FreeTrial.state(
                    prefs, vin.orEmpty()
                ) == FreeTrial.State.ENDED
            ) {
                dropLink()
                runOnUiThread { trialEnded(vin.orEmpty()) }
                return
            }
            // Registered car identified: refresh the make mark on screen.
            if (Garage.vehicleConnected(prefs, vin)) {
                // The worker can outlive the activity, so the mark is applied only if the screen
                // is still alive.
                runOnUiThread { if (!isFinishing && !isDestroyed) MakeMark.applyTo(this) }
            }

            runTest(c)
            runOnUiThread { finishRun() }
        } catch (e: Exception) {
            // Any failure discards the client and transport so the next rerun starts from a fresh
            // connection.
            dropLink()
            runOnUiThread {
                setStatus("⚠  ${e.message ?: e.javaClass.simpleName}")
                note("The test didn't finish. Check the ignition is on, then try again.")
                finishRun()
            }
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun connect(): ElmObdClient {
        val manager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = manager.adapter ?: throw IOException("This device has no Bluetooth")
        if (address.isBlank()) throw IOException("No adapter selected")
        setStatus("Connecting to $deviceName…")
        val t: ObdTransport = if (useBle) {
            BleTransport(applicationContext, adapter.getRemoteDevice(address))
        } else {
            ClassicBluetoothTransport(adapter.getRemoteDevice(address))
        }
        // The transport is stored before connect() so that dropLink() or onDestroy() can close it
        // even while connect or init is still blocking.
        transport = t
        // A dropped link clears the cached client, so the next start() reconnects instead of
        // reusing a dead one.
        t.onDisconnected = { reason -> dropLink(); setStatus("⚠  $reason") }
        t.connect()
        setStatus("Adapter connected — detecting car protocol (up to ~15 s)…")
        val c = ElmObdClient(t)
        c.onProgress = { step -> setStatus(step) }
        c.initialize()
        return c
    }

    private fun differentVehicle(carVin: String) {
        // The worker may post this after the activity closed, and showing a dialog for a finished
        // activity fails.
        if (isFinishing || isDestroyed) return
        setStatus("⚠  This is not the registered vehicle")
        finishRun()
        AlertDialog.Builder(this)
            .setTitle("Different vehicle detected")
            .setMessage(
                "This car reports the VIN:\n\n$carVin\n\nThe app is registered to a different " +
                    "vehicle. Register this car from the home menu to test it."
            )
            .setCancelable(false)
            .setNegativeButton("Close") { _, _ -> finish() }
            .show()
    }

    /** Shown when this vehicle's free trial has ended. */
    private fun trialEnded(carVin: String) {
        if (isFinishing || isDestroyed) return
        setStatus("⚠  The free trial for this vehicle has ended")
        finishRun()
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        FreeTrial.showEnded(this, prefs, carVin) { finish() }
    }

    private fun finishRun() {
        busy = false
        progress.visibility = View.GONE
        rerunButton.isEnabled = true
    }

    /**
     * This can be called repeatedly and from either thread. After the first call, transport is
     * null and later calls do nothing.
     */
    private fun dropLink() {
        client = null
        transport?.close()
        transport = null
    }

    override fun onDestroy() {
        super.onDestroy()
        dropLink()
    }

    // ---- what the subclass provides --------------------------------------

    /** Title shown at the top of the screen. */
    abstract fun screenTitle(): String

    /** Run the live test on the connected adapter. Called off the UI thread. */
    @Throws(InterruptedException::class)
    abstract fun runTest(c: ElmObdClient)

    /** Build and show a simulated result (demo mode). Called off the UI thread. */
    abstract fun runDemo()

    // ---- helpers the subclass renders results with (UI thread) -----------

    protected fun setStatus(text: String) { runOnUiThread { statusText.text = text } }

    /** The status line, as subclasses set it from the worker thread. */
    protected var status = ""
        @JvmName("postStatus") set(text) { field = text; setStatus(text) }

    protected fun verdict(text: String, colorRes: Int) {
        runOnUiThread { verdictText.text = text; verdictText.setTextColor(getColor(colorRes)); verdictText.visibility = View.VISIBLE }
    }

    protected fun section(title: String) {
        runOnUiThread {
            rows.addView(TextView(this).apply {
                text = title
                setTextColor(getColor(R.color.accent))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f * scale)
                letterSpacing = 0.12f
                setTypeface(typeface, Typeface.BOLD)
                // No top padding on the first section.
                setPadding(0, if (rows.childCount == 0) 0 else (16 * scale).toInt(), 0, (6 * scale).toInt())
            })
        }
    }

    protected fun row(label: String, value: String, valueColorRes: Int = R.color.text_primary) {
        runOnUiThread {
            rows.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // Padding is in raw pixels and truncated. For example, scale 1.5 gives 4.5, which
                // becomes 4 px.
                setPadding(0, (3f * scale).toInt(), 0, (3f * scale).toInt())
                addView(TextView(context).apply {
                    text = label
                    setTextColor(getColor(R.color.text_secondary))
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f * scale)
                    // Weights 1 : 1.25 split the width about 44% label and 56% value, whatever the
                    // text lengths.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                })
                addView(TextView(context).apply {
                    text = value
                    setTextColor(getColor(valueColorRes))
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f * scale)
                    gravity = android.view.Gravity.END
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.25f)
                })
            })
        }
    }

    protected fun note(text: String) {
        runOnUiThread {
            rows.addView(TextView(this).apply {
                this.text = text
                setTextColor(getColor(R.color.text_secondary))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f * scale)
                setPadding(0, (8 * scale).toInt(), 0, 0)
            })
        }
    }
}
