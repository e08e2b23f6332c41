/*
 * Holds the fixed list of logged channels, plus the graph lanes built from it, and finds either by
 * string id. GRAPH is built once from ALL: speed and RPM first, then the sixteen ALL entries minus
 * gear, which gives seventeen lanes in ALL's order.
 */
package com.jalvabex

/** Catalogue of logger channels. */
object Channels {
    /**
     * Order here is the order of the graph lanes after speed and RPM. Ids should stay unique,
     * because the lookups return the first match.
     */
    val ALL = listOf(
        Channel("coolant", Pids.COOLANT, "COOLANT", "°C", 0f, 120f, 30f, warnFrom = 108f),
        Channel("voltage", Pids.VOLTAGE, "BATTERY", "V", 8f, 16f, 2f, decimals = 1, labelSkip = 2),
        Channel("fuel", Pids.FUEL, "FUEL", "%", 0f, 100f, 25f, labelSkip = 2),
        Channel("load", Pids.LOAD, "LOAD", "%", 0f, 100f, 25f, warnFrom = 90f, labelSkip = 2),
        Channel("throttle", Pids.THROTTLE, "THROTTLE", "%", 0f, 100f, 25f, labelSkip = 2),
        Channel("intake", Pids.INTAKE, "INTAKE", "°C", 0f, 80f, 20f),
        Channel("boost", Pids.MAP, "BOOST", "kPa", -100f, 150f, 50f, subtractBaro = true),
        Channel("maf", Pids.MAF, "AIR FLOW", "g/s", 0f, 200f, 50f),
        Channel("timing", Pids.TIMING, "TIMING", "°", -20f, 60f, 20f),
        Channel("ambient", Pids.AMBIENT, "AMBIENT", "°C", -20f, 60f, 20f),
        Channel("oil", Pids.OIL_TEMP, "OIL", "°C", 0f, 150f, 30f, warnFrom = 130f),
        Channel("fuelrate", Pids.FUEL_RATE, "FUEL RATE", "L/h", 0f, 50f, 10f, decimals = 1, labelSkip = 2),
        Channel("fuelpress", Pids.FUEL_PRESS, "FUEL PRESS", "kPa", 0f, 800f, 200f, labelSkip = 2),
        Channel("rail", Pids.RAIL, "RAIL", "MPa", 0f, 250f, 50f, decimals = 1, labelSkip = 2),
        Channel("torque", Pids.TORQUE_PCT, "TORQUE", "%", -25f, 100f, 25f, labelSkip = 2),
        Channel("gear", Pids.GEAR, "GEAR", "", 0f, 8f, 2f),
    )

    /** Graph lanes: speed and RPM, then every channel except gear. */
    val GRAPH = listOf(
        Channel("speed", Pids.SPEED, "SPEED", "km/h", 0f, 240f, 60f),
        Channel("rpm", Pids.RPM, "RPM", "", 0f, 8000f, 2000f),
    ) + ALL.filter { it.id != "gear" }

    /**
     * Searches only ALL, so "speed" or "rpm" give null here. A null id also gives null, since no
     * channel id is null.
     */
    fun byId(id: String?) = ALL.firstOrNull { it.id == id }
    fun graphById(id: String?) = GRAPH.firstOrNull { it.id == id }
}
