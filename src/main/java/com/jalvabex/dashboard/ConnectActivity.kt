/*
 * Lets the user pick a Bluetooth adapter and then hands off to the screen chosen by the calling
 * intent. onCreate builds the list and buttons, then asks for the runtime Bluetooth permissions.
 * Once they are granted, onReady turns Bluetooth on if needed and loads bonded devices. A BLE scan
 * started from the button adds named devices to the same list until it times out or is stopped.
 * The entries list backs the list view, so every change to it must be followed by refresh. Tapping
 * a row saves the address, name and transport to the "settings" preferences, starts the
 * destination with those values as extras, and finishes.
 */
package com.jalvabex.dashboard

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.jalvabex.dashboard.ui.MakeMark
import com.jalvabex.dashboard.ui.TextScale

/**
 * Bluetooth adapter picker.
 *
 * This screen shows:
 *   - already-paired devices
 *   - an on-demand BLE scan
 *
 * Choosing one saves its address + transport and opens the screen named by [EXTRA_NEXT].
 */
class ConnectActivity : Activity() {

    /** A discovered/paired device shown in the list. */
    data class DeviceEntry(
        val name: String,
        val address: String,
        val ble: Boolean,
        val paired: Boolean
    )

    /**
     * Main-looper handler used only for the scan timeout, so stopScan can clear everything pending
     * on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stays null on hardware without Bluetooth, and onReady reports that case.
     */
    private var btAdapter: BluetoothAdapter? = null
    /**
     * Holds both bonded rows (paired = true) and scan rows. loadPaired replaces only the bonded
     * ones, so scan results survive a reload.
     */
    private val entries = ArrayList<DeviceEntry>()
    private lateinit var listAdapter: ArrayAdapter<DeviceEntry>

    private lateinit var scanButton: Button
    private lateinit var scanProgress: ProgressBar
    private lateinit var emptyText: TextView

    /**
     * True from startScan until stopScan. It chooses what the scan button does and lets stopScan
     * return early when no scan is running.
     */
    private var scanning = false
    private var scanCallback: ScanCallback? = null
    /**
     * Set only by onReady. It gates the reload in onResume and the start of a scan.
     */
    private var permissionsGranted = false

    override fun attachBaseContext(newBase: Context) {
        // Wraps the context with TextScale before any layout is inflated, so text sizing applies
        // to this screen.
        super.attachBaseContext(TextScale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect)
        MakeMark.applyTo(this)

        btAdapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter

        scanButton = findViewById(R.id.scanButton)
        scanProgress = findViewById(R.id.scanProgress)
        emptyText = findViewById(R.id.emptyText)
        val list: ListView = findViewById(R.id.deviceList)

        // Custom row: name (title) + address · transport (subtitle).
        listAdapter = object : ArrayAdapter<DeviceEntry>(this, android.R.layout.simple_list_item_2,
            android.R.id.text1, entries) {
            // super.getView inflates or recycles the two-line row and fills text1 from toString,
            // so both lines are then overwritten. For example, a bonded Classic entry with address
            // 00:11:22:33:44:55 shows "00:11:22:33:44:55  ·  Bluetooth Classic  ·  paired".
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = super.getView(position, convertView, parent)
                val e = entries[position]
                v.findViewById<TextView>(android.R.id.text1).text = e.name
                v.findViewById<TextView>(android.R.id.text2).text =
                    e.address + "  ·  " + (if (e.ble) "BLE" else "Bluetooth Classic") +
                        (if (e.paired) "  ·  paired" else "")
                return v
            }
        }
        list.adapter = listAdapter
        // The row position indexes the same entries list the adapter reads from, so the tapped row
        // maps straight to its DeviceEntry.
        list.setOnItemClickListener { _, _, pos, _ -> choose(entries[pos]) }

