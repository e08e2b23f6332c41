package com.jalvabex.dashboard.drive

/**
 * Estimates live fuel burn from whatever intake-air the ECU reports — MAF
 * (direct mass airflow) or, when no MAF has arrived for 3 s, MAP (manifold
 * pressure, converted via the ideal gas law).
 *
 * AFR is assumed stoichiometric (14.7:1) and volumetric efficiency is a fixed
 * 0.85 for the MAP-derived estimate, so all figures are estimates.
 */
class FuelComputer(var engineLitres: Double) {

    private var speedKmh = 0.0
    private var intakeC = 25.0
    private var rpm = 0.0
    private var lastMafTs = 0L
    private var mapKpa = Double.NaN
    var fuelUsedL = 0.0; private set
    private var lastFuelTs = 0L

    /** Instantaneous fuel economy, l/100km, or NaN below 5 km/h or when unknown. */
    var instantLper100 = Double.NaN; private set

    fun onSpeed(kmh: Double) { speedKmh = kmh }
    fun onRpm(rpm: Double) { this.rpm = rpm }
    fun onIntake(celsius: Double) { intakeC = celsius }

    fun onMaf(gramsPerSec: Double, nowMs: Long) {
        lastMafTs = nowMs
        accumulate(gramsPerSec, nowMs)
    }

    fun onMap(kpa: Double, nowMs: Long) {
        mapKpa = kpa
        // Only use MAP when MAF hasn't spoken for a few seconds (prefer MAF
        // if it's being published at all).
        if (nowMs - lastMafTs < 3000) return
        // With no rpm there is no drawn volume, so the sample is skipped and the previous instant
        // figure stays.
        if (rpm <= 0.0) return
        // Speed-density: air mass = P * V / (R * T), where V is the volume a
        // 4-stroke engine draws per second (one fill every two revolutions)
        // scaled by volumetric efficiency, and R = 287 J/(kg*K) for air.
        val cylinderVol = engineLitres / 1000.0 * rpm / 120.0 * VOLUMETRIC_EFFICIENCY
        val mapPa = kpa * 1000.0
        // For example, at 100 kPa and 25 °C: 100000 * 0.0425 / (298.15 * 287) ≈ 0.0497 kg/s, which
        // is about 49.7 g/s.
        val cylinderMass = mapPa * cylinderVol / ((intakeC + 273.15) * 287.0) * 1000.0
        accumulate(cylinderMass, nowMs)
    }

    private fun accumulate(airGramsPerSec: Double, nowMs: Long) {
        val fuelGramsPerSec = airGramsPerSec / STOICH_AFR
        val fuelLitresPerSec = fuelGramsPerSec / PETROL_G_PER_L
        // Zero means there is no previous sample (new or just reset), so the first sample only
        // sets the baseline.
        if (lastFuelTs > 0) {
            val dt = (nowMs - lastFuelTs) / 1000.0
            // Gaps over 2 s, or a clock going backwards, are not integrated, so a stalled feed
            // adds no fuel.
            if (dt in 0.0..2.0) fuelUsedL += fuelLitresPerSec * dt
        }
        lastFuelTs = nowMs
        // For example, 49.7 g/s / 14.7 / 737 ≈ 0.00459 L/s, which is 16.5 L/h, or 16.5 l/100km at
        // 100 km/h.
        instantLper100 = if (speedKmh < 5.0) Double.NaN
        else (fuelLitresPerSec * 3600.0) / speedKmh * 100.0
    }

    /** Average fuel economy over a trip, given its accumulated distance (km). */
    fun averageLper100(tripKm: Double): Double {
        // Under 0.2 km the average is too noisy to report.
        if (tripKm < 0.2 || fuelUsedL <= 0) return Double.NaN
        return (fuelUsedL / tripKm) * 100.0
    }

    /**
     * Implied remaining range in km, from the tank level (% → litres, using
     * [tankLitres]) and the average economy over [tripKm].
     */
    fun rangeKm(fuelPercent: Double, tankLitres: Double, tripKm: Double): Double {
        val avg = averageLper100(tripKm)
        if (avg.isNaN() || fuelPercent.isNaN()) return Double.NaN
        val litresLeft = (fuelPercent / 100.0) * tankLitres
        return litresLeft / avg * 100.0
    }

    fun reset() {
        fuelUsedL = 0.0
        instantLper100 = Double.NaN
        lastFuelTs = 0L
    }

    private companion object {
        const val VOLUMETRIC_EFFICIENCY = 0.85
        const val STOICH_AFR = 14.7
        const val PETROL_G_PER_L = 737.0
    }
}
