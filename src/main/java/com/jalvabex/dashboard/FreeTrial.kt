package com.jalvabex.dashboard

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.os.SystemClock

/**
 * Per-VIN free trial bookkeeping.
 *
 * A trial is just an expiry timestamp + the activator's purchase URL stored per VIN.
 * Expiry is enforced locally against a MONOTONIC clock: if the system clock ever runs
 * backwards we keep the greater reading, so winding the clock back cannot resurrect a
 * trial.
 *
 * State is per VIN, mirroring [Registration]. Pure core + thin UI helpers.
 */
object FreeTrial {

    enum class State { NONE, ACTIVE, ENDED }

    /**
     * The CLOCK keys are shared by every VIN; only the trial keys are per VIN.
     */
    private const val ENDS_PREFIX  = "trial_ends_"
    private const val URL_PREFIX   = "trial_url_"
    private const val TOLD_PREFIX  = "trial_ended_told_"
    private const val CLOCK_HIGH   = "trial_clock_high"
    private const val CLOCK_UPTIME = "trial_clock_uptime"

    /**
     * Every key goes through Registration.normalize, so all accessors for one VIN read the same
     * entries.
     */
    private fun endsKey(vin: String) = ENDS_PREFIX + Registration.normalize(vin)
    private fun urlKey(vin: String)  = URL_PREFIX  + Registration.normalize(vin)
    private fun toldKey(vin: String) = TOLD_PREFIX + Registration.normalize(vin)

    /** True if this VIN has (or had) a free trial, active or ended. */
    fun isTrial(prefs: SharedPreferences, vin: String): Boolean =
        prefs.contains(endsKey(vin))

    fun state(prefs: SharedPreferences, vin: String): State = when {
        !isTrial(prefs, vin) -> State.NONE
        // Exactly zero left counts as ENDED.
        msLeft(prefs, vin) > 0 -> State.ACTIVE
        else -> State.ENDED
    }

    /** Milliseconds remaining on this VIN's trial (0 once ended / if not a trial). */
    fun msLeft(prefs: SharedPreferences, vin: String): Long {
        if (!isTrial(prefs, vin)) return 0L
        return (prefs.getLong(endsKey(vin), 0L) - now(prefs)).coerceAtLeast(0L)
    }

    /** Record (replace) this VIN's trial: ends [secondsLeft] from now, with its purchase link. */
    fun record(prefs: SharedPreferences, vin: String, secondsLeft: Long, purchaseUrl: String?) {
        prefs.edit()
            .putLong(endsKey(vin), now(prefs) + secondsLeft.coerceAtLeast(0) * 1000L)
            .apply {
                // This apply is Kotlin's scope function on the editor. Removing the old URL stops
                // a replaced trial keeping a previous activator's link. The trailing apply()
                // commits.
                if (!purchaseUrl.isNullOrBlank()) putString(urlKey(vin), purchaseUrl)
                else remove(urlKey(vin))
            }
            .apply()
    }

    /** Forget this VIN's trial. */
    fun clear(prefs: SharedPreferences, vin: String) {
        // Dropping the told flag lets a later trial for this VIN show its end notice again.
        prefs.edit().remove(endsKey(vin)).remove(urlKey(vin)).remove(toldKey(vin)).apply()
    }

    /** The activator's purchase page for this VIN, or the default page if none is stored. */
    fun purchaseUrl(prefs: SharedPreferences, vin: String): String =
        prefs.getString(urlKey(vin), "")?.takeIf { it.startsWith("https://") }
            ?: "https://carapp-vendor.example/#get-it"

    // —— "tell the user once when it ends" ——————————————————

    /** True if we have already shown the ended-notice for this VIN (ever). */
    fun wasEndTold(prefs: SharedPreferences, vin: String): Boolean =
        prefs.getBoolean(toldKey(vin), false)

    fun markEndTold(prefs: SharedPreferences, vin: String) {
        prefs.edit().putBoolean(toldKey(vin), true).apply()
    }

    /** Registered vehicles whose trial has ended. */
    fun endedVins(prefs: SharedPreferences): List<String> =
        Registration.registeredVins(prefs).filter { state(prefs, it) == State.ENDED }

    // —— headline selection ——

    /**
     * The single VIN whose trial state headlines the screen: the active garage vehicle if it
     * is a trial, else the first registered VIN that is a trial, else null.
     */
    fun headlineVin(prefs: SharedPreferences): String? {
        val active = Garage.activeVin(prefs)
        // A blank active VIN is skipped and the registered list is searched instead.
        if (active.isNotBlank() && isTrial(prefs, active)) return active
        return Registration.registeredVins(prefs).firstOrNull { isTrial(prefs, it) }
    }

