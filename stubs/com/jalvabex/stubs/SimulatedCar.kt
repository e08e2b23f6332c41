// Stand-in for the car behind the ELM327 adapter (a device the app needs and tests can't have):
// an engine ECU and a transmission that answer OBD-II requests from a small simulated drive.
package com.jalvabex.stubs

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

/**
 * A small simulated car on CAN 11-bit: an engine ECU (answers at 7E8) and a transmission (7E9).
 * It answers modes 01, 02, 03, 04, 06, 07, 09 and 0A, refuses 21 and 22, and is silent otherwise.
 * Its live values follow a simple drive that starts when the car is made. Its VIN, codes and
 * readiness are set by whoever starts it.
 */
class SimulatedCar {

    /** One control unit: the header it answers with, the one it is asked at, and its codes. */
    class Ecu(val header: String, val request: String) {
        val stored = ArrayList<String>()
        val pending = ArrayList<String>()
        val permanent = ArrayList<String>()
    }

    @Volatile var vin = "1HGCM82633A004352"
    @Volatile var calibrationId = "RGB-CAL-0042"
    /** Ignition on, the engine runs and the alternator holds about 14.2 V; off, the ECUs sleep
     *  and the battery rests at [restingVolts]. */
    @Volatile var ignitionOn = true
    /** What the battery rests at with the ignition off: 12.6 V charged, under 11.8 V flat. */
    @Volatile var restingVolts = 12.6
    /** Off, the ECUs answer mode 01 one PID at a time, as some do: a request for several gets
     *  NO DATA. */
    @Volatile var answersSeveralPids = true
    /** Readiness byte D of PID 01: a set bit is a monitor not yet complete (0x04 = EVAP). */
    @Volatile var incompleteMonitors = 0x04

    val engine = Ecu("7E8", "7E0")
    val transmission = Ecu("7E9", "7E1")
    val ecus = listOf(engine, transmission)

    private val start = System.currentTimeMillis()

    /** Mode 06 results: MID, TID, unit, value, min, max. */
    private val monitorTests = listOf(
        intArrayOf(0x01, 0x01, 0x0B, 450, 300, 600), intArrayOf(0x01, 0x05, 0x10, 72, 0, 100),
        intArrayOf(0x01, 0x07, 0x0B, 60, 0, 200), intArrayOf(0x01, 0x08, 0x0B, 830, 600, 1000),
        intArrayOf(0x02, 0x07, 0x0B, 95, 0, 200), intArrayOf(0x02, 0x08, 0x0B, 760, 700, 1000),
        intArrayOf(0x41, 0x81, 0x24, 2, 0, 10), intArrayOf(0x42, 0x81, 0x24, 3, 0, 10),
        intArrayOf(0x39, 0x8B, 0x01, 15, 0, 4200), intArrayOf(0x3A, 0x8B, 0x01, 120, 0, 3200),
        intArrayOf(0x3B, 0x8B, 0x01, 210, 0, 2500), intArrayOf(0x3C, 0x8B, 0x01, 2980, 0, 2500),
        intArrayOf(0x3D, 0x84, 0x01, 1, 1, 0xFFFF),
    )

    /** PIDs kept in the freeze frame. */
    private val frozen = setOf(0x02, 0x04, 0x05, 0x0B, 0x0C, 0x0D, 0x11)

    private fun now() = (System.currentTimeMillis() - start) / 1000.0

    /** Battery volts at the adapter's pin. */
    fun batteryVolts(): Double = if (ignitionOn) 14.2 + 0.05 * sin(now()) else restingVolts

