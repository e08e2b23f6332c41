/*
 * Registers a car's VIN with a server, getting the VIN either over a Bluetooth OBD adapter
 * (classic or BLE, chosen by intent extras) or from a typed dialog. readVin and register each run
 * their slow work on a worker thread and hand the result back through runOnUiThread, with the busy
 * flag keeping only one such job running at a time. A VIN reaches the vin field only through
 * showVin, and register does nothing until it is set. During a read the adapter's identity is
 * stored in adapterProfile, which the later register call sends. The server's answer leads to a
 * stored registration, a free trial, a refusal that can offer to move another car's licence, or an
 * unreachable dialog with a retry.
 */
package com.jalvabex.dashboard

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.jalvabex.BleTransport
import com.jalvabex.ClassicBluetoothTransport
import com.jalvabex.ElmObdClient
import com.jalvabex.ObdTransport
import com.jalvabex.dashboard.ui.MakeMark
import com.jalvabex.dashboard.ui.TextScale
import com.jalvabex.dashboard.ui.UiScale

import java.io.IOException
import java.util.Calendar

/**
 * Registers a vehicle: reads its VIN through the adapter (or takes it typed), shows what it
 * decodes to, and asks the registration server for a licence. Also offers to move a licence
 * from another registered car when the server refuses this one.
 *
 * Reachable while the app is locked: this is how it gets unlocked. All adapter and server
 * traffic happens on worker threads.
 */
class RegisterActivity : Activity() {

    private lateinit var statusText: TextView
    private lateinit var progress: ProgressBar
    private lateinit var vinPanel: LinearLayout
    private lateinit var vinValue: TextView
    private lateinit var vinDecoded: TextView
    private lateinit var registerButton: Button
    private lateinit var retryButton: Button
    private lateinit var typeVinButton: Button

    private var address = ""
    private var useBle = false
    private var deviceName = ""

    /**
     * Set by connect and cleared by dropLink, so it is non-null only while a link is being opened
     * or is open.
     */
    private var transport: ObdTransport? = null
    /**
     * Starts as an empty profile and is replaced during a read. Because it is assigned before the
     * VIN length check, a read that returns a bad VIN still updates it. A typed VIN sends whatever
     * profile is held at that point.
     */
    private var adapterProfile = Registration.AdapterProfile()
    /** The normalized VIN on screen, or "" before one is read or typed. */
    private var vin = ""
    /** Read and written on the UI thread only. */
    private var busy = false

    /**
     * TextScale wraps the base context before any layout is inflated, so the wrapped context
     * applies to every view in this screen.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TextScale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        MakeMark.applyTo(this)

        statusText = findViewById(R.id.registerStatus)
        progress = findViewById(R.id.registerProgress)
        vinPanel = findViewById(R.id.vinPanel)
        vinValue = findViewById(R.id.vinValue)
        vinDecoded = findViewById(R.id.vinDecoded)
        registerButton = findViewById(R.id.registerButton)
        retryButton = findViewById(R.id.retryButton)
        typeVinButton = findViewById(R.id.typeVinButton)

        address = intent.getStringExtra("address") ?: ""
        useBle = intent.getBooleanExtra("ble", false)
        // Falls back to the address when no "name" extra is given, so status messages still name
        // the adapter.
        deviceName = intent.getStringExtra("name") ?: address

        // No unlock gate here: registering is how a locked app gets unlocked.
        UiScale.applyTo(findViewById(R.id.registerRoot), getSharedPreferences("settings", MODE_PRIVATE))
        findViewById<TextView>(R.id.backButton).setOnClickListener { finish() }
        registerButton.setOnClickListener { register() }
        retryButton.setOnClickListener { readVin() }
        typeVinButton.setOnClickListener { askVin() }

        // The "manual" extra skips the adapter entirely, so the progress bar is hidden and the
        // typing dialog opens at once.
        if (intent.getBooleanExtra("manual", false)) {
            progress.visibility = View.GONE
            statusText.text = "Type the car's VIN: it's on the windscreen's lower corner or the driver's door pillar."
            typeVinButton.visibility = View.VISIBLE
            askVin()
        } else {
            readVin()
        }
    }

    // --- reading the VIN ----------------------------------------------

    private fun readVin() {
        // A tap while a read, registration or licence move is running is ignored. Each worker sets
        // busy back to false on the UI thread, whether it succeeds or fails.
        if (busy) return
        busy = true
        progress.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
        registerButton.isEnabled = false
        Thread({
            val read = try {
                val c = connect()
                setStatus("Reading the VIN…")
                val v = c.readVin()
                // Kept for the register call; the link itself is not needed after the read.
                adapterProfile = Registration.AdapterProfile(
                    c.adapterId, deviceName, transport?.description ?: "", c.protocolName)
                // A null VIN becomes "", which has length 0, so it fails the 17-character check.
                // The resulting IOException's message is what the user sees.
                Registration.normalize(v.orEmpty()).takeIf { it.length == 17 }
                    ?: throw IOException("The car didn't publish its VIN")
            } catch (e: Exception) {
                // Also catches InterruptedException from connect. The status line and Funnel both
                // get the message, or the class name when there is no message.
                Funnel.track(this, Funnel.VIN_READ_FAILED, e.message ?: e.javaClass.simpleName)
                runOnUiThread {
                    busy = false
                    progress.visibility = View.GONE
                    statusText.text = "⚠  ${e.message ?: e.javaClass.simpleName}\n" +
                        "Couldn't read the VIN. Read again, or type it from the windscreen or door pillar."
                    retryButton.visibility = View.VISIBLE
                    typeVinButton.visibility = View.VISIBLE
                }
                null
            } finally {
                // Runs on success and failure alike, so the adapter link is closed before any
                // outcome is shown.
                dropLink()
            }
            if (read != null) {
                Funnel.track(this, Funnel.VIN_READ)
                runOnUiThread {
                    busy = false
                    progress.visibility = View.GONE
                    showVin(read)
                }
            }
        }, "obd-vin").start()
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun connect(): ElmObdClient {
        // Throws before any transport exists when the phone has no Bluetooth adapter, so there is
        // nothing for dropLink to close.
        val adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
            ?: throw IOException("This device has no Bluetooth")
        if (address.isBlank()) throw IOException("No adapter selected")
        setStatus("Connecting to $deviceName…")
        val t: ObdTransport = if (useBle) {
            BleTransport(applicationContext, adapter.getRemoteDevice(address))
        } else {
            ClassicBluetoothTransport(adapter.getRemoteDevice(address))
        }
        // Stored before connecting, so dropLink can close it even if connect or initialize throws.
        transport = t
        // Runs from the transport's own callback. It closes the link and nulls it, so a later
        // dropLink call does nothing.
        t.onDisconnected = { reason -> dropLink(); setStatus("⚠  $reason") }
        t.connect()
        setStatus("Adapter connected — detecting car protocol (up to ~15 s)…")
        // onProgress is set before initialize runs, so each protocol-detection step reaches the
        // status line.
        return ElmObdClient(t).apply {
            onProgress = { step -> setStatus(step) }
            initialize()
        }
    }

    /**
     * Closes the current link and forgets it. Calling it again before the next connect does
     * nothing.
     */
    private fun dropLink() {
        transport?.close()
        transport = null
    }

