package com.jalvabex

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context

import java.io.IOException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Bluetooth Low Energy transport for BLE OBD adapters ("FFE0", "FFF0",
 * Nordic-UART style). They expose a single serial pipe over two
 * characteristics of one GATT service: commands are written to one (the
 * "write" characteristic), and the replies arrive as BLE notifications from
 * the other. That gives the same byte-in/byte-out abstraction as RFCOMM.
 *
 * Connect/discover/descriptor-write/write are all asynchronous callbacks, so
 * connect() blocks on a latch until the link is ready, reports progress via
 * [onEvent] so the UI can show what's happening, and retries the connect a
 * few times before giving up.
 */
class BleTransport(private val context: Context, private val device: BluetoothDevice) : ObdTransport {

    override var onData: ((ByteArray) -> Unit)? = null
    override var onDisconnected: ((String) -> Unit)? = null

    /** Progress/diagnostic breadcrumbs. */
    var onEvent: ((String) -> Unit)? = null

    private var gatt: BluetoothGatt? = null
    private var writeChar: BluetoothGattCharacteristic? = null
    private var notifyChar: BluetoothGattCharacteristic? = null

    @Volatile private var connected = false
    @Volatile private var failure: String? = null
    @Volatile private var mtu = 23

    override val description = "Bluetooth LE"

