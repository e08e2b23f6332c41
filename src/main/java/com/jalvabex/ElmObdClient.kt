package com.jalvabex

import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Talks OBD-II to the car through an ELM327 adapter over any [ObdTransport]: sends one command at
 * a time, waits for the adapter's `>` prompt, and turns the replies into values, codes and test
 * results. Replies are read with headers off, except where the sender matters.
 */
class ElmObdClient(private val transport: ObdTransport) {

    /** The VIN read with the raw 09 00 and 09 02 replies it came from, kept for diagnosis. */
    class VinRead(val vin: String?, val supportRaw: String, val vinRaw: String)

    /** Called with a short human label at each step of [initialize]. */
    var onProgress: ((String) -> Unit)? = null

    /** The adapter's own name, as ATZ gives it ("ELM327 v1.5"). */
    var adapterId = ""
        private set

    /** The car's protocol as ATDP names it. */
    var protocolName = ""
        private set

    /** ATDPN's protocol digit; 6 and up are CAN. */
    var protocolNumber = 0
        private set

    /** Whether SID 21 (Toyota's own data lists) may be tried when mode 01 stays silent. */
    var jdmSid21Allowed = false

    /** Whether SID 21 is tried before mode 01, for cars known to answer only it. */
    var jdmSid21Hint = false

    /** True once the car answered SID 21 instead of mode 01; [readPid] then reads 21 01. */
    var sid21 = false
        private set

    private val incoming = LinkedBlockingQueue<ByteArray>()
    private var headers = false
    /** The PIDs of the last batch, which [auditionLiveSources] asks again. */
    private var lastBatch: List<Pid> = emptyList()

    private val isCan get() = protocolNumber >= 6

    init {
        transport.onData = { incoming.put(it) }
    }

    /**
     * Sends [cmd] and returns the adapter's reply up to its prompt, without the echo, one line per
     * line of the reply. Throws IOException when no prompt comes within [timeoutMs].
     */
    @Synchronized
    @Throws(IOException::class, InterruptedException::class)
    fun command(cmd: String, timeoutMs: Long = 4000): String {
        // Whatever is still queued belongs to an earlier command that was given up on.
        incoming.clear()
        transport.send("$cmd\r".toByteArray(Charsets.US_ASCII))
        val reply = StringBuilder()
        val deadline = System.currentTimeMillis() + timeoutMs
        while (reply.indexOf(">") < 0) {
            val chunk = incoming.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                ?: throw IOException("No answer to $cmd within $timeoutMs ms")
            reply.append(String(chunk, Charsets.ISO_8859_1))
        }
        val lines = reply.substring(0, reply.indexOf(">")).split('\r', '\n')
            .map { it.trim() }.filter { it.isNotEmpty() }
        // With echo on, the adapter repeats the command before its answer.
        val echoed = lines.firstOrNull()?.replace(" ", "").equals(cmd.replace(" ", ""), ignoreCase = true)
        return (if (echoed) lines.drop(1) else lines).joinToString("\n")
    }

    /**
     * Resets and sets up the adapter, then finds the car's protocol (up to about 15 s). Throws
     * IOException when the car answers neither mode 01 nor, where allowed, SID 21.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun initialize() {
        progress("Resetting the adapter…")
        adapterId = command("ATZ", 8000).lines().lastOrNull { it.isNotBlank() }?.trim().orEmpty()
        progress("${adapterId.ifBlank { "Adapter" }} answered — setting it up…")
        for (c in listOf("ATE0", "ATL0", "ATS0", "ATH0", "ATSP0")) command(c)
        headers = false
        sid21 = false
        val found = (jdmSid21Allowed && jdmSid21Hint && trySid21()) || searchMode01() ||
            (jdmSid21Allowed && !jdmSid21Hint && trySid21())
        if (!found) throw IOException("The car didn't answer — is the ignition on?")
        protocolName = command("ATDP").removePrefix("AUTO, ").trim()
        protocolNumber = command("ATDPN").trim().lastOrNull()?.digitToIntOrNull(16) ?: 0
        progress("Car found — $protocolName")
    }

    private fun progress(step: String) = onProgress?.invoke(step)

    private fun searchMode01(): Boolean {
        progress("Searching for the car's protocol…")
        return messages(command("0100", 15000)).any { it.second.size >= 2 && it.second[0] == 0x41 && it.second[1] == 0 }
    }

    /** Asks the engine ECU's 21 01 data list on CAN 11-bit, where Toyota's JDM cars answer it. */
    private fun trySid21(): Boolean {
        progress("Asking the engine ECU's own data list (SID 21)…")
        for (c in listOf("ATSP6", "ATSH7E0", "ATCRA7E8")) command(c)
        sid21 = sid21List() != null
        // Back to the broadcast search for mode 01.
        if (!sid21) for (c in listOf("ATSP0", "ATSH7DF", "ATCRA")) command(c)
        return sid21
    }

