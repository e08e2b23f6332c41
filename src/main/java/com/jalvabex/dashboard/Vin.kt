package com.jalvabex.dashboard

/**
 * Local VIN decoder — turns a 17-character VIN into a "Year Make" label with **no network**.
 *
 * - **Year** comes from the model-year code (10th char) and the 30-year cycle.
 * - **Make** is by World Manufacturer Identifier (WMI) prefix. Unknown WMIs fall back
 *   to null. This is a friendly label, not an authoritative compatibility list.
 */
object Vin {

    /**
     * Model-year code → year. The code cycles every 30 years (1980, 2010, …); we anchor
     * the letter to the most plausible recent cycle (a 2016 car is almost certainly not a
     * 1986 car, whose letter is the same). Letters used: A-H J K L M N P R S T V W X Y,
     * then 1-9.
     */
    private const val YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789"

    /** WMI prefix → make. Checked in list order; the first match wins. */
    private val WMI: List<Pair<String, String>> = listOf(
        // Toyota / Lexus
        "JTH" to "Lexus", "JTJ" to "Lexus",
        "MR0" to "Toyota", "6T1" to "Toyota",
        "SB1" to "Toyota", "4T1" to "Toyota", "5TD" to "Toyota", "VNK" to "Toyota",
        // Mitsubishi
        "JMB" to "Mitsubishi", "JMY" to "Mitsubishi",
        "JA3" to "Mitsubishi", "JA4" to "Mitsubishi", "6MM" to "Mitsubishi",
        "MMB" to "Mitsubishi", "MMT" to "Mitsubishi",
        // Honda
        "JHM" to "Honda", "JHL" to "Honda", "MRH" to "Honda", "SHH" to "Honda",
        "SHS" to "Honda", "1HG" to "Honda", "2HG" to "Honda", "19X" to "Honda",
        // Nissan
        "JN1" to "Nissan", "JN8" to "Nissan", "6F4" to "Nissan",
        "MNT" to "Nissan", "SJN" to "Nissan", "VSK" to "Nissan", "1N4" to "Nissan", "5N1" to "Nissan",
        // Mazda
        "JM0" to "Mazda", "JM1" to "Mazda", "JMZ" to "Mazda", "MM7" to "Mazda",
        // Subaru
        "JF1" to "Subaru", "JF2" to "Subaru", "4S3" to "Subaru", "4S4" to "Subaru",
        // Ford / Holden
        "6FP" to "Ford", "MNA" to "Ford", "MNB" to "Ford", "MNC" to "Ford",
        "WF0" to "Ford", "SFA" to "Ford", "1FA" to "Ford", "1FM" to "Ford", "1FT" to "Ford",
        "6G1" to "Holden", "6H8" to "Holden", "KL3" to "Holden", "W0L" to "Holden",
        // Hyundai / Kia
        "KMH" to "Hyundai", "KM8" to "Hyundai", "KMF" to "Hyundai", "MAL" to "Hyundai", "TMA" to "Hyundai",
        "KNA" to "Kia", "KND" to "Kia", "KNE" to "Kia", "U5Y" to "Kia", "U6Y" to "Kia",
        // Jeep
        "1J4" to "Jeep", "1J8" to "Jeep", "1C4" to "Jeep",
        // Land Rover
        "SAL" to "Land Rover",
        // Volkswagen / Audi / BMW / Volvo
        "WVW" to "Volkswagen", "WVG" to "Volkswagen", "WV1" to "Volkswagen", "WV2" to "Volkswagen",
        "1VW" to "Volkswagen", "3VW" to "Volkswagen", "AAV" to "Volkswagen", "9BW" to "Volkswagen",
        "WAU" to "Audi", "WA1" to "Audi", "TRU" to "Audi",
        "WBA" to "BMW", "WBS" to "BMW", "WBX" to "BMW", "WBY" to "BMW", "4US" to "BMW", "5UX" to "BMW",
        "YV1" to "Volvo", "YV4" to "Volvo", "LYV" to "Volvo",
        // Two-character Toyota prefix, checked last
        "JT" to "Toyota"
    )

    /** The manufacturer for [vin], or null if not a 17-char VIN or the WMI is unknown. */
    fun makeOf(vin: String): String? {
        val v = Registration.normalize(vin)
        // 17 is the standard VIN length. Anything else yields no make, even if the prefix would
        // match.
        if (v.length != 17) return null
        // 3-char prefixes are listed before the 2-char one, so they match first.
        return WMI.firstOrNull { (wmi, _) -> v.startsWith(wmi) }?.second
    }

    /**
     * Model year for [vin] as of [currentYear], or null. The code is the 10th char; with
     * the 30-year cycle we pick the largest cycle-year that is still ≤ currentYear + 1
     * (a vehicle can be sold up to a year or so ahead of its model year).
     */
    fun yearOf(vin: String, currentYear: Int): Int? {
        val v = Registration.normalize(vin)
        if (v.length != 17) return null
        // Index 9 is the 10th character, the model-year position.
        val code = v[9]
        // YEAR_CODES holds 30 codes: 21 letters plus 1-9. Index 0..29 maps to 1980..2009 before
        // cycling. Characters not in it, such as I, O, Q, U, Z and 0, give null.
        val idx = YEAR_CODES.indexOf(code)
        if (idx < 0) return null
        var year = 1980 + idx            // base cycle (1980)
        // Example with currentYear 2024: 'E' (idx 4) starts at 1984 and steps to 2014, since 2044
        // > 2025. 'S' (idx 15) starts at 1995 and steps to 2025, allowed by the +1. The result is
        // never earlier than 1980.
        while (year + 30 <= currentYear + 1) year += 30   // largest cycle ≤ currentYear + 1
        return year
    }

    /**
     * Friendly "Year Make" label, e.g. "2014 Mitsubishi", or just the make when the year
     * doesn't decode. Null when the make doesn't decode.
     */
    fun describe(vin: String, currentYear: Int): String? {
        // An unknown make gives null even when the year decodes, so the label never shows a bare
        // year.
        val make = makeOf(vin) ?: return null
        val year = yearOf(vin, currentYear)
        return if (year != null) "$year $make" else make
    }
}
