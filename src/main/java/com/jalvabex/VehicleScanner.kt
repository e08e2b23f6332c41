package com.jalvabex

/**
 * Runs the one-shot diagnostic pass (identity, fuel trims, readiness monitors, DTCs) against a connected
 * adapter and assembles a [ScanReport]. Most reads are best-effort: a PID the car doesn't answer just
 * leaves its field blank.
 */
class VehicleScanner(private val client: ElmObdClient) {

    /** PIDs read from the freeze frame, each with the unit it is printed with. */
    private val freezePids = listOf(
        Pids.RPM to "rpm", Pids.SPEED to "km/h", Pids.COOLANT to "°C", Pids.LOAD to "%",
        Pids.THROTTLE to "%", Pids.MAP to "kPa",
    )

    /** @param progress called with a short human label before each step, so the UI can narrate the session. */
    fun run(report: ScanReport, progress: (String) -> Unit): ScanReport {
        report.adapterId = client.adapterId
        report.protocol = client.protocolName

        progress("Reading adapter voltage…")
        report.battery = client.batteryVoltage()

        // Mode 01 PID 01: MIL status, emission-relevant DTC count and readiness monitors in one read.
        progress("Reading MIL status and readiness monitors…")
        // Byte A: bit 7 is the MIL and the low 7 bits the code count, so 0x83 means MIL on with 3
        // codes. Bytes B–D go to decodeMonitors. This read is not inside ignoringIo, so an
        // exception from it leaves run.
        client.readRaw("01", 4)?.let { status ->
            report.milOn = status[0] and 0x80 != 0
            report.reportedCount = status[0] and 0x7F
            report.monitors = decodeMonitors(status)
        }

        progress("Reading fuel trims…")
        report.fuelTrims = buildList {
            // A trim is added only when its read returns a value, so the list can hold fewer than
            // four entries, or none.
            fun trim(label: String, pid: Pid) = ignoringIo { client.readPid(pid) }?.let { add(label to it) }
            trim("Short term — bank 1", Pids.STFT1)
            trim("Long term — bank 1", Pids.LTFT1)
            trim("Short term — bank 2", Pids.STFT2)
            trim("Long term — bank 2", Pids.LTFT2)
        }

        progress("Reading stored trouble codes…")
        // Keep stored first: addCodes skips codes already present, so this order decides which
        // kind a repeated code gets.
        addCodes(report, "03", Dtc.Kind.STORED)
        progress("Reading pending trouble codes…")
        addCodes(report, "07", Dtc.Kind.PENDING)
        progress("Reading permanent trouble codes…")
        addCodes(report, "0A", Dtc.Kind.PERMANENT)

        progress("Reading vehicle identification…")
        // Not inside ignoringIo, unlike the reads around it.
        val id = client.readVinDetailed()
        report.vin = id.vin
        // When the VIN didn't decode, keep the raw 0900/0902 responses so the failure can be diagnosed.
        if (id.vin == null) {
            report.vinRaw = "0900 → ${id.supportRaw.ifBlank { "(no data)" }}   0902 → ${id.vinRaw.ifBlank { "(no data)" }}"
        }
        report.calibrationId = ignoringIo { client.readCalibrationId() }
        progress("Checking which live data channels this car supports…")
        ignoringIo { client.supportedPids() }?.let { mask ->
            report.supportedPids = mask.size
            // Pid codes are hex strings matched against numeric PIDs in the mask, so "0C" is
            // looked up as 12.
            report.liveChannels = Pids.ALL.filter { it.code.toInt(16) in mask }.map { it.label }
        }

        // Only worth a frozen snapshot if the car actually has codes.
        if (report.codes.isNotEmpty()) {
            progress("Reading freeze frame…")
            report.freezeTrigger = ignoringIo { client.readFreezeTrigger() }
            report.freezeFrame = buildList {
                for ((pid, unit) in freezePids) {
                    val v = ignoringIo { client.readFreezeFrame(pid) } ?: continue
                    // "%.0f" rounds to a whole number, so 2450.6 prints as "2451 rpm". The default
                    // locale is used.
                    add(pid.label to String.format("%.0f %s", v, unit))
                }
            }
        }
        return report
    }

    private fun addCodes(report: ScanReport, mode: String, kind: Dtc.Kind) {
        val codes = ignoringIo { client.readDtcs(mode) } ?: return
        // Returning early skips the attribution read when the mode reported nothing.
        if (codes.isEmpty()) return
        // Attribute the whole sweep to its responding ECUs in one read; a code without an
        // attribution is recorded with no source.
        val bySource = client.attributeDtcs(mode)
        for (code in codes) {
            // This also drops repeats within the same mode.
            if (report.codes.any { it.code == code }) continue // a code can repeat across modes
            // bySource has no entry for an unattributed code, so its source is null.
            report.codes.add(Dtc(code, kind, bySource[code]))
        }
    }

