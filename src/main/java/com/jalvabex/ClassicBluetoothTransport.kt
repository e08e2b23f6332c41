/*
 * Opens an RFCOMM socket to the device on the SPP UUID, then runs a reader thread that passes each
 * received chunk to onData. send writes on the caller's thread and needs a prior successful
 * connect. close clears running before closing the socket, so the reader exits without calling
 * onDisconnected.
 */
package com.jalvabex

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * Bluetooth Classic (SPP) transport. Same transport contract as the other
 * transports, so the logger above it does not care which one it talks to.
 */
class ClassicBluetoothTransport(
    private val device: BluetoothDevice,
) : ObdTransport {

    companion object {
        /** Serial Port Profile service UUID. */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    private var socket: BluetoothSocket? = null
    private var output: OutputStream? = null
    /**
     * Volatile because close runs on another thread while the reader thread checks this flag.
     */
    @Volatile private var running = false

    override var onData: ((ByteArray) -> Unit)? = null
    override var onDisconnected: ((String) -> Unit)? = null
    override val description = "Bluetooth Classic (SPP)"

    override fun connect() {
        // Service-record socket first, then the insecure one if that fails.
        val sock = try {
            device.createRfcommSocketToServiceRecord(SPP_UUID).also { it.connect() }
        } catch (e: IOException) {
            // If this connect also throws, the exception leaves connect with no state set and no
            // reader started.
            device.createInsecureRfcommSocketToServiceRecord(SPP_UUID).also { it.connect() }
        }
        socket = sock
        output = sock.outputStream
        running = true
        val stream = sock.inputStream
        Thread({ readLoop(stream) }, "obd-classic-reader").start()
    }

    private fun readLoop(stream: InputStream) {
        val buf = ByteArray(1024)
        try {
            while (running) {
                val n = stream.read(buf)
                if (n < 0) break
                // The buffer is reused on the next read, so a 7-byte read hands on its own 7-byte
                // copy.
                if (n > 0) onData?.invoke(buf.copyOf(n))
            }
        } catch (e: IOException) {
            if (running) onDisconnected?.invoke(e.message ?: "Bluetooth link lost")
            return
        }
        if (running) onDisconnected?.invoke("adapter closed the connection")
    }

    override fun send(bytes: ByteArray) {
        val out = output ?: throw IOException("not connected")
        out.write(bytes)
        out.flush()
    }

    override fun close() {
        // Cleared before the socket closes so the reader's resulting IOException is not reported
        // as a disconnect.
        running = false
        try { socket?.close() } catch (_: IOException) {}
        socket = null
        output = null
    }
}