        // One button both starts and stops, depending on the scanning flag.
        scanButton.setOnClickListener { if (scanning) stopScan() else startScan() }
        // The test runs on the adapter saved by an earlier choose, not on a row in the list.
        findViewById<Button>(R.id.testButton).setOnClickListener {
            val prefs = getSharedPreferences("settings", MODE_PRIVATE)
            // The "" default and the elvis operator keep addr non-null, and a blank value means no
            // adapter has been saved yet.
            val addr = prefs.getString("adapter_address", "") ?: ""
            if (addr.isBlank()) {
                Toast.makeText(this, "Pick an adapter first — the test runs on the saved one",
                    Toast.LENGTH_LONG).show()
            } else {
                startActivity(Intent(this, AdapterTestActivity::class.java)
                    .putExtra("address", addr)
                    .putExtra("ble", prefs.getBoolean("adapter_ble", false))
                    .putExtra("name", prefs.getString("adapter_name", addr)))
            }
        }
        findViewById<TextView>(R.id.backButton).setOnClickListener { finish() }
        findViewById<Button>(R.id.manualVinButton).setOnClickListener { openManualRegister() }
        // The run block lets return@run skip the hint when no destination extra is present, which
        // keeps the layout's own text.
        run {
            // Banner hint per destination.
            val next = intent.getStringExtra(EXTRA_NEXT) ?: return@run
            // Any value not listed, including NEXT_DASHBOARD, falls through to the gauges wording.
            val hint = when (next) {
                NEXT_READINESS -> "Pick the adapter to run the readiness check through."
                NEXT_REGISTER  -> "Pick the adapter to read the car's VIN through."
                NEXT_BATTERY   -> "Pick the adapter to run the battery test through."
                NEXT_O2        -> "Pick the adapter to run the O2 sensor test through."
                NEXT_EVAP      -> "Pick the adapter to run the EVAP test through."
                NEXT_SCAN      -> "Pick the adapter to run the vehicle scan through."
                NEXT_GRAPH     -> "Pick the adapter to feed the live graphs through."
                NEXT_PROBE     -> "Pick the adapter to run the JDM probe through."
                NEXT_STATS     -> "Pick the adapter to gather drive statistics through."
                else           -> "Pick the adapter to open the gauges with."
            }
            findViewById<TextView>(R.id.connectHint).text = hint
        }
        // Records the destination, or NEXT_DASHBOARD when the extra is absent.
        Funnel.track(this, "adapter_screen", intent.getStringExtra(EXTRA_NEXT) ?: NEXT_DASHBOARD)

