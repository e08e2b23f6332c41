package com.jalvabex.dashboard.drive

import android.content.SharedPreferences
import java.util.Locale
import kotlin.math.abs

/**
 * Live gear indication from rpm/speed. Ratios are clustered empirically — no
 * per-engine tables. Each cluster converges to the running mean of observed
 * rpm-per-kmh; clusters seen often enough count as gears and are persisted.
 */
class GearTracker(private val prefs: SharedPreferences) {

    private class Cluster(var mean: Double, var count: Int)

    private val clusters = ArrayList<Cluster>()
    private var rpm = 0.0
    var gear: Int? = null
        private set

    init {
        (prefs.getString(PREF_KEY, "") ?: "").split(';').forEach { tok ->
            val p = tok.split(','); if (p.size == 2) {
                val m = p[0].toDoubleOrNull(); val c = p[1].toIntOrNull()
                if (m != null && c != null) clusters += Cluster(m, c)
            }
        }
    }

    fun onRpm(r: Double) { rpm = r }

    fun onSpeed(kmh: Double): Int? {
        // Zero means stopped, while null means the gear is unknown.
        if (kmh < 1.0) return set(0)                                  // stopped
        if (kmh < 15.0 || rpm < 1000.0) return set(null)              // too unreliable to sample/classify
        val ratio = rpm / kmh                                         // rpm per km/h identifies the gear
        // Join the first cluster within tolerance, else start a new one or recycle the least-seen unconfirmed one.
        val c = clusters.firstOrNull { abs(ratio - it.mean) / it.mean < 0.07 }  // 7% tolerance
        // The count is capped, so a new sample always keeps a weight of at least 1/10001 in the
        // mean.
        if (c != null) { c.mean = (c.mean * c.count + ratio) / (c.count + 1); if (c.count < 10000) c.count++ }
        else if (clusters.size < 9) clusters += Cluster(ratio, 1)
        else clusters.filter { it.count < CONFIRMED }.minByOrNull { it.count }?.apply { mean = ratio; count = 1 }

        // Confirmed clusters, highest rpm-per-km/h first, are gears 1, 2, 3...
        val ordered = clusters.filter { it.count >= CONFIRMED }.sortedByDescending { it.mean }
        val idx = ordered.indexOfFirst { abs(ratio - it.mean) / it.mean < 0.08 }  // 8% tolerance
        return set(if (idx >= 0) idx + 1 else null)
    }

    private fun set(g: Int?): Int? { gear = g; return g }

    fun save() {
        prefs.edit().putString(PREF_KEY, clusters
            .filter { it.count >= CONFIRMED }   // persist only stable gears; re-learn singles next run
            .joinToString(";") { "%.2f,%d".format(Locale.ROOT, it.mean, it.count) }).apply()
    }

    private companion object {
        const val PREF_KEY = "gear_ratios"
        const val CONFIRMED = 25   // samples before a cluster counts as a gear and is persisted
    }

}