    // —— countdown presentation ———————————————————————————

    /**
     * Human time-left text: whole hours, or minutes (at least 1) when under an hour.
     */
    fun describe(msLeft: Long): String {
        // Both units truncate: 5,400,000 ms is 90 minutes, shown as "1 hour". Under one minute
        // shows "1 minute".
        val minutes = (msLeft / 60_000L).coerceAtLeast(0)
        val hours = minutes / 60
        return when {
            hours >= 1 -> "$hours hour" + if (hours == 1L) "" else "s"
            else -> "${minutes.coerceAtLeast(1)} minute" +
                if (minutes > 1) "s" else ""
        }
    }

    /**
     * Monotonic wall clock: advances with real time, and never moves backwards even if the
     * system clock is wound back.
     */
    fun now(prefs: SharedPreferences): Long {
        val wall   = System.currentTimeMillis()
        val uptime = SystemClock.elapsedRealtime()   // monotonic but resets on reboot
        val high   = prefs.getLong(CLOCK_HIGH, 0L)
        val save   = prefs.getLong(CLOCK_UPTIME, Long.MAX_VALUE)
        // Without a reboot, advance the high mark by the elapsed uptime; after one, only the wall clock and the high mark count.
        val observed = if (uptime >= save) wall.coerceAtLeast(high + (uptime - save)) else wall
        // Clamping to high is what keeps a wound-back wall clock from moving time backwards, even
        // after a reboot.
        val clock = maxOf(observed, high)
        // Skips the write only when neither reading moved.
        if (clock != high || uptime != save) {
            prefs.edit().putLong(CLOCK_HIGH, clock).putLong(CLOCK_UPTIME, uptime).apply()
        }
        return clock
    }

    // —— phrasing ————————————————————————————

    /** Headline text for the vehicle whose trial decides the screen, or null. */
    fun headline(prefs: SharedPreferences): String? {
        val vin = headlineVin(prefs) ?: return null
        return when (state(prefs, vin)) {
            State.ACTIVE ->
                "FREE TRIAL  ·  ${describe(msLeft(prefs, vin))} left  ·  Register your VIN at carapp-vendor.example  ›"
            State.ENDED  -> "FREE TRIAL ENDED  ·  Register your VIN at carapp-vendor.example  ›"
            State.NONE   -> null
        }
    }

    /** Locked-screen subtitle, per cause. */
    fun lockedSubtitle(prefs: SharedPreferences): String = when {
        // An ended trial takes precedence over plain non-registration.
        endedVins(prefs).isNotEmpty() -> "Locked — free trial ended, register your VIN"
        else                          -> "Locked — register this app to use it"
    }

    /** Locked-screen/badge toast copy, per cause (no codes, plain language). */
    fun lockedMessage(prefs: SharedPreferences): String = when {
        endedVins(prefs).isNotEmpty() -> "Your free trial has ended — register your VIN at carapp-vendor.example to continue"
        else                          -> "Register this app first — tap REGISTER THIS APP"
    }

    // —— dialogs ——————————————————————————————————————————

    /**
     * "Your trial ended" notice: marks it as told, names the VIN, and offers to open the
     * activator's purchase page in a browser.
     */
    fun showEnded(activity: Activity, prefs: SharedPreferences, vin: String, onClose: () -> Unit = {}) {
        // Marked before the dialog appears, so the notice never repeats even if the dialog is
        // never answered.
        markEndTold(prefs, vin)
        android.app.AlertDialog.Builder(activity)
            .setTitle("Free trial ended")
            .setMessage(
                "The free trial for this vehicle has ended:\n\n$vin\n\n" +
                "To continue using the app, register your VIN at carapp-vendor.example."
            )
            .setCancelable(false)
            .setNegativeButton("Not now") { _, _ -> onClose() }
            .setPositiveButton("Register now") { _, _ ->
                openPurchase(activity, prefs, vin) { onClose() }
            }
            .show()
    }

    /** Open this VIN's purchase page in a browser, with a plain-language fallback. */
    fun openPurchase(activity: Activity, prefs: SharedPreferences, vin: String, then: () -> Unit = {}) {
        val url = purchaseUrl(prefs, vin)
        // then runs either after the browser opens or after the fallback dialog's OK.
        if (AppNotices.openPurchase(activity, url)) {
            then()
        } else {
            android.app.AlertDialog.Builder(activity)
                .setTitle("No browser on this device")
                .setMessage(
                    "This device has no browser to open the registration page with. " +
                    "On a phone or computer, go to:\n\n$url"
                )
                .setPositiveButton("OK") { _, _ -> then() }
                .show()
        }
    }
}
