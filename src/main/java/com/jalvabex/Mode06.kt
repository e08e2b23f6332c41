package com.jalvabex

/**
 * Results of OBD-II Mode 06 — on-board monitoring test results.
 *
 * [format] falls back to the raw number whenever the unit is unknown.
 */
object Mode06 {

    /** O2 sensor and O2 heater monitors. */
    val O2_MIDS = (0x01..0x10) + (0x41..0x50)      // O2 sensors + O2 heaters

    /** EVAP-specific MIDs. */
    val EVAP_MIDS = (0x39..0x3D).toList()

    /**
     * O2 monitoring test IDs, so a response can be labelled usefully even
     * when the car doesn't give us its own descriptions.
     */
    private val O2_TIDS = mapOf(
        0x01 to "Rich-to-lean threshold voltage",
        0x02 to "Lean-to-rich threshold voltage",
        0x03 to "Low voltage for switch time",
        0x04 to "High voltage for switch time",
        0x05 to "Rich-to-lean switch time",
        0x06 to "Lean-to-rich switch time",
        0x07 to "Minimum sensor voltage",
        0x08 to "Maximum sensor voltage",
        0x09 to "Time between transitions",
        0x0A to "Sensor period"
    )

    /**
     * UAS scale/unit by unit ID; the manufacturer-specific byte stores the
     * same unit at 128 + id. Factors are for counts → human value.
     * TODO: MUST CONFIRM for this engine.
     */
    private class Scale(val factor: Double, val unit: String)
    /**
     * A unit id missing here makes format print the raw number unscaled.
     */
    private val SCALES = mapOf(
        0x01 to Scale(1.0, ""),
        0x02 to Scale(0.1, ""),
        0x03 to Scale(0.01, ""),
        0x04 to Scale(0.001, ""),
        0x05 to Scale(3.05e-5, ""),
        0x06 to Scale(0.000305, ""),
        0x0A to Scale(0.122, "mV"),             // voltage
        0x0B to Scale(0.001, "V"),
        0x0C to Scale(0.01, "V"),
        0x10 to Scale(1.0, "ms"),
        0x11 to Scale(100.0, "ms"),
        0x12 to Scale(1.0, "s"),
        0x24 to Scale(1.0, "counts")
    )

    /** Human-readable name for a monitor ID. */
    fun midName(mid: Int): String = when {
        // Four sensors per bank; for example, 0x05 is bank 2 sensor 1 and 0x10 is bank 4 sensor 4.
        mid in 0x01..0x10 -> "O2 sensor — bank ${(mid - 1) / 4 + 1} sensor ${(mid - 1) % 4 + 1}"
        mid in 0x21..0x24 -> "Catalyst — bank ${mid - 0x20}"
        mid in 0x31..0x34 -> "EGR — bank ${mid - 0x30}"
        mid in 0x35..0x38 -> "VVT — bank ${mid - 0x34}"
        mid == 0x39 -> "EVAP — gross leak / cap off"
        mid == 0x3A -> "EVAP — 0.090\" leak"
        mid == 0x3B -> "EVAP — 0.040\" leak"
        mid == 0x3C -> "EVAP — 0.020\" leak"
        mid == 0x3D -> "EVAP — purge flow"
        // Same four-per-bank layout, starting at 0x41. For example, 0x46 is bank 2 sensor 2.
        mid in 0x41..0x50 -> "O2 heater — bank ${(mid - 0x41) / 4 + 1} sensor ${(mid - 0x41) % 4 + 1}"
        mid in 0x61..0x64 -> "Exhaust gas sensor — bank ${mid - 0x60}"
        mid in 0x71..0x74 -> "Secondary air ${mid - 0x70}"
        mid == 0xA1 -> "Misfire — general"
        // Cylinders count from 0xA2, so 0xA2 is cylinder 1 and 0xAD is cylinder 12.
        mid in 0xA2..0xAD -> "Misfire — cylinder ${mid - 0xA1}"
        else -> "Monitor \$%02X".format(mid)
    }

    /** TID name, using the known O2 test names for O2 monitors. */
    fun tidName(mid: Int, tid: Int): String {
        // O2 names apply only to O2 and O2 heater MIDs. An unlisted TID falls through to the
        // generic label.
        if (mid in O2_MIDS) O2_TIDS[tid]?.let { return it }
        // TIDs at 0x80 and above are labelled as the maker's own tests.
        return if (tid >= 0x80) "Maker's test \$%02X".format(tid) else "Test \$%02X".format(tid)
    }

    /**
     * Render a raw count as "0.543 V". Falls back to the plain number when we
     * don't know the scale.
     */
    fun format(uas: Int, raw: Int): String {
        // Manufacturer unit bytes are tried as 128 + id, so 0x8B resolves to 0x0B (V). Unknown ids
        // in either form print the bare count.
        val scale = SCALES[uas] ?: SCALES[uas - 128] ?: return raw.toString()
        val v = raw * scale.factor
        // Decimal places follow the factor's size. For example, 445 at 0.001 V prints "0.445 V",
        // at 0.122 mV two places, and at 100 ms none.
        val text = when {
            scale.factor >= 1.0 -> "%.0f".format(v)
            scale.factor >= 0.01 -> "%.2f".format(v)
            else -> "%.3f".format(v)
        }
        // A blank unit leaves no trailing space after the number.
        return if (scale.unit.isBlank()) text else "$text ${scale.unit}"
    }

    /** One readable line: "0.543 V   (300 – 600)". */
    fun describe(t: MonitorTest): String =
        "${format(t.uas, t.value)}   (${format(t.uas, t.min)} – ${format(t.uas, t.max)})"

    // ---------------------------------------------------------------- demo

    /** Canned readings for demo mode. */
    fun demoO2(): Map<Int, List<MonitorTest>> = linkedMapOf(
        0x01 to listOf(
            MonitorTest(0x01, 0x01, 0x0B, 445, 300, 600),
            MonitorTest(0x01, 0x05, 0x10, 85, 0, 100),
            MonitorTest(0x01, 0x07, 0x0B, 45, 0, 200),
            MonitorTest(0x01, 0x08, 0x0B, 812, 600, 1000)
        ),
        0x02 to listOf(
            MonitorTest(0x02, 0x07, 0x0B, 128, 0, 200),
            MonitorTest(0x02, 0x08, 0x0B, 655, 700, 1000)   // a failing min
        ),
        0x41 to listOf(MonitorTest(0x41, 0x81, 0x24, 3, 0, 10)),
        0x42 to listOf(MonitorTest(0x42, 0x81, 0x24, 2, 0, 10))
    )

    fun demoEvap(): Map<Int, List<MonitorTest>> = linkedMapOf(
        0x39 to listOf(MonitorTest(0x39, 0x8B, 0x01, 12, 0, 4200)),
        0x3A to listOf(MonitorTest(0x3A, 0x8B, 0x01, 96, 0, 3200)),
        0x3B to listOf(MonitorTest(0x3B, 0x8B, 0x01, 187, 0, 2500)),
        0x3C to listOf(MonitorTest(0x3C, 0x8B, 0x01, 3120, 0, 2500)),  // failing: above max
        0x3D to listOf(MonitorTest(0x3D, 0x84, 0x01, 1, 1, 0xFFFF))    // passing
    )
}