    // --- typing the VIN -----------------------------------------------

    private fun askVin() {
        // Stops a dialog from being shown for an activity that is closing, for example when a
        // failed read finishes after the user has left.
        if (isFinishing || isDestroyed) return
        val field = EditText(this).apply {
            hint = "17 characters"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            // Allows up to 24 characters, more than a VIN's 17. The 17-character rule is checked
            // only in typed, after the text is normalized.
            filters = arrayOf(InputFilter.LengthFilter(24))
            // Pre-fills the current VIN, so retyping edits the last one shown.
            setText(vin)
        }
        AlertDialog.Builder(this)
            .setTitle("Type the VIN")
            .setView(field)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Use this VIN") { _, _ -> typed(field.text.toString()) }
            .show()
    }

    /**
     * Example: text that normalizes to 16 characters shows "that one has 16" and returns, leaving
     * vin and the Register button as they were.
     */
    private fun typed(text: String) {
        val v = Registration.normalize(text)
        if (v.length != 17) {
            statusText.text = "⚠  A VIN has 17 letters and digits; that one has ${v.length}. Check it and type it again."
            return
        }
        Funnel.track(this, Funnel.VIN_TYPED)
        showVin(v)
    }

    private fun showVin(v: String) {
        vin = v
        vinPanel.visibility = View.VISIBLE
        vinValue.text = v
        // Decoding is given the current calendar year. When it returns null, a fixed message is
        // shown instead.
        vinDecoded.text = Vin.describe(v, Calendar.getInstance().get(Calendar.YEAR))
            ?: "Year and make not recognised from this VIN"
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        // A VIN this device already holds needs nothing sent.
        val known = Registration.registeredVins(prefs).any { Registration.normalize(it) == v }
        registerButton.isEnabled = !known
        statusText.text = if (known) "This vehicle is already registered on this device."
                          else "Check the VIN, then tap Register."
    }

    // --- registering --------------------------------------------------

    private fun register() {
        // Returns early when no VIN has been shown yet. The VIN is copied into v so the request
        // and its outcome use the same value even if vin changes meanwhile.
        if (busy || vin.isBlank()) return
        busy = true
        val v = vin
        progress.visibility = View.VISIBLE
        registerButton.isEnabled = false
        statusText.text = "Registering $v…"
        Funnel.track(this, Funnel.REGISTER_SENT)
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        Thread({
            // Any failure to reach the server or read its answer counts as unreachable.
            val answer = try {
                Registration.register(v, Registration.baseUrl(prefs),
                    Registration.CarProfile.active(prefs), adapterProfile)
            } catch (e: Exception) {
                null
            }
            runOnUiThread {
                busy = false
                progress.visibility = View.GONE
                // busy is cleared first, so a later attempt can start even when the activity is
                // closing and no dialog is shown.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Cases are checked in order: no answer means unreachable, allowed means
                // registered without a trial, an active trial means registered with it, and
                // anything else means refused. The refusal passes along the trial's purchase URL,
                // which may be null.
                when {
                    answer == null -> unreachable { register() }
                    answer.allowed -> registered(v, answer.token, null)
                    answer.trial?.active == true -> registered(v, answer.token, answer.trial)
                    else -> notAllowed(v, answer.trial?.purchaseUrl)
                }
            }
        }, "obd-register").start()
    }

