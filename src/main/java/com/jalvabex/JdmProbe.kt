package com.jalvabex

import java.io.IOException
import java.util.LinkedHashSet
import org.json.JSONArray
import org.json.JSONObject

/**
 * Walks a battery of OBD and UDS requests through the injected [send]
 * function, records every exchange and sorts the requests into those that
 * got a positive reply and those that were refused.
 */
class JdmProbe(
    private val send: (cmd: String, timeoutMs: Long) -> String,
    private val onStep: (String) -> Unit,
) {
    class Entry(val t: Long, val cmd: String, val reply: String)

    val entries = ArrayList<Entry>()
    /** Commands that got a positive reply. */
    val live = LinkedHashSet<String>()
    /** Commands answered with a negative response (7F). */
    val refused = LinkedHashSet<String>()
    /**
     * Entry times are milliseconds since this probe was created.
     */
    private val startedAt = System.currentTimeMillis()

    private fun exchange(cmd: String, timeoutMs: Long = 2500): String {
        /**
         * Only IOException becomes a recorded reply, so the battery carries on. Other exceptions
         * propagate.
         */
        val reply = try {
            send(cmd, timeoutMs)
        } catch (e: IOException) {
            "(no reply in ${timeoutMs} ms)"
        }
        /**
         * Same lock as toJson.
         */
        synchronized(entries) { entries.add(Entry(System.currentTimeMillis() - startedAt, cmd, reply)) }
        // positive replies echo the service with +0x40 (01->41, 09->49, 21->61, 22->62)
        val pos = positiveToken(cmd)
        /**
         * AT and unrecognised commands are recorded but never classed live or refused.
         */
        if (pos != null) {
            val compact = reply.replace(" ", "").uppercase()
            // Matched anywhere in the space-free reply, so header bytes from ATH1 do not matter.
            // Example: "010C" needs "410C".
            if (pos in compact) live.add(cmd)
            else if ("7F${cmd.take(2).uppercase()}" in compact) refused.add(cmd)
        }
        return reply
    }

    private fun positiveToken(cmd: String): String? = when {
        cmd.uppercase().startsWith("AT") -> null
        cmd.uppercase().startsWith("01") -> "41${cmd.drop(2).take(2).uppercase()}"
        cmd.uppercase().startsWith("09") -> "49${cmd.drop(2).take(2).uppercase()}"
        cmd.uppercase().startsWith("21") -> "61${cmd.drop(2).take(2).uppercase()}"
        // UDS identifiers are four hex digits: "22F40C" needs "62F40C".
        cmd.uppercase().startsWith("22") -> "62${cmd.drop(2).take(4).uppercase()}"
        else -> null
    }

    /** Resets the adapter, asks the broadcast baseline, then the engine ECU
     *  directly, the VIN, the 21xx data lists and the UDS readings; widens
     *  the search if nothing answered. */
    fun runBattery() {
        onStep("Resetting the adapter…")
        // A reset takes longer than a normal reply.
        exchange("ATZ", timeoutMs = 8000)
        exchange("ATE0"); exchange("ATL0"); exchange("ATS0"); exchange("ATH1"); exchange("ATSP6")
        exchange("ATST32") // ~200 ms reply timeout

        onStep("Baseline — the broadcast question every OBD car should answer…")
        exchange("0100", timeoutMs = 8000)
        exchange("010C", timeoutMs = 4000)

        onStep("Door 1 — the same questions, asked of the engine ECU by name…")
        exchange("ATSH7E0")
        // Sets the transmit header, the receive filter and the flow-control header for multi-frame
        // replies.
        exchange("ATCRA7E8")
        exchange("ATFCSH7E0")
        for (cmd in listOf("0100", "0101", "010C", "0105", "010D")) exchange(cmd, timeoutMs = 4000)

        onStep("VIN, asked directly…")
        exchange("0902", timeoutMs = 6000)

        onStep("Door 2 — Toyota's own data lists (Techstream's way in)…")
        // 64 requests, 2101 to 2140.
        for (page in 0x01..0x40) exchange("21%02X".format(page))

        onStep("Door 3 — UDS mirror readings…")
        for (did in listOf("F400", "F40C", "F40D", "F405", "F411", "F404", "F42F", "F446", "F186")) {
            exchange("22$did")
        }

        // Refusals do not count; only positive replies skip widening.
        if (live.isEmpty()) widen()
    }

    /** Tries the other ECU addresses and CAN protocols. Called only when
     *  [runBattery] heard nothing. */
    private fun widen() {
        onStep("Nothing yet — trying the other ECU addresses…")
        // Each pair is a request address and its reply address.
        for ((tx, rx) in listOf("7E1" to "7E9", "7E2" to "7EA")) {
            exchange("ATSH$tx")
            exchange("ATCRA$rx")
            exchange("ATFCSH$tx")
            exchange("0100", timeoutMs = 4000)
            exchange("2101")
        }

        onStep("Trying the other CAN flavours…")
        // ATD drops the echo, linefeed, space and header settings, so they are sent again.
        exchange("ATD") // back to adapter defaults
        exchange("ATE0"); exchange("ATL0"); exchange("ATS0"); exchange("ATH1")
        exchange("ATSP7") // CAN 29-bit, 500 kbaud
        exchange("0100", timeoutMs = 10000)
        exchange("2101", timeoutMs = 4000)
        exchange("ATSP8") // CAN 11-bit, 250 kbaud
        exchange("0100", timeoutMs = 10000)
    }

    /** Up to eight live commands to sample, without the support and identification requests. */
    fun samplingSet(): List<String> =
        live.filter { it !in setOf("0100", "0101", "0902", "22F400", "22F186") }.take(8)

    /** Sends each command on its own. */
    fun sampleRound(cmds: List<String>) {
        for (cmd in cmds) exchange(cmd, timeoutMs = 2500)
    }

    /** Result summary for the log/notes. */
    fun summary(): String = buildString {
        if (live.isEmpty()) {
            append("No door answered. The recording still matters — it shows exactly where the silence is.")
        } else {
            append("ANSWERED (${live.size}):  ")
            append(live.joinToString("  "))
        }
        if (refused.isNotEmpty()) {
            append("\nREFUSED — awake but declining (${refused.size}):  ")
            append(refused.joinToString("  "))
        }
    }

    /**
     * Each entry is written as [t, cmd, reply].
     */
    fun toJson(token: String, meta: JSONObject): JSONObject {
        val arr = JSONArray()
        synchronized(entries) {
            for (entry in entries) {
                arr.put(JSONArray().put(entry.t).put(entry.cmd).put(entry.reply))
            }
        }
        return JSONObject()
            .put("token", token)
            .put("meta", meta)
            .put("live", JSONArray(live.toList()))
            .put("refused", JSONArray(refused.toList()))
            .put("entries", arr)
    }

    companion object {
        const val TOKEN = "PROBE_TOKEN_PLACEHOLDER"
    }
}
