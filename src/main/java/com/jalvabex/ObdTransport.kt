package com.jalvabex

import java.io.IOException

/**
 * Raw byte transport to the OBD-II adapter.
 *
 * Kept deliberately dumb: framing and AT command logic live elsewhere.
 */
interface ObdTransport {
    /** Called with every chunk of bytes received from the adapter. */
    var onData: ((ByteArray) -> Unit)?

    /** Called when the link drops. */
    var onDisconnected: ((reason: String) -> Unit)?

    /** Open the link; throws on failure. */
    @Throws(IOException::class, InterruptedException::class)
    fun connect()

    /** Send raw bytes to the adapter. */
    @Throws(IOException::class, InterruptedException::class)
    fun send(bytes: ByteArray)

    /** Tear down the link. */
    fun close()

    /** Human-readable description for logs/header bar. */
    val description: String
}