    /** Fresh latch per attempt — a CountDownLatch can't be reused. */
    @Volatile private var ready = CountDownLatch(1)

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // Asking for high priority shortens the connection interval, so request/reply
                    // round trips are quicker.
                    g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                    // Negotiate a bigger MTU so long replies aren't chopped;
                    // service discovery follows the MTU callback.
                    if (!g.requestMtu(185)) g.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    onEvent?.invoke(
                        "disconnected, status $status (" +
                            (if (connected) "was connected" else "while connecting") + ")",
                    )
                    // A drop before setup finished counts as a failed attempt. Releasing the latch
                    // here lets connect() retry at once instead of waiting out the 8 s.
                    if (connected) {
                        connected = false
                        onDisconnected?.invoke("BLE link lost (status $status)")
                    } else {
                        failure = "could not connect (status $status)"
                        ready.countDown()
                    }
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, newMtu: Int, status: Int) {
            // A failed MTU exchange leaves mtu at 23, which gives 20-byte chunks in send().
            // Discovery still runs either way, because the connect sequence continues only from
            // here.
            if (status == BluetoothGatt.GATT_SUCCESS) mtu = newMtu
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failure = "service discovery failed (status $status)"
                ready.countDown(); return
            }
            if (!pickCharacteristics(g)) {
                failure = "no UART-style service on this device — is it really the OBD adapter?"
                ready.countDown(); return
            }
            // Subscribe to notifications from the adapter (replies come back here).
            val ch = notifyChar!!
            g.setCharacteristicNotification(ch, true)
            val cccd = ch.getDescriptor(CCCD)
            // Without a CCCD no descriptor write is issued, so onDescriptorWrite never fires.
            // Ready is signalled here instead.
            if (cccd == null) {
                connected = true; ready.countDown()
            } else {
                // Notifications are preferred when the characteristic supports them; otherwise
                // indications are used.
                val value = if (ch.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                cccd.value = value
                g.writeDescriptor(cccd)
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) connected = true
            else failure = "could not enable notifications (status $status)"
            ready.countDown()
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            ch.value?.let { onData?.invoke(it) }
        }
    }

    /** Map the vendor layouts we know, else discover by property.
     *  (Service, notify, write) UUID prefixes; when notify == write a single
     *  characteristic does both directions (FFE0/FFE1). */
    private fun pickCharacteristics(g: BluetoothGatt): Boolean {
        val known = listOf(
            Triple("0000fff0", "0000fff1", "0000fff2"), // FFF0: notify 0xFFF1, write 0xFFF2
            Triple("0000ffe0", "0000ffe1", "0000ffe1"), // FFE0: one char does both
            Triple("0000ffb0", "0000ffb2", "0000ffb1"), // FFB0: notify 0xFFB2, write 0xFFB1
            Triple("6e400001", "6e400003", "6e400002"), // Nordic UART
        )
        for ((svcP, notifyP, writeP) in known) {
            // Matching is on the first 8 hex digits of the lowercased UUID string. The first entry
            // in the list whose service and both characteristics exist wins.
            val svc = g.services.firstOrNull { it.uuid.toString().lowercase().startsWith(svcP) } ?: continue
            val wr = svc.characteristics.firstOrNull { it.uuid.toString().lowercase().startsWith(writeP) } ?: continue
            val nt = svc.characteristics.firstOrNull { it.uuid.toString().lowercase().startsWith(notifyP) } ?: continue
            writeChar = wr; notifyChar = nt; return true
        }
        // Generic fallback: first characteristic that notifies/indicates, first that writes.
        for (svc in g.services) {
            // The first service that has both a notifying and a writable characteristic is used,
            // and these may be two different characteristics.
            val nt = svc.characteristics.firstOrNull {
                it.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                    BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
            } ?: continue
            val wr = svc.characteristics.firstOrNull {
                it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
            } ?: continue
            writeChar = wr; notifyChar = nt; return true
        }
        return false
    }

    @SuppressLint("MissingPermission")
    override fun connect() {
        // Retry a few times; keep the failure reason of the last attempt.
        var lastFailure = "could not connect"
        for (attempt in 1..3) {
            // Attempt 1 connects straight to the given device; later attempts
            // first look it up with a fresh targeted scan.
            val fresh = if (attempt == 1) null else findByScan()
            // When the scan sees nothing, the attempt still goes to the device given at
            // construction.
            val target = fresh ?: device
            val source = if (attempt == 1) "direct"
                else if (fresh != null) "via fresh scan sighting"
                else "direct (scan saw nothing)"
            onEvent?.invoke("connect attempt $attempt $source")

            // Each attempt needs its own latch and a cleared failure, or a stale countdown or
            // reason from the previous attempt would leak in.
            ready = CountDownLatch(1)
            failure = null
            // With autoConnect false this is a direct connect, so a dead adapter ends in a
            // disconnect callback or the 8 s timeout. TRANSPORT_LE keeps dual-mode adapters off
            // classic.
            gatt = target.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            val ok = ready.await(8, TimeUnit.SECONDS)
            if (connected) {
                onEvent?.invoke("connected, mtu $mtu")
                return
            }
            // A recorded reason wins. A latch released with no reason and no link falls back to a
            // generic message; an expired wait means a timeout.
            lastFailure = failure ?: if (ok) "could not connect" else "BLE connection timed out"
            onEvent?.invoke("attempt $attempt failed: $lastFailure")
            // The handle is released before the next attempt, and the 600 ms pause gives the stack
            // time to settle between tries.
            teardown()
            Thread.sleep(600)
        }
        throw IOException("$lastFailure — adapter powered? (ignition on)")
    }

    /**
     * One fresh BLE scan filtered to this adapter's address; returns the device
     * object from the scan, or null if it wasn't seen within 6 s.
     */
    @SuppressLint("MissingPermission")
    private fun findByScan(): BluetoothDevice? {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
            .adapter ?: return null
        val scanner = adapter.bluetoothLeScanner ?: return null
        val latch = CountDownLatch(1)
        var found: BluetoothDevice? = null
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                found = result.device
                latch.countDown()
            }

            override fun onScanFailed(errorCode: Int) {
                onEvent?.invoke("targeted scan failed (code $errorCode)")
                latch.countDown()
            }
        }
        return try {
            val filter = ScanFilter.Builder().setDeviceAddress(device.address).build()
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            scanner.startScan(listOf(filter), settings, cb)
            // A timeout leaves found null, which the caller treats as not seen.
            latch.await(6, TimeUnit.SECONDS)
            onEvent?.invoke(
                if (found != null) "targeted scan: adapter seen"
                else "targeted scan: not seen in 6 s",
            )
            found
        } catch (_: Exception) {
            null
        } finally {
            // The scan is stopped in every case, including after an exception.
            try { scanner.stopScan(cb) } catch (_: Exception) {}
        }
    }

    @SuppressLint("MissingPermission")
    override fun send(bytes: ByteArray) {
        val g = gatt ?: throw IOException("not connected")
        val ch = writeChar ?: throw IOException("not connected")
        if (!connected) throw IOException("not connected")
        // Each ATT write loses 3 bytes to the header, so an MTU of 185 gives 182-byte chunks and
        // the default 23 gives 20.
        val chunk = (mtu - 3).coerceAtLeast(20)
        var i = 0
        while (i < bytes.size) {
            val end = minOf(i + chunk, bytes.size)
            ch.writeType = if (ch.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0)
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            ch.value = bytes.copyOfRange(i, end)
            if (!g.writeCharacteristic(ch)) throw IOException("BLE write failed")
            // The pause comes only between chunks, never after the last one.
            if (end < bytes.size) Thread.sleep(20) // pace consecutive chunks
            i = end
        }
    }

    override fun close() {
        // Clearing connected first sends any later disconnect callback down the "while connecting"
        // branch, so onDisconnected is not reported for a deliberate close.
        connected = false
        teardown()
    }

    @SuppressLint("MissingPermission")
    private fun teardown() {
        gatt?.run {
            // disconnect() drops the link; close() releases the handle.
            try { disconnect() } catch (_: Exception) {}
            try { close() } catch (_: Exception) {}
        }
        // Nulling these makes send() throw "not connected" until the next successful connect().
        gatt = null; writeChar = null; notifyChar = null
    }

    companion object {
        /**
         * The standard Client Characteristic Configuration descriptor (0x2902), written to enable
         * notifications or indications.
         */
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
