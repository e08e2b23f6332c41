// Stand-in glue for the ELM327 adapter (a device the app needs and tests can't have): a Robolectric
// shadow that hands each RFCOMM socket opened to the stand-in's Classic address to the stand-in.
package com.jalvabex.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice
import java.util.UUID

/**
 * Robolectric's own shadow keeps one socket for every device and every connect, so a link could
 * not be opened again after it closed; this one gives the stand-in's address a fresh socket each
 * time. Registered for all tests in robolectric.properties.
 */
@Implements(BluetoothDevice::class)
class StandInBluetoothDevice : ShadowBluetoothDevice() {

    @RealObject private lateinit var device: BluetoothDevice

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID?): BluetoothSocket? {
        val standIn = AdapterStandIn.current
        if (standIn != null && device.address == AdapterStandIn.CLASSIC_ADDRESS) return standIn.openSocket()
        return super.createRfcommSocketToServiceRecord(uuid)
    }
}
