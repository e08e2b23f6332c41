/*
 * Checks the licence rules kept in the "settings" preferences: registration unlocks the live
 * screens, an ended trial locks them again, and a trial clock that cannot be wound back. It also
 * checks how Garage keeps one calibration profile per registered VIN, swapping the active settings
 * when another registered car connects. Each test works only through the static helpers of
 * Registration, FreeTrial and Garage on the same SharedPreferences, so each step sees what the
 * step before it stored.
 */
package com.jalvabex.dashboard

import android.content.Context
import android.content.SharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The lock, the trial and the vehicle switch that every live screen rests on. */
@RunWith(RobolectricTestRunner::class)
class LicenceStateTest {
    private lateinit var prefs: SharedPreferences

    @Before
    fun setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
    }

    @Test
    fun lockFollowsRegistrationAndTrial() {
        // The first assertion only holds if the preferences start with nothing registered.
        assertFalse(Registration.isUnlocked(prefs))
        Garage.registered(prefs, "jm1bk32f7 81234567")
        assertTrue(Registration.isUnlocked(prefs))
        // Spellings of one VIN are the same car; another VIN is a different vehicle.
        assertFalse(Registration.isDifferentVehicle(prefs, "JM1BK32F781234567"))
        assertTrue(Registration.isDifferentVehicle(prefs, "JA3AW86V0EU000001"))

        // The trial is recorded with 3600 left and a plain http link, which the next assertions
        // expect to be rejected.
        FreeTrial.record(prefs, "JM1BK32F781234567", 3600, "http://not-https.example")
        assertEquals(FreeTrial.State.ACTIVE, FreeTrial.state(prefs, "JM1BK32F781234567"))
        // Only an https link is offered; anything else falls back to the default page.
        assertTrue(FreeTrial.purchaseUrl(prefs, "JM1BK32F781234567").startsWith("https://"))
        // Recording a zero remainder ends the trial, and the lock closes even though the VIN is
        // still registered.
        FreeTrial.record(prefs, "JM1BK32F781234567", 0, null)
        assertEquals(FreeTrial.State.ENDED, FreeTrial.state(prefs, "JM1BK32F781234567"))
        assertFalse(Registration.isUnlocked(prefs))
        // The ended VIN is listed in the spelling it was first registered with, lower case and
        // space included, not in the normalised form passed here.
        assertEquals(listOf("jm1bk32f7 81234567"), FreeTrial.endedVins(prefs))
    }

    @Test
    fun trialClockNeverRunsBackwards() {
        val first = FreeTrial.now(prefs)
        // Moving the stored high mark a day ahead must pull now() forward with it: the clock never
        // reports less than the highest time it has seen.
        prefs.edit().putLong("trial_clock_high", first + 86_400_000L).apply()
        assertTrue(FreeTrial.now(prefs) >= first + 86_400_000L)
        // 5,400,000 ms is one and a half hours yet reads "1 hour", and 10,000 ms, ten seconds,
        // reads "1 minute".
        assertEquals("1 hour", FreeTrial.describe(5_400_000L))
        assertEquals("1 minute", FreeTrial.describe(10_000L))
    }

    @Test
    fun connectingAnotherRegisteredCarSwapsCalibration() {
        // The redline is set before any car is registered, then each car's own values are written
        // after its registration, so each profile holds different figures.
        prefs.edit().putInt("redline_rpm", 7000).apply()
        Garage.registered(prefs, "JM1BK32F781234567")
        prefs.edit().putInt("redline_rpm", 7000).putString("car_make", "Mazda").apply()
        Garage.registered(prefs, "JA3AW86V0EU000001")
        prefs.edit().putInt("redline_rpm", 6000).putString("car_make", "Mitsubishi").apply()

        // Connecting the first car while the second is active returns true and restores that car's
        // redline and name.
        assertTrue(Garage.vehicleConnected(prefs, "JM1BK32F781234567"))
        assertEquals(7000, prefs.getInt("redline_rpm", 0))
        assertEquals("Mazda", Garage.carName(prefs, "JM1BK32F781234567"))
        // The outgoing car's values were kept in its profile.
        assertEquals("Mitsubishi", Garage.carName(prefs, "JA3AW86V0EU000001"))
        // Connecting the car that is already active reports no switch, and an unregistered VIN
        // reports none either.
        assertFalse(Garage.vehicleConnected(prefs, "JM1BK32F781234567"))
        assertFalse(Garage.vehicleConnected(prefs, "1HGCM82633A004352"))

        // Removing the active car makes the remaining one active and leaves the removed VIN with
        // an empty name.
        Garage.deregistered(prefs, "JM1BK32F781234567")
        assertEquals("JA3AW86V0EU000001", Garage.activeVin(prefs))
        assertEquals("", Garage.carName(prefs, "JM1BK32F781234567"))
    }
}