    /** [ecu]'s answer to one request (service byte first), or null when it stays silent. */
    @Synchronized
    fun answer(ecu: Ecu, req: IntArray): IntArray? {
        if (!ignitionOn) return null
        val args = req.drop(1)
        val isEngine = ecu === engine
        return when (req[0]) {
            0x01 -> mode01(ecu, args)
            0x02 -> if (isEngine && args.isNotEmpty()) freezeFrame(args[0]) else null
            0x03 -> codes(0x43, ecu.stored)
            0x07 -> codes(0x47, ecu.pending)
            0x0A -> codes(0x4A, ecu.permanent)
            0x04 -> {
                // Clearing drops the stored and pending codes with the freeze frame, and every
                // monitor starts over; permanent codes stay until the fault is proven gone.
                ecu.stored.clear()
                ecu.pending.clear()
                if (isEngine) incompleteMonitors = 0xE5
                intArrayOf(0x44)
            }
            0x06 -> if (isEngine && args.isNotEmpty()) mode06(args[0]) else null
            0x09 -> if (isEngine && args.isNotEmpty()) mode09(args[0]) else null
            // Manufacturer services: service not supported.
            0x21, 0x22 -> intArrayOf(0x7F, req[0], 0x11)
            else -> null
        }
    }

    private fun mode01(ecu: Ecu, pids: List<Int>): IntArray? {
        if (pids.size > 1 && !answersSeveralPids) return null
        val out = ArrayList<Int>()
        val supported = (1..0xFF).filter { value(ecu, it, 0.0) != null }.toSet()
        for (pid in pids.take(6)) {
            val data = value(ecu, pid, now())
                ?: if (pid % 0x20 == 0 && (pid == 0 || supported.any { it > pid })) bitmap(pid, supported) else null
            if (data != null) out += listOf(pid) + data.toList()
        }
        return if (out.isEmpty()) null else (listOf(0x41) + out).toIntArray()
    }

    /** The 32-bit support bitmap of PIDs base+1..base+0x20, the last bit meaning "more above". */
    private fun bitmap(base: Int, set: Set<Int>): IntArray {
        var bits = 0L
        for (i in 1..0x20) {
            val p = base + i
            if (p in set || (i == 0x20 && set.any { it > p })) bits = bits or (1L shl (32 - i))
        }
        return intArrayOf((bits shr 24).toInt() and 0xFF, (bits shr 16).toInt() and 0xFF, (bits shr 8).toInt() and 0xFF, bits.toInt() and 0xFF)
    }

    private fun two(v: Int) = intArrayOf((v shr 8) and 0xFF, v and 0xFF)

