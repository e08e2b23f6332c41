// Stand-in plumbing for the app's HTTP backends, which can't be had here: not the app's code.
package com.jalvabex.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONException
import org.json.JSONObject

/**
 * Stand-in plumbing for the app's HTTP backends, which can't be had here: a small JSON-over-POST
 * server on 127.0.0.1 that hands each posted body at [path] to [answer].
 */
abstract class JsonServer(private val path: String) {
    private var server: HttpServer? = null

    /** Listens on 127.0.0.1 at a free port and returns the base URL to set in the app's settings. */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext(path) { ex ->
            ex.use {
                // A body that is not what the app sends is the client's fault: 400 with the reason.
                val (code, reply) = if (ex.requestMethod != "POST") {
                    405 to JSONObject().put("error", "POST only")
                } else try {
                    answer(ex.requestBody.readBytes().decodeToString())
                } catch (e: JSONException) {
                    400 to JSONObject().put("error", e.message)
                }
                val bytes = reply.toString().toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
        }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    /** Stops listening. */
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Answers one posted [body] with an HTTP status and a JSON reply; throws JSONException on a bad body. */
    protected abstract fun answer(body: String): Pair<Int, JSONObject>
}
