package com.jalvabex.dashboard

import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Per-vehicle profiles: a snapshot of the calibration prefs stored as JSON and
 * keyed by normalized VIN, so switching the active vehicle swaps the whole
 * calibration set.
 */
object Garage {
    private const val PROFILE_PREFIX = "vehicle_"
    private const val ACTIVE_KEY = "active_vin"

    // Pref keys snapshotted into a profile.
    private val STRING_KEYS = listOf("car_year", "car_make", "car_model", "car_variant")
    private val INT_KEYS = listOf(
        "redline_rpm", "tach_max", "speed_max", "speed_adjust", "tank_litres",
        "alert_coolant", "fuel_offset", "rpm_adjust",
    )
    private val FLOAT_KEYS = listOf("engine_litres", "alert_volt_low", "volt_offset")
    private val BOOL_KEYS = listOf("alert_over_rev")
    private const val GEAR_RATIOS_KEY = "gear_ratios"

    /**
     * This is "" when no vehicle is active.
     */
    fun activeVin(prefs: SharedPreferences): String = prefs.getString(ACTIVE_KEY, "") ?: ""

    /** Short display name for [vin] ("" when no profile or no details set). */
    fun carName(prefs: SharedPreferences, vin: String): String {
        val p = profile(prefs, vin) ?: return ""
        // Blank and "—" parts are skipped. For example, "2009", "", "—", "GT" gives "2009 GT".
        return STRING_KEYS.map { p.optString(it) }.filter { it.isNotBlank() && it != "—" }.joinToString(" ")
    }

    /** Save the current calibration prefs into the active car's profile. */
    fun snapshot(prefs: SharedPreferences) {
        val vin = ensureActive(prefs)
        if (vin.isNotBlank()) writeProfile(prefs, vin)
    }

    /**
     * A vehicle with [carVin] connected: if it is a registered VIN other than
     * the active one, snapshot the current profile and switch to it. Returns
     * whether the selection changed. A blank or unregistered VIN changes nothing.
     */
    fun vehicleConnected(prefs: SharedPreferences, carVin: String?): Boolean {
        // Matching uses normalized VINs, but the registered spelling is what gets activated, so
        // the active key matches registeredVins.
        val vin = Registration.normalize(carVin.orEmpty())
        if (vin.isBlank()) return false
        val canonical = Registration.registeredVins(prefs)
            .firstOrNull { Registration.normalize(it) == vin }
            ?: return false
        // ensureActive may itself promote the first registered VIN. A connection from that VIN
        // then returns false.
        if (Registration.normalize(ensureActive(prefs)) == vin) return false
        // The outgoing car's values must be saved before activate overwrites the shared prefs.
        snapshot(prefs)
        activate(prefs, canonical)
        return true
    }

    /** [vin] was registered: snapshot the current profile and switch to it. */
    fun registered(prefs: SharedPreferences, vin: String) {
        // This saves the previous car's values first. When nothing is registered yet, the snapshot
        // writes nothing and activate gives the new VIN the current values.
        snapshot(prefs)
        Registration.addRegistered(prefs, vin)
        activate(prefs, vin)
    }

    /** [vin] was revoked: forget its registration, token and trial, keep its
     *  profile, and move the selection off it if it was active. */
    fun revoked(prefs: SharedPreferences, vin: String) {
        Registration.removeRegistered(prefs, vin)
        Registration.clearToken(prefs, vin)
        FreeTrial.clear(prefs, vin)
        if (Registration.normalize(activeVin(prefs)) != Registration.normalize(vin)) return
        val next = Registration.registeredVins(prefs).firstOrNull()
        // No snapshot is taken here. If the next VIN has no profile, it inherits the current
        // values, which are those of the car just removed.
        if (next == null) prefs.edit().remove(ACTIVE_KEY).apply() else activate(prefs, next)
    }

    /** [vin] was deregistered: like [revoked], but its stored profile is
     *  deleted too. */
    fun deregistered(prefs: SharedPreferences, vin: String) {
        Registration.removeRegistered(prefs, vin)
        Registration.clearToken(prefs, vin)
        FreeTrial.clear(prefs, vin)
        prefs.edit().remove(profileKey(vin)).apply()
        if (Registration.normalize(activeVin(prefs)) != Registration.normalize(vin)) return
        val next = Registration.registeredVins(prefs).firstOrNull()
        if (next == null) prefs.edit().remove(ACTIVE_KEY).apply() else activate(prefs, next)
    }

