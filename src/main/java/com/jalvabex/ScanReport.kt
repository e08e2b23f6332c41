package com.jalvabex

/**
 * Everything one-shot diagnostics gathered in a single pass, plus the readiness monitors decoded
 * from Mode 01 PID 01.
 *
 * Each field is null/empty when the car or adapter didn't answer, so the report prints only what it
 * actually learned instead of guessing. [stored] counts the stored trouble codes.
 */
class ScanReport {
    var adapterId: String = ""
    var link: String = ""
    var protocol: String = ""
    var battery: String? = null
    var vin: String? = null
    /** Raw 09 frames when the VIN reader came back empty, so a "decode returned nothing" failure is
     *  diagnosable from the report. Null when we decoded a VIN. */
    var vinRaw: String? = null
    var calibrationId: String? = null
    var milOn: Boolean = false
    /**
     * Low 7 bits of PID 01 byte A, so up to 127. It can differ from [codes], which also holds
     * pending and permanent codes and drops repeats.
     */
    var reportedCount: Int = 0
    var monitors: List<Monitor> = emptyList()
    var supportedPids: Int = 0
    /** Human labels ("RPM", "Coolant temp", …) of the live channels this car's ECU answers.
     *  Empty until the support bitmask has actually been read. */
    var liveChannels: List<String> = emptyList()
    /**
     * Filled in mode order 03, 07, 0A with one entry per code, so a code keeps the kind of the
     * first mode that reported it.
     */
    val codes: ArrayList<Dtc> = ArrayList()

    /** Fuel trim readings as label to percent pairs, for engine/ECU diagnostics. */
    var fuelTrims: List<Pair<String, Double>> = emptyList()
    /** Freeze frame data, only read when the car reported trouble codes. */
    var freezeTrigger: String? = null
    var freezeFrame: List<Pair<String, String>> = emptyList()

    /**
     * Because mode 03 is read first, a code also reported by 07 or 0A is still counted here.
     */
    val stored: Int get() = codes.count { it.kind == Dtc.Kind.STORED }
}
