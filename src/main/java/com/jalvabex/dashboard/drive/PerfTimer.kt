package com.jalvabex.dashboard.drive

import android.content.SharedPreferences

/**
 * 0-100 km/h and quarter-mile (402.3 m) sprint timer driven off speed. Arms
 * when stationary, starts on launch, records the 0-100 on reaching 100 km/h
 * and the quarter on 402.3 m, and returns to waiting when stationary again
 * or both are done. Distance integrates speed, so accuracy scales with how
 * often speed arrives; the 100 km/h crossing is interpolated between samples.
 */
class PerfTimer(private val prefs: SharedPreferences, private val persistTimes: Boolean = true) {

    enum class State { WAITING, ARMED, RUNNING }

    var state = State.WAITING; private set
    private var startTs = 0L
    private var lastTs = 0L
    private var lastSpeed = 0.0
    private var distanceM = 0.0
    private var done100 = false
    private var done400 = false
    var elapsed = 0.0; private set

    var last100 = prefs.getFloat("last_0100", 0f).toDouble(); private set
    var best100 = prefs.getFloat("best_0100", 0f).toDouble(); private set
    var last400 = prefs.getFloat("last_400", 0f).toDouble(); private set
    var best400 = prefs.getFloat("best_400", 0f).toDouble(); private set

    fun onSpeed(kmh: Double, nowMs: Long) {
        when (state) {
            // Speed must first fall below 0.5 km/h, so a run never starts from a rolling start.
            State.WAITING -> if (kmh < 0.5) state = State.ARMED
            State.ARMED -> if (kmh >= 0.5) {          // launch
                // Launch is placed midway between the last stationary sample and the first moving
                // one, e.g. 1000 and 1200 ms give 1100.
                startTs = if (lastTs > 0) (lastTs + nowMs) / 2 else nowMs
                distanceM = 0.0; done100 = false; done400 = false
                state = State.RUNNING
            }
            State.RUNNING -> {
                val dt = (nowMs - lastTs) / 1000.0
                // Trapezoid step: 36 and 54 km/h over 0.5 s gives 45 / 3.6 * 0.5 = 6.25 m.
                if (dt in 0.0..2.0) distanceM += ((lastSpeed + kmh) / 2.0) / 3.6 * dt
                elapsed = (nowMs - startTs) / 1000.0
                if (!done100 && kmh >= 100.0) {
                    // crossing() reads lastTs, which must still hold the previous sample's time
                    // here.
                    done100 = true; last100 = crossing(nowMs, lastSpeed, kmh, 100.0)
                    // Zero means no best has been recorded yet.
                    if (best100 <= 0 || last100 < best100) best100 = last100
                    persist()
                }
                if (!done400 && distanceM >= 402.3) { // ¼ mile
                    // The quarter time is the sample time, without interpolation.
                    done400 = true; elapsed = (nowMs - startTs) / 1000.0; last400 = elapsed
                    if (best400 <= 0 || last400 < best400) best400 = last400
                    persist()
                }
                // Falling below 0.5 km/h aborts the run, and results not reached keep their
                // previous values.
                if (kmh < 0.5 || (done100 && done400)) state = State.WAITING
            }
        }
        lastTs = nowMs; lastSpeed = kmh
    }

    /** Manually reset the all-time best times */
    fun resetBests() {
        last100 = 0.0; best100 = 0.0; last400 = 0.0; best400 = 0.0
        persist()
    }

    private fun crossing(nowMs: Long, v0: Double, v1: Double, vTarget: Double): Double {
        val dt = (nowMs - lastTs).toDouble()
        // For example, v0 90 and v1 110 give f = 0.5. With lastTs 5000, now 5500 and start 1000,
        // that is 4.25 s.
        val f = if (v1 > v0) ((vTarget - v0) / (v1 - v0)).coerceIn(0.0, 1.0) else 1.0
        return (lastTs + dt * f - startTs) / 1000.0
    }

    private fun persist() {
        if (!persistTimes) return
        prefs.edit()
            .putFloat("last_0100", last100.toFloat()).putFloat("best_0100", best100.toFloat())
            .putFloat("last_400", last400.toFloat()).putFloat("best_400", best400.toFloat())
            .apply()
    }

}
