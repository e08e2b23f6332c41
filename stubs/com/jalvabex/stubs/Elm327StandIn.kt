// Stand-in for the ELM327 OBD-II adapter (a device the app needs and tests can't have): reads
// commands as bytes, answers them as an ELM327 would, and asks the simulated car behind it.
package com.jalvabex.stubs

import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

/**
 * One ELM327 session: the AT commands the app sends (ATZ, ATI, AT@1, ATRV, ATDP/ATDPN, E/L/S/H
 * on and off, SP, SH, CRA, FCSH, ST, AT0-2, D; "?" for the rest) and OBD requests passed on to
 * [car] on CAN 11-bit at 500 kbaud, framed as the adapter frames them (headers, spaces, ISO-TP
 * multi-frame answers). It works on its own thread, as the adapter does; what it says goes to
 * [output].
 */
class Elm327StandIn(private val car: SimulatedCar, private val output: (ByteArray) -> Unit) {

    private val input = LinkedBlockingQueue<ByteArray>()
    private val line = StringBuilder()
    private var echo = true
    private var linefeeds = false
    private var spaces = true
    private var headers = false
    /** 0 is automatic; the car speaks 6 (CAN 11-bit, 500 kbaud). */
    private var protocol = 0
    private var searched = false
    private var header = "7DF"
    private var filter: Regex? = null

    init {
        thread(isDaemon = true, name = "elm327-stand-in") {
            while (true) {
                val bytes = input.take()
                if (bytes.isEmpty()) break
                for (b in bytes) {
                    val c = (b.toInt() and 0xFF).toChar()
                    if (c == '\r') {
                        respond(line.toString())
                        line.setLength(0)
                    } else if (c != '\n') line.append(c)
                }
            }
        }
    }

    /** Bytes the app sent to the adapter. */
    fun feed(bytes: ByteArray) {
        if (bytes.isNotEmpty()) input.put(bytes)
    }

    /** Ends the session (the link closed). */
    fun close() = input.put(ByteArray(0))

    private fun respond(text: String) {
        val cmd = text.replace(" ", "").uppercase(Locale.US)
        val eol = if (linefeeds) "\r\n" else "\r"
        val said = if (echo) text + eol else ""
        val lines = when {
            cmd.isEmpty() -> emptyList()
            cmd.startsWith("AT") -> at(cmd.substring(2))
            else -> obd(cmd)
        }
        val reply = said + lines.joinToString("") { it + eol } + eol + ">"
        // The app may have dropped the link while this was being worked out.
        try { output(reply.toByteArray(Charsets.US_ASCII)) } catch (_: Exception) {}
    }

    private fun at(c: String): List<String> {
        val ok = listOf("OK")
        return when {
            c == "Z" -> { reset(); protocol = 0; searched = false; listOf("", VERSION) }
            c == "D" -> { reset(); ok }
            c == "I" -> listOf(VERSION)
            c == "@1" -> listOf("OBDII to RS232 Interpreter")
            c == "RV" -> listOf(String.format(Locale.US, "%.1fV", car.batteryVolts()))
            c == "DP" -> listOf(if (protocol == 0) "AUTO" + (if (searched) ", " + NAMES[6] else "") else NAMES[protocol])
            c == "DPN" -> listOf(if (protocol == 0) (if (searched) "A6" else "0") else protocol.toString())
            c.matches(Regex("[ELSH][01]")) -> {
                val on = c[1] == '1'
                when (c[0]) { 'E' -> echo = on; 'L' -> linefeeds = on; 'S' -> spaces = on; else -> headers = on }
                ok
            }
            c.matches(Regex("SPA?[0-9]")) -> { protocol = c.last() - '0'; searched = false; ok }
            c.matches(Regex("SH([0-9A-F]{3}|[0-9A-F]{6}|[0-9A-F]{8})")) -> { header = c.substring(2); ok }
            c == "CRA" -> { filter = null; ok }
            c.matches(Regex("CRA[0-9A-FX]{3}|CRA[0-9A-FX]{8}")) -> { filter = Regex(c.substring(3).replace('X', '.')); ok }
            c.matches(Regex("FCSH([0-9A-F]{3}|[0-9A-F]{8})")) -> ok
            c.matches(Regex("ST[0-9A-F]{2}")) -> ok
            c.matches(Regex("AT[0-2]")) -> ok
            else -> listOf("?")
        }
    }

    /** Back to the adapter's defaults; the protocol stays. */
    private fun reset() {
        echo = true; linefeeds = false; spaces = true; headers = false
        header = "7DF"; filter = null
    }

    private fun obd(c: String): List<String> {
        if (!c.matches(Regex("([0-9A-F]{2})+"))) return listOf("?")
        val out = ArrayList<String>()
        val searching = protocol == 0 && !searched
        if (searching) {
            out += "SEARCHING..."
            searched = true
        }
        if (protocol != 0 && protocol != 6) return out + "UNABLE TO CONNECT"
        // A request and its answers cross the car's bus, and the adapter waits out the stragglers.
        Thread.sleep(BUS_MS)
        val req = IntArray(c.length / 2) { c.substring(it * 2, it * 2 + 2).toInt(16) }
        for (ecu in car.ecus) {
            // 7DF asks every ECU; a physical header asks one.
            if (header != "7DF" && header != ecu.request) continue
            if (filter?.matches(ecu.header) == false) continue
            car.answer(ecu, req)?.let { out += frames(ecu.header, it) }
        }
        if (out.none { it != "SEARCHING..." }) {
            // A search that heard nothing leaves the protocol unknown.
            if (searching) searched = false
            out += if (searching) "UNABLE TO CONNECT" else "NO DATA"
        }
        return out
    }

    /** [data] as the adapter prints it: one line, or an ISO-TP first frame and consecutive frames. */
    private fun frames(id: String, data: IntArray): List<String> {
        val sep = if (spaces) " " else ""
        fun hex(b: List<Int>) = b.joinToString(sep) { "%02X".format(it) }
        fun line(bytes: List<Int>) = if (headers) id + sep + hex(bytes) else hex(bytes)
        if (data.size <= 7) return listOf(if (headers) line(listOf(data.size) + data.toList()) else hex(data.toList()))
        // The last consecutive frame is padded to its full seven bytes.
        val chunks = listOf(data.take(6)) + data.drop(6).chunked(7).map { it + List(7 - it.size) { 0 } }
        if (headers) return chunks.mapIndexed { i, ch ->
            line((if (i == 0) listOf(0x10 or (data.size shr 8), data.size and 0xFF) else listOf(0x20 or (i % 16))) + ch)
        }
        return listOf("%03X".format(data.size)) + chunks.mapIndexed { i, ch -> "%X:".format(i % 16) + sep + hex(ch) }
    }

    companion object {
        const val VERSION = "ELM327 v1.5"
        private const val BUS_MS = 30L
        private val NAMES = listOf(
            "AUTO", "SAE J1850 PWM", "SAE J1850 VPW", "ISO 9141-2", "ISO 14230-4 (KWP 5BAUD)",
            "ISO 14230-4 (KWP FAST)", "ISO 15765-4 (CAN 11/500)", "ISO 15765-4 (CAN 29/500)",
            "ISO 15765-4 (CAN 11/250)", "ISO 15765-4 (CAN 29/250)",
        )
    }
}
