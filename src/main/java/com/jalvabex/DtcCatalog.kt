package com.jalvabex

/**
 * Standard (SAE J2012 generic) definitions of the trouble codes the app is likely to meet.
 *
 * A code not held here still gets a line read from its own structure, so no code is shown bare.
 */
object DtcCatalog {

    private val DEFINITIONS = mapOf(
        "P0113" to "Intake air temperature sensor circuit high input",
        "P0128" to "Coolant thermostat: coolant below regulating temperature",
        "P0133" to "O2 sensor circuit slow response (bank 1, sensor 1)",
        "P0135" to "O2 sensor heater circuit malfunction (bank 1, sensor 1)",
        "P0171" to "System too lean (bank 1)",
        "P0172" to "System too rich (bank 1)",
        "P0300" to "Random or multiple cylinder misfire detected",
        "P0301" to "Cylinder 1 misfire detected",
        "P0302" to "Cylinder 2 misfire detected",
        "P0303" to "Cylinder 3 misfire detected",
        "P0304" to "Cylinder 4 misfire detected",
        "P0420" to "Catalyst system efficiency below threshold (bank 1)",
        "P0442" to "Evaporative emission system leak detected (small leak)",
        "P0455" to "Evaporative emission system leak detected (large leak)",
        "P0456" to "Evaporative emission system leak detected (very small leak)",
        "P0500" to "Vehicle speed sensor malfunction",
        "P0700" to "Transmission control system malfunction",
        "P0705" to "Transmission range sensor circuit malfunction (PRNDL input)",
        "P0715" to "Input/turbine speed sensor circuit malfunction",
        "P0741" to "Torque converter clutch circuit performance or stuck off",
        "U0100" to "Lost communication with the engine control module (ECM/PCM)",
    )

    private val SYSTEMS = mapOf('P' to "Powertrain", 'C' to "Chassis", 'B' to "Body", 'U' to "Network")

    // J2012's grouping of the third character for generic powertrain codes.
    private val POWERTRAIN_AREAS = mapOf(
        '0' to "fuel and air metering, auxiliary emission controls",
        '1' to "fuel and air metering",
        '2' to "fuel and air metering (injector circuit)",
        '3' to "ignition system or misfire",
        '4' to "auxiliary emission controls",
        '5' to "vehicle speed, idle control and auxiliary inputs",
        '6' to "computer and output circuits",
        '7' to "transmission",
        '8' to "transmission",
        '9' to "transmission",
        'A' to "hybrid propulsion",
        'B' to "hybrid propulsion",
        'C' to "hybrid propulsion",
    )

    /** Whether [code] has a standard definition on file. */
    fun isKnown(code: String): Boolean = code.uppercase() in DEFINITIONS

    /**
     * The standard definition of [code], or a line built from its structure: system letter,
     * generic or manufacturer-specific, and for powertrain codes the area its third character names.
     */
    fun describe(code: String): String {
        val c = code.uppercase()
        DEFINITIONS[c]?.let { return it }
        val system = SYSTEMS[c.firstOrNull()] ?: return "Unrecognised code"
        val second = c.getOrNull(1)
        val third = c.getOrNull(2)
        // P0/P2 are generic; P3 is manufacturer's up to P33xx. B/C/U: 0 and 3 generic, 1 and 2 the maker's.
        val generic = when {
            c[0] == 'P' && second == '3' -> third != null && third >= '4'
            c[0] == 'P' -> second == '0' || second == '2'
            else -> second == '0' || second == '3'
        }
        val scope = if (generic) "generic code" else "manufacturer-specific code"
        val area = if (c[0] == 'P' && second in '0'..'2') POWERTRAIN_AREAS[third] else null
        return "$system, $scope" + (area?.let { " — $it" } ?: "") + " (no definition on file)"
    }
}
