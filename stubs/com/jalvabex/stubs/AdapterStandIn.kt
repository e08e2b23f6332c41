// Stand-in for the ELM327 adapter and the car (a device the app needs and tests can't have): wires
// an ELM327 session with a simulated car into Robolectric's Bluetooth, over Classic and over LE.
package com.jalvabex.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanResult
import android.content.Context
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import java.util.UUID
import kotlin.concurrent.thread

/**
 * The adapter as the app finds it: a paired Classic (SPP) device at [CLASSIC_ADDRESS] and an LE
 * device at [BLE_ADDRESS] that a BLE scan sees, with service FFE0 and its notify+write
 * characteristic FFE1. Every link opened to either gets its own [Elm327StandIn] in front of the
 * one [car]. Start it with [install]; set the car's VIN and codes through [car].
 */
class AdapterStandIn private constructor(val car: SimulatedCar) {

    /** A new RFCOMM socket whose streams reach a new ELM327 session; see [StandInBluetoothDevice]. */
    fun openSocket(): BluetoothSocket {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        val shadow = shadowOf(socket)
        val fromApp = shadow.outputStreamSink
        val toApp = shadow.inputStreamFeeder
        val elm = Elm327StandIn(car) { toApp.write(it); toApp.flush() }
        thread(isDaemon = true, name = "stand-in-spp") {
            // Serves while the socket is connected; a socket never connected is let go after 30 s.
            val born = System.currentTimeMillis()
            var seen = false
            val buf = ByteArray(256)
            while (true) {
                if (socket.isConnected) seen = true
                else if (seen || System.currentTimeMillis() - born > 30_000) break
                val n = fromApp.available()
                if (n > 0) elm.feed(buf.copyOf(fromApp.read(buf, 0, minOf(n, buf.size)))) else Thread.sleep(5)
            }
            elm.close()
        }
        return socket
    }

    /** Gives a GATT link the adapter's service and a session, then connects it as the stack would. */
    private fun wireGatt(gatt: BluetoothGatt, address: String) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val props = BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE or
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        val perms = BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
        val ch = BluetoothGattCharacteristic(FFE1, props, perms)
        ch.addDescriptor(BluetoothGattDescriptor(CCCD, perms))
        val service = BluetoothGattService(FFE0, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(ch)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(ch)
        val app = shadow.gattCallback
        // Replies go back as notifications of at most 20 bytes, as small adapters send them.
        val elm = Elm327StandIn(car) { bytes ->
            for (part in bytes.toList().chunked(20)) {
                val note = BluetoothGattCharacteristic(FFE1, props, perms)
                note.value = part.toByteArray()
                app.onCharacteristicChanged(gatt, note)
            }
        }
        shadow.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) elm.close()
                app.onConnectionStateChange(g, status, newState)
            }
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(g, d, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                elm.feed(c.value.copyOf())
                app.onCharacteristicWrite(g, c, status)
            }
        }
        thread(isDaemon = true, name = "stand-in-gatt") { shadow.notifyConnection(address) }
    }

    companion object {
        const val CLASSIC_ADDRESS = "00:1D:A5:68:98:8A"
        const val BLE_ADDRESS = "C4:BE:84:2A:10:7F"
        private val FFE0: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        private val FFE1: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** The stand-in of the running test or launch. */
        @Volatile var current: AdapterStandIn? = null
            private set

        /**
         * Turns Bluetooth on, pairs the Classic adapter "OBDII", makes the LE adapter "IOS-Vlink"
         * show up in BLE scans, and returns the stand-in with a fresh [car].
         */
        fun install(context: Context, car: SimulatedCar = SimulatedCar()): AdapterStandIn {
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            shadowOf(adapter).setEnabled(true)
            val standIn = AdapterStandIn(car)
            val classic = adapter.getRemoteDevice(CLASSIC_ADDRESS)
            shadowOf(classic).setName("OBDII")
            shadowOf(classic).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
            shadowOf(classic).setBondState(BluetoothDevice.BOND_BONDED)
            shadowOf(adapter).setBondedDevices(setOf(classic))
            val le = adapter.getRemoteDevice(BLE_ADDRESS)
            shadowOf(le).setName("IOS-Vlink")
            shadowOf(le).setType(BluetoothDevice.DEVICE_TYPE_LE)
            shadowOf(le).setGattConnectionInterceptor { standIn.wireGatt(it, BLE_ADDRESS) }
            Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner)
                .addScanResult(ScanResult(le, null, -58, 0L))
            current = standIn
            return standIn
        }
    }
}