    /**
     * Saves a token only when the server sent one. Trial seconds are turned into milliseconds for
     * display: 3600 s becomes 3,600,000 ms. The dialog cannot be dismissed except with OK, which
     * closes the screen.
     */
    private fun registered(v: String, token: String?, trial: Registration.Trial?) {
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        Garage.registered(prefs, v)
        token?.let { Registration.saveToken(prefs, v, it) }
        trial?.let { FreeTrial.record(prefs, v, it.secondsLeft, it.purchaseUrl) }
        statusText.text = if (trial == null) "✓  Registered — the app is unlocked for this car."
            else "✓  Free trial started — ${FreeTrial.describe(trial.secondsLeft * 1000L)} left."
        AlertDialog.Builder(this)
            .setTitle("Vehicle registered")
            .setMessage(statusText.text)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ -> finish() }
            .show()
    }

    private fun notAllowed(v: String, purchaseUrl: String?) {
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        // Kept so this car's notices can be asked for too.
        Registration.rememberAttempted(prefs, v)
        statusText.text = "⚠  This VIN has no licence yet."
        registerButton.isEnabled = true
        val url = purchaseUrl ?: Registration.BUY_URL
        // The holder is the first stored VIN other than this one that has a saved token. Example:
        // stored [v, X] with a token for X gives X. When there is no holder, there is no Move
        // button and the message ends with ".".
        val holder = Registration.registeredVins(prefs).firstOrNull {
            Registration.normalize(it) != v && Registration.tokenFor(prefs, it) != null
        }
        val b = AlertDialog.Builder(this)
            .setTitle("Not registered")
            .setMessage(
                "The server didn't accept this VIN:\n\n$v\n\nBuy a licence for it" +
                    (holder?.let { ", or move the licence of $it to this car." } ?: ".")
            )
            .setNegativeButton("Close", null)
            .setPositiveButton("Buy a licence") { _, _ -> openPurchase(url) }
        // The token is looked up again when the button is tapped, not when the dialog is built.
        holder?.let { old ->
            b.setNeutralButton("Move licence") { _, _ ->
                moveLicence(old, v, Registration.tokenFor(prefs, old))
            }
        }
        b.show()
    }

    private fun openPurchase(url: String) {
        // When AppNotices handles the URL nothing else happens. Otherwise the URL is shown as text
        // so it can be typed elsewhere.
        if (AppNotices.openPurchase(this, url)) return
        AlertDialog.Builder(this)
            .setTitle("No browser on this device")
            .setMessage("On a phone or computer, go to:\n\n$url")
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Only NOT_AUTHORISED keeps the licence with the old car. Any other non-null result counts as
     * success: the old VIN is removed from Garage and this one is registered without a token or
     * trial.
     */
    private fun moveLicence(old: String, v: String, token: String?) {
        if (busy) return
        busy = true
        progress.visibility = View.VISIBLE
        registerButton.isEnabled = false
        statusText.text = "Moving the licence of $old to $v…"
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        Thread({
            val result = try {
                Registration.deregister(old, v, token, Registration.baseUrl(prefs))
            } catch (e: Exception) {
                null
            }
            runOnUiThread {
                busy = false
                progress.visibility = View.GONE
                if (isFinishing || isDestroyed) return@runOnUiThread
                when (result) {
                    // Retrying reuses the same token that was passed in the first time.
                    null -> unreachable { moveLicence(old, v, token) }
                    Registration.Deregister.NOT_AUTHORISED -> {
                        registerButton.isEnabled = true
                        statusText.text = "⚠  This device isn't authorised to move the licence of $old. " +
                            "It stays with that car."
                    }
                    else -> {
                        Garage.deregistered(prefs, old)
                        registered(v, null, null)
                    }
                }
            }
        }, "obd-move").start()
    }

    /**
     * Re-enables Register so the user can retry without the dialog. The retry lambda re-runs
     * whichever call failed.
     */
    private fun unreachable(retry: () -> Unit) {
        registerButton.isEnabled = true
        statusText.text = "⚠  The registration server couldn't be reached. Nothing was stored; " +
            "check the internet connection and try again."
        AlertDialog.Builder(this)
            .setTitle("Server unreachable")
            .setMessage(statusText.text)
            .setNegativeButton("Close", null)
            .setPositiveButton("Try again") { _, _ -> retry() }
            .show()
    }

    /**
     * Posts the text to the UI thread, so it can be called from worker threads and from transport
     * callbacks.
     */
    private fun setStatus(text: String) {
        runOnUiThread { statusText.text = text }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes any link still open, for example when the screen is left in the middle of a read.
        dropLink()
    }
}