    private fun sid21List(): IntArray? =
        messages(command("2101")).map { it.second }.firstOrNull { it.size >= 4 && it[0] == 0x61 && it[1] == 0x01 }

    /** Mode 01 data bytes of [pid] (hex, e.g. "0C"), or null when the car doesn't answer it. */
    @Throws(IOException::class, InterruptedException::class)
    fun readRaw(pid: String, bytes: Int): IntArray? {
        val p = pid.toInt(16)
        return messages(command("01$pid")).map { it.second }
            .firstOrNull { it.size >= 2 + bytes && it[0] == 0x41 && it[1] == p }?.copyOfRange(2, 2 + bytes)
    }

    /** The decoded value of [pid], or null when the car doesn't answer it. */
    @Throws(IOException::class, InterruptedException::class)
    fun readPid(pid: Pid): Double? {
        if (!sid21) return readRaw(pid.code, pid.dataBytes)?.let(pid.decode)
        // Of the 21 01 list only the RPM's place is known: its first two bytes, in quarter rpm.
        if (pid !== Pids.RPM) return null
        return sid21List()?.let { (it[2] * 256 + it[3]) / 4.0 }
    }

    /**
     * Reads [pids] with several PIDs per request on CAN (up to six), one at a time otherwise.
     * Returns the values that came back; empty when nothing answered.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun readBatch(pids: List<Pid>): Map<Pid, Double> {
        lastBatch = pids
        val out = LinkedHashMap<Pid, Double>()
        for (group in pids.chunked(if (isCan) 6 else 1)) {
            for ((_, m) in messages(command("01" + group.joinToString("") { it.code }))) decodeBatch(m, group, out)
        }
        return out
    }

    /** Walks one multi-PID answer (41 pid data pid data …) into [out]; returns how many it held. */
    private fun decodeBatch(m: IntArray, group: List<Pid>, out: MutableMap<Pid, Double>): Int {
        if (m.firstOrNull() != 0x41) return 0
        var i = 1
        var n = 0
        while (i < m.size) {
            val pid = group.firstOrNull { it.code.equals("%02X".format(m[i]), true) } ?: break
            if (i + 1 + pid.dataBytes > m.size) break
            out.putIfAbsent(pid, pid.decode(m.copyOfRange(i + 1, i + 1 + pid.dataBytes)))
            i += 1 + pid.dataBytes
            n++
        }
        return n
    }

    /** The mode 01 PID numbers the car announces through its 01 00, 01 20, … bitmaps. */
    @Throws(IOException::class, InterruptedException::class)
    fun supportedPids(): Set<Int> = supported("01", 0x41)

    /** The mode 06 monitor ids the car announces through its 06 00, 06 20, … bitmaps. */
    @Throws(IOException::class, InterruptedException::class)
    fun supportedMids(): Set<Int> = supported("06", 0x46)

    private fun supported(mode: String, sid: Int): Set<Int> {
        val out = HashSet<Int>()
        var base = 0
        while (base <= 0xE0) {
            // Every answering ECU's bitmap counts.
            for ((_, m) in messages(command(mode + "%02X".format(base)))) {
                if (m.size < 6 || m[0] != sid || m[1] != base) continue
                val bits = (m[2] shl 24) or (m[3] shl 16) or (m[4] shl 8) or m[5]
                for (i in 0 until 32) if (bits and (1 shl (31 - i)) != 0) out.add(base + i + 1)
            }
            // The last bit of each range says whether the next range is worth asking.
            if (base + 0x20 !in out) break
            base += 0x20
        }
        return out
    }