    private fun activate(prefs: SharedPreferences, vin: String) {
        val p = profile(prefs, vin)
        // The calibration prefs stay as they are, and the current values become this car's set.
        if (p == null) {
            // First curation: the car inherits the current values as its set.
            prefs.edit().putString(ACTIVE_KEY, vin).apply()
            writeProfile(prefs, vin)
            return
        }
        val e = prefs.edit().putString(ACTIVE_KEY, vin)
        // Only keys present in the stored JSON are written, so any key missing from a profile
        // keeps its current pref value.
        for (k in STRING_KEYS) if (p.has(k)) e.putString(k, p.getString(k))
        if (p.has(GEAR_RATIOS_KEY)) e.putString(GEAR_RATIOS_KEY, p.getString(GEAR_RATIOS_KEY))
        for (k in INT_KEYS) if (p.has(k)) e.putInt(k, p.getInt(k))
        // JSON holds floats as doubles, so they are narrowed back for prefs.
        for (k in FLOAT_KEYS) if (p.has(k)) e.putFloat(k, p.getDouble(k).toFloat())
        for (k in BOOL_KEYS) if (p.has(k)) e.putBoolean(k, p.getBoolean(k))
        e.apply()
    }

    /** Returns the active VIN, falling back to the first registered VIN (which
     *  becomes active, with a profile from the current values if it has none).
     *  Returns "" when nothing is registered. */
    private fun ensureActive(prefs: SharedPreferences): String {
        activeVin(prefs).takeIf(String::isNotBlank)?.let { return it }
        val vin = Registration.registeredVins(prefs).firstOrNull() ?: return ""
        prefs.edit().putString(ACTIVE_KEY, vin).apply()
        if (profile(prefs, vin) == null) writeProfile(prefs, vin)
        return vin
    }

    private fun writeProfile(prefs: SharedPreferences, vin: String) {
        val o = JSONObject()
        for (k in STRING_KEYS) o.put(k, prefs.getString(k, "") ?: "")
        o.put(GEAR_RATIOS_KEY, prefs.getString(GEAR_RATIOS_KEY, "") ?: "")
        // These defaults match GaugeRanges.from, so an unset pref snapshots the same value the
        // gauges show.
        o.put("redline_rpm", prefs.getInt("redline_rpm", 6500))
        o.put("tach_max", prefs.getInt("tach_max", 8000))
        o.put("speed_max", prefs.getInt("speed_max", 240))
        o.put("speed_adjust", prefs.getInt("speed_adjust", 100))
        o.put("tank_litres", prefs.getInt("tank_litres", 50))
        o.put("alert_coolant", prefs.getInt("alert_coolant", 105))
        o.put("fuel_offset", prefs.getInt("fuel_offset", 0))
        o.put("rpm_adjust", prefs.getInt("rpm_adjust", 100))
        o.put("engine_litres", prefs.getFloat("engine_litres", 2.0f).toDouble())
        o.put("alert_volt_low", prefs.getFloat("alert_volt_low", 11.8f).toDouble())
        o.put("volt_offset", prefs.getFloat("volt_offset", 0f).toDouble())
        o.put("alert_over_rev", prefs.getBoolean("alert_over_rev", true))
        prefs.edit().putString(profileKey(vin), o.toString()).apply()
    }

    /**
     * A blank or unparsable stored profile counts as none, so activate will replace it with the
     * current values.
     */
    private fun profile(prefs: SharedPreferences, vin: String): JSONObject? =
        prefs.getString(profileKey(vin), "")
            ?.takeIf { it.isNotBlank() }
            ?.let {
                try {
                    JSONObject(it)
                } catch (_: Exception) {
                    null
                }
            }

    // Normalized: two spellings of one VIN must share one profile.
    private fun profileKey(vin: String) = PROFILE_PREFIX + Registration.normalize(vin)
}
