/*
 * Maps trouble codes to a plain-words meaning, a list of likely causes and an urgency rating.
 * Lookups go through advice, which upper-cases the code before reading the private GUIDE map and
 * returns null for any code not in it. The misfire entries get their text, cause list and urgency
 * from the misfire helper. The three fuel-vapour leak entries share one cause list. All the data
 * is fixed and built once, when the object is first used.
 */
package com.jalvabex

/**
 * Plain-words guidance for common trouble codes: what the code means, its usual causes, and how
 * soon it needs attention. Codes without guidance here show only their definition.
 */
object DtcGuide {

    /** How soon a fault needs attention, with what to do meanwhile. */
    enum class Urgency(val label: String, val advice: String) {
        /**
         * Each urgency pairs a short label with a sentence on what to do meanwhile; LOW covers the
         * thermostat, O2 sensor, catalyst and fuel-vapour leak entries.
         */
        LOW("Low", "Safe to drive. Have it checked at the next service; it can fail an emissions test."),
        /**
         * MODERATE covers the lean and rich mixture entries and the two transmission entries
         * (P0171, P0172, P0700, P0741).
         */
        MODERATE("Moderate", "Drive gently and have it looked at soon, before it damages other parts."),
        /**
         * HIGH is set only through misfire, so it applies to P0300 to P0304 and to no other code.
         */
        HIGH("High", "Avoid driving until it is fixed; continuing risks engine, catalyst or transmission damage."),
    }

    /** Guidance for one code. */
    class Advice(val meaning: String, val causes: List<String>, val urgency: Urgency)

    /**
     * All five misfire entries hold this same list, so any edit to it changes every one of them.
     */
    private val MISFIRE_CAUSES = listOf(
        "Worn spark plug", "Failing ignition coil or plug lead", "Clogged or leaking injector",
        "Vacuum leak", "Low compression",
    )

    /**
     * The which text is spliced in after "saw", so for P0301 the meaning reads "The engine
     * computer saw cylinder 1 misfire: …".
     */
    private fun misfire(which: String) = Advice(
        "The engine computer saw $which misfire: the fuel in it did not burn properly. " +
            "Unburnt fuel reaches the catalytic converter and can overheat it.",
        MISFIRE_CAUSES, Urgency.HIGH,
    )

    /**
     * P0442, P0455 and P0456 share this list and differ only in their meaning sentence.
     */
    private val EVAP_LEAK = listOf(
        "Loose, worn or wrong fuel cap", "Cracked EVAP hose", "Leaking purge or vent valve",
        "Leaking charcoal canister",
    )

    /**
     * Keys must be upper case because advice upper-cases its argument, so "p0171" finds P0171 but
     * a lower-case key would never match; codes absent here, such as P0113, return null.
     */
    private val GUIDE = mapOf(
        "P0128" to Advice(
            "The engine takes too long to reach its working temperature.",
            listOf("Thermostat stuck open", "Faulty coolant temperature sensor", "Low coolant"),
            Urgency.LOW,
        ),
        "P0133" to Advice(
            "The front oxygen sensor switches between rich and lean too slowly, so fuel control suffers.",
            listOf("Ageing O2 sensor", "Exhaust leak before the sensor", "Wiring fault"),
            Urgency.LOW,
        ),
        "P0171" to Advice(
            "The engine gets too much air or too little fuel, and the computer has run out of correction.",
            listOf("Vacuum leak", "Dirty or faulty MAF sensor", "Weak fuel pump or clogged filter", "Exhaust leak"),
            Urgency.MODERATE,
        ),
        "P0172" to Advice(
            "The engine gets too much fuel or too little air, and the computer has run out of correction.",
            listOf("Leaking injector", "Faulty MAF sensor", "Dirty air filter", "High fuel pressure"),
            Urgency.MODERATE,
        ),
        "P0300" to misfire("random misfires in several cylinders, a"),
        "P0301" to misfire("cylinder 1"),
        "P0302" to misfire("cylinder 2"),
        "P0303" to misfire("cylinder 3"),
        "P0304" to misfire("cylinder 4"),
        "P0420" to Advice(
            "The catalytic converter no longer cleans the exhaust as well as it should.",
            listOf("Worn catalytic converter", "Faulty rear O2 sensor", "Exhaust leak", "Earlier misfires"),
            Urgency.LOW,
        ),
        "P0442" to Advice("The fuel vapour system has a small leak.", EVAP_LEAK, Urgency.LOW),
        "P0455" to Advice("The fuel vapour system has a large leak or does not seal.", EVAP_LEAK, Urgency.LOW),
        "P0456" to Advice("The fuel vapour system has a very small leak.", EVAP_LEAK, Urgency.LOW),
        "P0700" to Advice(
            "The transmission computer has stored its own fault; read its codes for the detail.",
            listOf("Any transmission sensor or solenoid fault", "Low or burnt fluid", "Wiring fault"),
            Urgency.MODERATE,
        ),
        "P0741" to Advice(
            "The torque converter lock-up clutch does not engage as commanded, so the gearbox slips and runs hot.",
            listOf("Low or worn transmission fluid", "Faulty lock-up solenoid", "Worn converter clutch"),
            Urgency.MODERATE,
        ),
    )

    /** Guidance for [code], or null when there is none on file. */
    fun advice(code: String): Advice? = GUIDE[code.uppercase()]
}