    /**
     * Asks the last batch's PIDs once with headers on, counts the answers of each ECU, and points
     * the request header and receive filter at the ECU that answered most, so later batches stop
     * waiting for the others.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun auditionLiveSources() {
        val counts = HashMap<String, Int>()
        withHeaders {
            for (group in lastBatch.ifEmpty { Pids.ALL }.chunked(6)) {
                for ((ecu, m) in messages(command("01" + group.joinToString("") { it.code }))) {
                    counts[ecu] = (counts[ecu] ?: 0) + decodeBatch(m, group, HashMap())
                }
            }
        }
        val best = counts.maxByOrNull { it.value }?.key ?: return
        // A reply from 7E8 is asked at 7E0; a 29-bit 18DAF110 at 18DA10F1.
        val request = if (best.length == 3) "%03X".format(best.toInt(16) - 8)
            else best.substring(0, 4) + best.substring(6, 8) + best.substring(4, 6)
        command("ATSH$request")
        command("ATCRA$best")
    }

    /** The adapter's reading of the supply voltage, e.g. "12.4V", or null. */
    @Throws(IOException::class, InterruptedException::class)
    fun batteryVoltage(): String? = command("ATRV").trim().takeIf { it.firstOrNull()?.isDigit() == true }

    /** The trouble codes of [mode] (03 stored, 07 pending, 0A permanent) from every answering ECU. */
    @Throws(IOException::class, InterruptedException::class)
    fun readDtcs(mode: String): List<String> = messages(command(mode)).flatMap { codesOf(mode, it.second) }

    /** Each code of [mode] with the ECU that reported it, e.g. "the engine ECU (7E8)". */
    @Throws(IOException::class, InterruptedException::class)
    fun attributeDtcs(mode: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for ((ecu, m) in withHeaders { messages(command(mode)) }) {
            for (code in codesOf(mode, m)) out.putIfAbsent(code, ecuName(ecu))
        }
        return out
    }

    private fun codesOf(mode: String, m: IntArray): List<String> {
        if (m.firstOrNull() != mode.toInt(16) + 0x40) return emptyList()
        // On CAN a count byte follows the service byte; older protocols pad with 00 00 instead.
        return m.drop(if (isCan) 2 else 1).chunked(2).filter { it.size == 2 && (it[0] != 0 || it[1] != 0) }
            .map { Dtc.decode(it[0], it[1]) }
    }

    private fun ecuName(id: String) = when (id) {
        "7E8", "18DAF110", "10" -> "the engine ECU ($id)"
        "7E9", "18DAF118", "18" -> "the transmission ($id)"
        else -> "the module at $id"
    }

    /** Clears the codes (mode 04); true when an ECU confirms. */
    @Throws(IOException::class, InterruptedException::class)
    fun clearDtcs(): Boolean = messages(command("04", 8000)).any { it.second.firstOrNull() == 0x44 }

    /** The VIN, or null when the car doesn't give one. */
    @Throws(IOException::class, InterruptedException::class)
    fun readVin(): String? = readVinDetailed().vin

    /** The VIN with the raw 09 00 and 09 02 replies. */
    @Throws(IOException::class, InterruptedException::class)
    fun readVinDetailed(): VinRead {
        val support = command("0900")
        val raw = command("0902", 6000)
        val text = info(raw, 0x02).map { it.toChar() }.filter { it in '0'..'9' || it in 'A'..'Z' }.joinToString("")
        return VinRead(text.takeLast(17).takeIf { it.length == 17 }, support, raw)
    }

    /** The first calibration id (09 04), or null. */
    @Throws(IOException::class, InterruptedException::class)
    fun readCalibrationId(): String? = info(command("0904"), 0x04).take(16)
        .filter { it in 0x20..0x7E }.map { it.toChar() }.joinToString("").trim().ifEmpty { null }

    /** Mode 09 data bytes of [pid] after the count (CAN) or frame number (older protocols). */
    private fun info(reply: String, pid: Int): List<Int> =
        messages(reply).map { it.second }.filter { it.size > 3 && it[0] == 0x49 && it[1] == pid }.flatMap { it.drop(3) }

