/*
 * Runs a read-only probing session against a car and records it. onCreate reads the adapter
 * address, transport kind, name and demo flag from the intent, and START hands the run to a worker
 * thread. The worker picks either the simulated DemoCar or a real Bluetooth connection. It then
 * runs the JdmProbe battery, runs guided sampling only when the probe reports a sampling set,
 * saves the JSON file and uploads it. The busy, transport and lastLogFile fields are shared
 * between the UI thread and the worker. View updates go only through helpers that post to the UI
 * thread.
 */
package com.jalvabex.dashboard

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.jalvabex.BleTransport
import com.jalvabex.ClassicBluetoothTransport
import com.jalvabex.ElmObdClient
import com.jalvabex.JdmProbe
import com.jalvabex.ObdTransport
import com.jalvabex.dashboard.ui.MakeMark
import com.jalvabex.dashboard.ui.TextScale
import com.jalvabex.dashboard.ui.UiScale
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONException
import org.json.JSONObject

/**
 * PROBE — Toyota/Lexus JDM logging, phone-only.
 *
 * Runs a read-only question battery against the car, then a short guided sampling
 * section, saves the recording as a JSON file on the device and uploads it.
 */
class ProbeActivity : Activity() {

    private lateinit var statusText: TextView
    private lateinit var promptText: TextView
    private lateinit var logText: TextView
    private lateinit var logScroll: ScrollView
    private lateinit var progress: ProgressBar
    private lateinit var startButton: Button
    private lateinit var sendButton: Button

    /**
     * Set on the UI thread in startProbe and cleared only by the worker's finally block. It stops
     * a second START, and onResume reads it before enabling resend.
     */
    private var busy = false
    /**
     * Kept as a field so that both the worker's finally block and onDestroy can close the live
     * connection.
     */
    private var transport: ObdTransport? = null
    /**
     * Set by save(). resend() prefers this file over scanning the log directory.
     */
    private var lastLogFile: File? = null