    /** Mode 01 data bytes of [pid] at [t] seconds into the drive, or null when [ecu] lacks it. */
    private fun value(ecu: Ecu, pid: Int, t: Double): IntArray? {
        // A drive: parked at first, then a standing start past 100 km/h and a quarter mile, easing
        // into speed that swings between 20 and 100 km/h; the engine follows in the gear it's in.
        val d = t - PARKED_S
        val launch = { x: Double -> 160 * (1 - exp(-x / 5)) }
        val speed = when {
            d < 0 -> 0.0
            d < 15 -> launch(d)
            else -> 60 + 40 * cos((d - 15) / 8) + (launch(15.0) - 100) * exp(-(d - 15) / 3)
        }
        val gear = (1 + speed.toInt() / 25).coerceAtMost(6)
        val rpm = 800 + speed * 2600 / gear / 20 + 150 * sin(t / 3)
        val load = 35 + 25 * sin(t / 5)
        if (ecu === transmission) return when (pid) {
            0x0D -> intArrayOf(speed.toInt())
            0xA4 -> intArrayOf(0x01, gear, 0, 0)
            else -> null
        }
        val codes = ecus.sumOf { it.stored.size }
        return when (pid) {
            0x01 -> intArrayOf((if (codes > 0) 0x80 else 0) or codes.coerceAtMost(0x7F), 0x07, 0xE5, incompleteMonitors)
            0x04 -> intArrayOf((load * 2.55).toInt())
            0x05 -> intArrayOf(40 + minOf(90, 20 + t.toInt() * 2))
            0x06 -> intArrayOf((128 + 6 * sin(t * 2)).toInt())
            0x07 -> intArrayOf(133)
            0x0A -> intArrayOf(117)
            0x0B -> intArrayOf((30 + load).toInt())
            0x0C -> two((rpm * 4).toInt())
            0x0D -> intArrayOf(speed.toInt())
            0x0E -> intArrayOf(((12 + 10 * sin(t / 4) + 64) * 2).toInt())
            0x0F -> intArrayOf(75)
            0x10 -> two((rpm * load / 40).toInt())
            0x11 -> intArrayOf((load * 2.2).toInt())
            // O2 sensors: bank 1 sensor 1 before the catalyst switches rich-lean, sensor 2 after it holds.
            0x13 -> intArrayOf(0x03)
            0x14 -> intArrayOf(((0.45 + 0.4 * sin(t * 6)) / 0.005).toInt(), 0x80)
            0x15 -> intArrayOf(130, 0xFF)
            0x1F -> two(t.toInt())
            0x23 -> two(4500)
            0x2F -> intArrayOf(153)
            // EVAP vapour pressure, signed quarter pascals.
            0x32 -> two(((-400 + 20 * sin(t)) * 4).toInt() and 0xFFFF)
            0x33 -> intArrayOf(101)
            0x42 -> two((batteryVolts() * 1000).toInt())
            0x45 -> intArrayOf((load * 2.0).toInt())
            0x46 -> intArrayOf(62)
            0x49 -> intArrayOf((load * 2.3).toInt())
            0x5C -> intArrayOf(40 + minOf(98, 20 + t.toInt() * 2))
            0x5E -> two((20 * (0.8 + rpm * load / 12000)).toInt())
            0x62 -> intArrayOf((125 + load).toInt())
            0x63 -> two(240)
            else -> null
        }
    }

    /** Mode 02 frame 00: what the engine saw when its first stored code was set. */
    private fun freezeFrame(pid: Int): IntArray? {
        val trigger = engine.stored.firstOrNull()
        val data = when {
            pid == 0x00 -> bitmap(0, frozen)
            pid == 0x02 -> trigger?.let { dtc(it).toIntArray() } ?: intArrayOf(0, 0)
            trigger == null || pid !in frozen -> null
            else -> value(engine, pid, 42.0)
        } ?: return null
        return intArrayOf(0x42, pid, 0x00) + data
    }

    private fun codes(sid: Int, list: List<String>): IntArray =
        (listOf(sid, list.size) + list.flatMap { dtc(it) }).toIntArray()

    /** "P0301" as its two bytes: the letter in the top two bits, then four hex digits. */
    private fun dtc(code: String): List<Int> {
        val n = code.substring(1).toInt(16)
        return listOf(("PCBU".indexOf(code[0]) shl 6) or (n shr 8), n and 0xFF)
    }

    private fun mode06(mid: Int): IntArray? {
        if (mid % 0x20 == 0) {
            val mids = monitorTests.map { it[0] }.toSet()
            return if (mid == 0 || mids.any { it > mid }) intArrayOf(0x46, mid) + bitmap(mid, mids) else null
        }
        val tests = monitorTests.filter { it[0] == mid }
        if (tests.isEmpty()) return null
        return (listOf(0x46) + tests.flatMap { r -> listOf(r[0], r[1], r[2]) + two(r[3]).toList() + two(r[4]).toList() + two(r[5]).toList() })
            .toIntArray()
    }

    private fun mode09(pid: Int): IntArray? = when (pid) {
        0x00 -> intArrayOf(0x49, 0x00) + bitmap(0, setOf(0x02, 0x04))
        0x02 -> intArrayOf(0x49, 0x02, 0x01) + vin.map { it.code }
        0x04 -> intArrayOf(0x49, 0x04, 0x01) + calibrationId.padEnd(16, '\u0000').take(16).map { it.code }
        else -> null
    }

    private companion object {
        /** Seconds the car stands before it pulls away, longer than a link takes to come up. */
        const val PARKED_S = 3.0
    }
}