        // All Bluetooth work waits for permissions. onReady runs either right away or from
        // onRequestPermissionsResult.
        requestNeededPermissions()
    }

    /**
     * The manual path replaces this screen without saving any adapter.
     */
    private fun openManualRegister() {
        startActivity(Intent(this, RegisterActivity::class.java).putExtra("manual", true))
        finish()
    }

    /**
     * Android 12 (API 31) split Bluetooth access into the scan and connect permissions. Older
     * versions need fine location instead.
     */
    private fun neededPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            // Pre-12 BLE scanning needs location.
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    private fun requestNeededPermissions() {
        // Only the permissions still missing are requested. When none are missing, onReady runs
        // synchronously.
        val missing = neededPermissions().filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) onReady() else requestPermissions(missing.toTypedArray(), 1)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // An empty result array is treated the same as a denial. In that case permissionsGranted
        // stays false, so a later scan tap asks again.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            onReady()
        } else {
            Funnel.track(this, "bluetooth_denied")
            Toast.makeText(this, "Bluetooth permission is required to talk to the adapter",
                Toast.LENGTH_LONG).show()
        }
    }

    private fun onReady() {
        // The flag is set before the adapter checks, so onResume can reload once Bluetooth is
        // turned on later.
        permissionsGranted = true
        val adapter = btAdapter
        if (adapter == null) {
            Funnel.track(this, "no_bluetooth")
            Toast.makeText(this, "This device has no Bluetooth", Toast.LENGTH_LONG).show()
            return
        }
        if (!adapter.isEnabled) {
            // The paired list loads in onActivityResult after the user answers the system enable
            // prompt.
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQ_ENABLE_BT)
        } else {
            loadPaired()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The list loads only if Bluetooth really is on now. Declining the prompt leaves the list
        // without bonded rows.
        if (requestCode == REQ_ENABLE_BT && btAdapter?.isEnabled == true) loadPaired()
    }

    override fun onResume() {
        super.onResume()
        // Reloads bonded devices each time the screen returns to the foreground. This can repeat
        // the reload in onActivityResult, which is harmless because loadPaired clears bonded rows
        // first.
        if (permissionsGranted && btAdapter?.isEnabled == true) loadPaired()
    }

    @SuppressLint("MissingPermission")
    private fun loadPaired() {
        // Clearing bonded rows before re-adding them stops repeated calls from duplicating them.
        entries.removeAll { it.paired }
        val bonded = btAdapter?.bondedDevices ?: emptySet()
        if (bonded.isEmpty()) Funnel.track(this, "no_paired_adapter")
        for (d in bonded) {
            // Only the LE type counts as BLE. Dual-mode and unknown-type devices are saved as
            // Classic.
            val ble = d.type == BluetoothDevice.DEVICE_TYPE_LE
            entries.add(DeviceEntry(d.name ?: "(unnamed)", d.address, ble, true))
        }
        refresh()
    }

    @SuppressLint("MissingPermission")
    private fun startScan() {
        // Scanning without the permission throws, so a denied request is asked again instead.
        if (!permissionsGranted) { requestNeededPermissions(); return }
        // bluetoothLeScanner is null while Bluetooth is off, so the scan is refused with a toast.
        val scanner: BluetoothLeScanner = btAdapter?.bluetoothLeScanner
            ?: run { Toast.makeText(this, "Turn Bluetooth on first", Toast.LENGTH_SHORT).show(); return }
        Funnel.track(this, "ble_scan")
        scanning = true
        scanButton.text = "Stop scanning"
        scanProgress.visibility = View.VISIBLE

        val cb = object : ScanCallback() {
            // The name comes from the advertisement, falling back to the device's cached name, and
            // devices with neither are skipped. A BLE row with the same address, bonded or
            // scanned, blocks a duplicate. A bonded Classic row with that address does not.
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val dev = result.device
                val name = result.scanRecord?.deviceName ?: dev.name ?: return // skip unnamed devices
                if (entries.any { it.address == dev.address && it.ble }) return
                entries.add(DeviceEntry(name, dev.address, true, false))
                refresh()
            }
            // Calling stopScan on failure resets the button, the spinner and the pending timeout.
            override fun onScanFailed(errorCode: Int) {
                Toast.makeText(this@ConnectActivity, "BLE scan failed (code $errorCode)",
                    Toast.LENGTH_SHORT).show()
                stopScan()
            }
        }
        scanCallback = cb
        scanner.startScan(cb)
        // Ends the scan automatically after SCAN_MS, which is 12 seconds, unless stopScan runs
        // first.
        handler.postDelayed({ stopScan() }, SCAN_MS)
    }

    @SuppressLint("MissingPermission")
    private fun stopScan() {
        // This guard makes the repeated calls from the timeout, onPause, choose and the button
        // no-ops after the first.
        if (!scanning) return
        scanning = false
        // The null token removes every pending callback on this handler, which here is only the
        // timeout.
        handler.removeCallbacksAndMessages(null)
        // stopScan needs the same callback instance that was passed to startScan.
        scanCallback?.let { btAdapter?.bluetoothLeScanner?.stopScan(it) }
        scanCallback = null
        scanButton.text = "Scan for BLE devices"
        scanProgress.visibility = View.GONE
    }

    private fun refresh() {
        listAdapter.notifyDataSetChanged()
        // The empty text shows only when there are no bonded rows and no scan rows.
        emptyText.visibility = if (entries.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun choose(e: DeviceEntry) {
        // Stops any scan before leaving the screen.
        stopScan()
        val next = intent.getStringExtra(EXTRA_NEXT)
        Funnel.track(this, "adapter_chosen", next ?: NEXT_DASHBOARD)
        // Persists the choice so the test button can reuse it later.
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        prefs.edit()
            .putString("adapter_address", e.address)
            .putString("adapter_name", e.name)
            .putBoolean("adapter_ble", e.ble)
            .apply()
        // Each destination gets the same address, ble and name extras. O2 and EVAP share
        // MonitorTestActivity and differ only by the "kind" extra.
        when (intent.getStringExtra(EXTRA_NEXT)) {
            NEXT_READINESS -> startActivity(Intent(this, ReadinessActivity::class.java)
                .putExtra("address", e.address).putExtra("ble", e.ble).putExtra("name", e.name))
            NEXT_DASHBOARD -> startActivity(Intent(this, DashboardActivity::class.java)
                .putExtra("address", e.address).putExtra("ble", e.ble).putExtra("name", e.name))
            NEXT_REGISTER -> startActivity(Intent(this, RegisterActivity::class.java)
                .putExtra("address", e.address).putExtra("ble", e.ble).putExtra("name", e.name))
            NEXT_BATTERY -> startActivity(Intent(this, BatteryTestActivity::class.java)
                .putExtra("address", e.address).putExtra("ble", e.ble).putExtra("name", e.name))
            NEXT_O2 -> startActivity(Intent(this, MonitorTestActivity::class.java).putExtra("kind", "o2")
                .putExtra("address", e.address).putExtra("ble", e.ble).putExtra("name", e.name))
            NEXT_EVAP -> startActivity(Intent(this, MonitorTestActivity::class.java).putExtra("kind", "evap")
                .putExtra("address", e.address).putExtra("ble", e.ble).putExtra("name", e.name))
            NEXT_SCAN -> startActivity(Intent(this, ScanActivity::class.java)
                .putExtra("address", e.address).putExtra("ble", e.ble).putExtra("name", e.name))
            NEXT_GRAPH -> startActivity(Intent(this, LiveGraphActivity::class.java)
                .putExtra("address", e.address).putExtra("ble", e.ble).putExtra("name", e.name))
            NEXT_STATS -> startActivity(Intent(this, StatsActivity::class.java)
                .putExtra("address", e.address).putExtra("ble", e.ble).putExtra("name", e.name))
            NEXT_PROBE -> startActivity(Intent(this, ProbeActivity::class.java)
                .putExtra("address", e.address).putExtra("ble", e.ble).putExtra("name", e.name))
        }
        // The screen always finishes, so going back from the destination skips the picker.
        finish()
    }

    override fun onPause() {
        super.onPause()
        // Stops the scan and its timeout whenever the screen leaves the foreground.
        stopScan()
    }

    companion object {
        /**
         * Scan duration in milliseconds, used by startScan for the automatic stop.
         */
        private const val SCAN_MS = 12000L
        /**
         * Request code for the enable-Bluetooth prompt, checked in onActivityResult. It differs
         * from the permission request code 1.
         */
        private const val REQ_ENABLE_BT = 2

        // Screen to open once an adapter is picked.
        const val EXTRA_NEXT = "next"
        /**
         * Also used as the tracking label when no destination extra is given.
         */
        const val NEXT_DASHBOARD = "dashboard"
        const val NEXT_REGISTER = "register"   // the VIN read
        const val NEXT_BATTERY = "battery"     // the battery test
        const val NEXT_O2 = "o2"
        const val NEXT_EVAP = "evap"
        const val NEXT_SCAN = "scan"           // the vehicle scan
        const val NEXT_GRAPH = "graph"         // the live graphs
        const val NEXT_PROBE = "probe"         // the JDM probe
        const val NEXT_READINESS = "readiness"
        const val NEXT_STATS = "stats"          // drive statistics
    }
}