    private var address = ""
    private var useBle = false
    private var deviceName = ""
    private var demo = false

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TextScale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_probe)
        MakeMark.applyTo(this)
        statusText = findViewById(R.id.probeStatus)
        promptText = findViewById(R.id.probePrompt)
        logText = findViewById(R.id.probeLog)
        logScroll = findViewById(R.id.probeLogScroll)
        progress = findViewById(R.id.probeProgress)
        startButton = findViewById(R.id.startButton)
        sendButton = findViewById(R.id.sendButton)

        address = intent.getStringExtra("address").orEmpty()
        useBle = intent.getBooleanExtra("ble", false)
        // When no name extra is given, the display name falls back to the address.
        deviceName = intent.getStringExtra("name") ?: address
        demo = intent.getBooleanExtra("demo", false)

        val prefs = getSharedPreferences("settings", Context.MODE_PRIVATE)
        UiScale.applyTo(findViewById(R.id.probeRoot), prefs)

        statusText.text =
            "Engine running, adapter plugged in. START runs a few minutes of read-only " +
                "questions, then a short guided section — follow the big prompts. Keep this " +
                "device online: the recording uploads when it finishes."
        findViewById<TextView>(R.id.uploadTarget).text =
            "uploads to  " + uploadBase().ifBlank { "(no URL set)" }

        findViewById<TextView>(R.id.backButton).setOnClickListener { finish() }
        startButton.setOnClickListener { startProbe() }
        sendButton.setOnClickListener { resend() }
    }

    /**
     * The URL is re-read on each call, so a change in Settings applies to the next upload.
     * UPLOAD_URL is used only when no value is stored, and a stored blank value means the
     * recording stays local.
     */
    private fun uploadBase(): String = getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getString(PREF_UPLOAD_URL, UPLOAD_URL).orEmpty()

    // ---- run (all on a worker thread) ---------------------------------------

    private fun startProbe() {
        if (busy) return
        busy = true
        startButton.isEnabled = false
        progress.visibility = View.VISIBLE
        logText.text = ""
        // The whole run blocks: adapter exchanges plus about 40 seconds of guided sampling. So it
        // runs off the UI thread.
        thread(name = "jdm-probe") { worker() }
    }

    private fun worker() {
        try {
            // The command source is a plain function. Because connect() is called here on the
            // worker, a connection failure throws into the catch below.
            val cmds: (String, Long) -> String = if (demo) {
                appendLog("DEMO — simulated JDM car, no adapter involved")
                DemoCar()::answer
            } else {
                connect()::command
            }
            // Each exchange is logged and then returned unchanged to the probe. CR and LF become
            // '·' so a multi-line reply fits on one log line, cut to 110 characters.
            val probe = JdmProbe(
                send = { cmd, t ->
                    val r = cmds(cmd, t)
                    appendLog("> " + cmd + "   " +
                        r.replace('\r', '·').replace('\n', '·').take(110))
                    r
                },
                onStep = { setStatus(it); appendLog("— $it") },
            )
            probe.runBattery()
            appendLog("")
            appendLog(probe.summary())

            val sampling = probe.samplingSet()
            if (sampling.isNotEmpty()) guided(probe, sampling) else
                setStatus("No live door found — skipping the guided section")

            val file = save(probe)
            appendLog("Recording saved: " + file.name +
                "  (" + probe.entries.size + " exchanges)")
            upload(file)
        } catch (e: Exception) {
            setStatus("⚠  " + (e.message ?: e.javaClass.simpleName))
        } finally {
            // The connection is closed even after a failure. The UI reset is skipped if the
            // activity is already going away.
            transport?.close()
            transport = null
            runOnUiThread {
                if (!isFinishing && !isDestroyed) {
                    busy = false
                    startButton.isEnabled = true
                    progress.visibility = View.GONE
                    promptText.visibility = View.GONE
                }
            }
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun connect(): ElmObdClient {
        val adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
            ?: throw IOException("This device has no Bluetooth")
        // The Bluetooth check comes before the address check, so a phone without Bluetooth reports
        // that first.
        if (address.isBlank()) throw IOException("No adapter selected")
        setStatus("Connecting to $deviceName…")
        // The "ble" extra chooses the transport. The transport is stored before connect() so the
        // finally block closes it even if connecting throws.
        val t = if (useBle) BleTransport(applicationContext, adapter.getRemoteDevice(address))
                else ClassicBluetoothTransport(adapter.getRemoteDevice(address))
        transport = t
        t.onDisconnected = { setStatus("⚠  $it") }
        t.connect()
        return ElmObdClient(t)
    }

    private fun guided(probe: JdmProbe, cmds: List<String>) {
        // Three phases of 12, 14 and 14 seconds, 40 seconds in all.
        val phases = listOf(
            "ENGINE AT IDLE\nleave it alone" to 12,
            "HOLD ~2000 RPM\nsteady on the pedal" to 14,
            "REV SLOWLY TO ~3000\nthen let it fall back" to 14,
        )
        for ((text, seconds) in phases) {
            // Each phase repeats sampleRound until its own deadline. A round that starts just
            // before the deadline finishes after it, so a phase can run slightly long.
            val until = System.currentTimeMillis() + seconds * 1000L
            while (System.currentTimeMillis() < until) {
                // Integer division floors the countdown: 3999 ms left shows "3s". The clamp covers
                // a clock read that lands past the deadline.
                val left = ((until - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
                showPrompt("$text\n${left}s")
                probe.sampleRound(cmds)
            }
        }
        runOnUiThread { if (!isFinishing && !isDestroyed) promptText.visibility = View.GONE }
    }

    @Throws(IOException::class, JSONException::class)
    private fun save(probe: JdmProbe): File {
        val prefs = getSharedPreferences("settings", Context.MODE_PRIVATE)
        val meta = JSONObject()
            .put("app", "1.96")
            .put("device", Build.MODEL)
            .put("adapter", deviceName)
            .put("demo", demo)
            .put("car", listOf("car_year", "car_make", "car_model", "car_variant")
                .mapNotNull { prefs.getString(it, "") }.filter { it.isNotBlank() }
                .joinToString(" "))
            .put("taken_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
        val dir = File(filesDir, "probe-logs").apply { mkdirs() }
        // The name holds the epoch milliseconds. latestSaved() compares names as strings, which
        // matches time order while the number keeps the same digit count.
        val file = File(dir, "probe-${System.currentTimeMillis()}.json")
        file.writeText(probe.toJson("rgb-probe-vf20", meta).toString())
        lastLogFile = file
        // SEND LOG AGAIN becomes usable as soon as a file exists, before the upload is tried.
        runOnUiThread { if (!isFinishing && !isDestroyed) sendButton.isEnabled = true }
        return file
    }

    private fun upload(file: File) {
        val base = uploadBase()
        if (base.isBlank()) {
            setStatus("Recording kept on this device — no upload URL set in Settings")
            return
        }
        setStatus("Uploading the recording…")
        try {
            val (code, body) = ProbeUpload.post(base, file.readBytes())
            // Only a 2xx code counts as success. For any other code the file stays for a retry.
            if (code in 200..299) {
                setStatus("✓  Recording uploaded — all done, you can unplug")
                appendLog("UPLOADED ($code): " + body.take(120))
            } else {
                setStatus("⚠  Upload refused ($code) — recording kept, tap SEND LOG AGAIN to retry")
                appendLog("UPLOAD FAILED ($code): " + body.take(200))
            }
        } catch (e: Exception) {
            setStatus("⚠  Upload failed (${e.message ?: e.javaClass.simpleName}) — " +
                "recording kept, tap SEND LOG AGAIN to retry")
        }
    }

    private fun resend() {
        // Falls back to the newest file on disk when this activity has not saved one yet. With
        // neither, the tap does nothing.
        val file = lastLogFile ?: latestSaved() ?: return
        sendButton.isEnabled = false
        // The upload blocks, so it gets its own thread. The button comes back whatever the
        // outcome.
        thread(name = "jdm-probe-resend") {
            upload(file)
            runOnUiThread { if (!isFinishing && !isDestroyed) sendButton.isEnabled = true }
        }
    }

    private fun latestSaved(): File? =
        File(filesDir, "probe-logs").listFiles()?.maxByOrNull { it.name }

    override fun onResume() {
        super.onResume()
        // Unsent recording (killed mid-upload, offline, etc.) stays retryable
        // across visits. Never while a run is live.
        if (!busy && (lastLogFile != null || latestSaved() != null)) {
            sendButton.isEnabled = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the connection if the activity is destroyed while a run is live. The worker's
        // finally block also closes whatever is still stored.
        transport?.close()
        transport = null
    }

    // ---- tiny thread-safe UI helpers ----------------------------------------

    private fun setStatus(text: String) {
        // These helpers are callable from any thread. They drop the update once the activity is
        // finishing or destroyed, so the views of a closing screen are not touched.
        runOnUiThread { if (!isFinishing && !isDestroyed) statusText.text = text }
    }
    private fun showPrompt(text: String) {
        runOnUiThread {
            if (!isFinishing && !isDestroyed) { promptText.visibility = View.VISIBLE; promptText.text = text }
        }
    }
    private fun appendLog(line: String) {
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread
            // The log keeps only its last 24000 characters, trimming the oldest text. The scroll
            // is posted so it runs after the new text is laid out.
            logText.text = (logText.text.toString() + line + "\n").takeLast(24000)
            logScroll.post { logScroll.fullScroll(View.FOCUS_DOWN) }
        }
    }

    /** The simulated JDM car behind DEMO mode. */
    private class DemoCar {
        /**
         * Counts 2101 requests so the simulated RPM changes on each one.
         */
        private var n = 0
        fun answer(cmd: String, timeoutMs: Long): String {
            // Simulated adapter latency: 15 ms for AT commands, 45 ms for everything else.
            Thread.sleep(if (cmd.startsWith("AT")) 15 else 45)
            val u = cmd.uppercase()
            return when {
                u.startsWith("ATZ") -> "ELM327 v1.5"
                u.startsWith("AT") -> "OK"
                u == "2101" -> {
                    // RPM cycles through 650..3049. With n = 1, rpm = 687 and w = 2748 = 0x0ABC,
                    // so the reply embeds "0A" then "BC".
                    val rpm = 650 + (++n * 37) % 2400
                    val w = rpm * 4
                    "7E8103E6101" + "%02X".format((w shr 8) and 0xFF) + "%02X".format(w and 0xFF) +
                        "8A00\r7E82163000012C40000\r7E8220000000000000"
                }
                u.startsWith("21") -> "7E8037F2112"   // negative response
                u.startsWith("22") -> "NO DATA"
                else -> "NO DATA"
            }
        }
    }

    companion object {
        const val PREF_ENABLED = "jdm_toyota"
        /**
         * Default upload URL, used when Settings has no stored value.
         */
        const val UPLOAD_URL = "https://probe-upload.example"
        /** Settings key of the upload URL; a blank one keeps recordings on the device. */
        const val PREF_UPLOAD_URL = "probe_upload_url"
    }
}