    /** The code that stored the freeze frame (02 02), or null. */
    @Throws(IOException::class, InterruptedException::class)
    fun readFreezeTrigger(): String? {
        val m = messages(command("0202")).map { it.second }
            .firstOrNull { it.size >= 4 && it[0] == 0x42 && it[1] == 0x02 } ?: return null
        // Most ECUs repeat the frame number before the code.
        val at = if (m.size >= 5) 3 else 2
        return if (m[at] == 0 && m[at + 1] == 0) null else Dtc.decode(m[at], m[at + 1])
    }

    /** [pid]'s value in freeze frame 00 (02 xx 00), or null. */
    @Throws(IOException::class, InterruptedException::class)
    fun readFreezeFrame(pid: Pid): Double? {
        val p = pid.code.toInt(16)
        return messages(command("02${pid.code}00")).map { it.second }
            .firstOrNull { it.size >= 3 + pid.dataBytes && it[0] == 0x42 && it[1] == p }
            ?.let { pid.decode(it.copyOfRange(3, 3 + pid.dataBytes)) }
    }

    /** Mode 06 results of monitor [mid], each test as one [MonitorTest]. */
    @Throws(IOException::class, InterruptedException::class)
    fun readMonitorTests(mid: Int): List<MonitorTest> {
        val out = ArrayList<MonitorTest>()
        for ((_, m) in messages(command("06%02X".format(mid)))) {
            if (m.firstOrNull() != 0x46) continue
            // Each test is nine bytes: MID, TID, unit, then value, min and max as 16-bit words.
            var i = 1
            while (i + 9 <= m.size) {
                val uas = m[i + 2]
                // Units from 0x80 up are signed.
                fun word(k: Int) = ((m[k] shl 8) or m[k + 1]).let { if (uas >= 0x80) it.toShort().toInt() else it }
                if (m[i] == mid) out.add(MonitorTest(m[i], m[i + 1], uas, word(i + 3), word(i + 5), word(i + 7)))
                i += 9
            }
        }
        return out
    }

    private fun <T> withHeaders(block: () -> T): T {
        command("ATH1")
        headers = true
        try {
            return block()
        } finally {
            headers = false
            command("ATH0")
        }
    }

    /**
     * Splits a reply into messages as (sender, bytes), joining multi-frame (ISO-TP) answers and
     * skipping what isn't data (SEARCHING..., NO DATA, ?). The sender is "" with headers off.
     */
    private fun messages(reply: String): List<Pair<String, IntArray>> {
        val out = ArrayList<Pair<String, IntArray>>()
        // Multi-frame answers being put together: sender to (announced length, bytes so far).
        val partial = HashMap<String, Pair<Int, ArrayList<Int>>>()
        fun add(id: String, bytes: List<Int>) {
            val p = partial[id] ?: return
            p.second.addAll(bytes)
            if (p.second.size >= p.first) out.add(id to p.second.take(p.first).toIntArray()).also { partial.remove(id) }
        }
        for (raw in reply.lines()) {
            val line = raw.replace(" ", "").uppercase()
            val frameNo = line.length > 2 && line[1] == ':'
            val hex = if (frameNo) line.substring(2) else line
            if (hex.isEmpty() || hex.any { it !in "0123456789ABCDEF" }) continue
            when {
                headers && !isCan -> if (hex.length >= 10) out.add(hex.substring(4, 6) to bytes(hex.substring(6, hex.length - 2)))
                headers -> {
                    val idLen = if (protocolNumber == 7 || protocolNumber == 9) 8 else 3
                    if (hex.length < idLen + 2) continue
                    val id = hex.substring(0, idLen)
                    val d = bytes(hex.substring(idLen))
                    when (d[0] shr 4) {
                        0 -> out.add(id to d.copyOfRange(1, minOf(d.size, 1 + (d[0] and 0x0F))))
                        1 -> if (d.size > 2) {
                            partial[id] = (((d[0] and 0x0F) shl 8) or d[1]) to ArrayList()
                            add(id, d.drop(2))
                        }
                        2 -> add(id, d.drop(1))
                    }
                }
                frameNo -> add("", bytes(hex).toList())
                // Headers off, a lone three-digit line announces a multi-frame answer's length.
                hex.length == 3 -> partial[""] = hex.toInt(16) to ArrayList()
                hex.length % 2 == 0 -> out.add("" to bytes(hex))
            }
        }
        return out
    }

    private fun bytes(hex: String) = IntArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16) }
}