    /** Swallow per-step failures without aborting the scan: partial data is still worth reading. */
    private inline fun <T> ignoringIo(block: () -> T): T? = try {
        block()
    } catch (e: Exception) {
        null
    }

    companion object {
        /**
         * Decode the Mode 01 PID 01 readiness bytes B, C and D into the monitors this car supports.
         *
         * Tests adapt to fuel type: when bit 3 of byte B is set this is a compression-ignition engine and
         * the component bits' names change (six monitors: NMHC / NOx / boost / sensor / PM filter /
         * EGR-VVT), so a diesel isn't told its petrol catalyst is "missing".
         */
        fun decodeMonitors(status: IntArray): List<Monitor> {
            // status must hold at least 4 entries. Index 0 (byte A) is not used here.
            val b = status[1]      // B: which continuous/non-continuous families exist + ignition type
            val support = status[2] // C: tests present on this car
            val done = status[3]    // D: 0 = test run and complete, 1 = not complete
            val out = ArrayList<Monitor>()
            fun add(name: String, supported: Boolean, incomplete: Boolean) {
                if (supported) out.add(Monitor(name, !incomplete))
            }
            // In B, the low bits 0x01–0x04 mark a family as supported and the matching high bits
            // 0x10–0x40 mark it incomplete. So b = 0x15 gives Misfire supported but not complete,
            // and Components supported and complete.
            add("Misfire", b and 0x01 != 0, b and 0x10 != 0)
            add("Fuel system", b and 0x02 != 0, b and 0x20 != 0)
            add("Components", b and 0x04 != 0, b and 0x40 != 0)
            val compression = b and 0x08 != 0
            // List index is the bit position in C and D. A null entry marks a bit with no
            // compression-ignition monitor, and it is skipped.
            val names = if (compression) listOf(
                "NMHC catalyst", "NOx / SCR aftertreatment", null,
                "Boost pressure", null, "Exhaust gas sensor", "Particulate filter", "EGR / VVT",
            ) else listOf(
                "Catalyst", "Heated catalyst", "Evaporative system", "Secondary air",
                "A/C refrigerant", "Oxygen sensor", "Oxygen sensor heater", "EGR system",
            )
            names.forEachIndexed { i, name ->
                if (name == null) return@forEachIndexed
                val bit = 1 shl i
                add(name, support and bit != 0, done and bit != 0) // recall: D bit set = not complete
            }
            return out
        }

        /**
         * Canned readiness + trims + codes for the emulator and screenshots: a deliberately mixed verdict
         * (some emissions monitors not ready, pending codes, a permanent one) so the report shows the
         * different states the decoder can produce.
         */
        fun demo(): ScanReport {
            // vinRaw stays null because a VIN is set. reportedCount 3 matches the three stored
            // codes.
            val r = ScanReport()
            r.adapterId = "ELM327 v1.5"
            r.link = "Bluetooth LE"
            r.protocol = "ISO 15765-4 (CAN 11-bit / 500k)"
            r.battery = "14.2V"
            r.vin = "JMBSRCY3A9U000123"
            r.calibrationId = "MH8930A02"
            r.milOn = true
            r.reportedCount = 3
            r.fuelTrims = listOf("Short term — bank 1" to 2.3, "Long term — bank 1" to 11.7)
            r.monitors = listOf(
                Monitor("Misfire", true), Monitor("Fuel system", true), Monitor("Components", true),
                Monitor("Catalyst", false), Monitor("Evaporative system", false),
                Monitor("Oxygen sensor", true), Monitor("Oxygen sensor heater", true), Monitor("EGR system", true),
            )
            r.supportedPids = 34
            r.liveChannels = Pids.ALL.filter { it != Pids.AMBIENT && it != Pids.MAF }.map { it.label }
            r.codes.add(Dtc("P0420", Dtc.Kind.STORED, "the engine ECU (7E8)"))
            r.codes.add(Dtc("P0301", Dtc.Kind.STORED, "the engine ECU (7E8)"))
            r.codes.add(Dtc("P0455", Dtc.Kind.STORED, "the engine ECU (7E8)"))
            r.codes.add(Dtc("P0741", Dtc.Kind.PENDING, "the transmission (7E9)"))
            r.codes.add(Dtc("P1610", Dtc.Kind.PENDING)) // no source attribution
            r.codes.add(Dtc("P0456", Dtc.Kind.PERMANENT, "the engine ECU (7E8)"))
            r.freezeTrigger = "P0301"
            // MAP is absent, as it is in run when that freeze PID isn't answered.
            r.freezeFrame = listOf(
                "RPM" to "2450 rpm", "Speed" to "68 km/h", "Coolant temp" to "89 °C",
                "Engine load" to "42 %", "Throttle" to "31 %",
            )
            return r
        }
    }
}
