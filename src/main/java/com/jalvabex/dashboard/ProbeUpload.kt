package com.jalvabex.dashboard

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Shared HTTP POST to the dashboard's probe-log endpoint.
 */
object ProbeUpload {
    /**
     * POSTs [body] (already-serialised JSON) to `<base>/api/obd/probe-log`.
     * Returns (httpStatus, responseBody). Throws IOException on transport
     * failure (DNS, connect, read timeout).
     */
    @Throws(IOException::class)
    fun post(base: String, body: ByteArray): Pair<Int, String> {
        val url = URL(base.trimEnd('/') + "/api/obd/probe-log")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Timeouts are in milliseconds: 15 s to connect, 30 s to read.
            connectTimeout = 15000
            readTimeout = 30000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            // Asks an ngrok tunnel to skip its HTML warning page so the JSON endpoint answers
            // directly.
            setRequestProperty("ngrok-skip-browser-warning", "1")
        }
        try {
            conn.outputStream.use { it.write(body) }
            // For non-2xx codes the body is read from errorStream. If that is null, the response
            // is an empty string.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            val response = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            return Pair(conn.responseCode, response)
        } finally {
            // Disconnecting in finally releases the connection even when the write or read throws.
            conn.disconnect()
        }
    }
}
