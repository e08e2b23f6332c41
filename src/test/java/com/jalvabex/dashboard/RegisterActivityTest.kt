/*
 * Drives RegisterActivity through its two ways of getting a VIN, either read from the car through
 * the adapter or typed into a dialog, and then registering it. The helpers poll the main looper
 * and fill the latest dialog, so each test can act as a user would. Every assertion afterwards
 * reads the screen's status text, button state and the stored registration, trial and token
 * records.
 */
package com.jalvabex.dashboard

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.jalvabex.stubs.AdapterStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Reading or typing a VIN and registering it, with the licence server unreachable as it is here. */
@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    private lateinit var prefs: SharedPreferences

    @Before
    fun setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
    }

    private fun open(intent: Intent) = Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()

    /**
     * Polls up to 300 times at 50 ms, about 15 s, and returns quietly on timeout, so callers
     * assert the condition again afterwards.
     */
    private fun waitFor(what: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(50)
        }
    }

    /**
     * Fills the text field of the most recent dialog and presses its positive button, then drains
     * the looper so the screen handles the entry.
     */
    private fun type(text: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun readsTheCarsVinThroughTheAdapter() {
        val car = AdapterStandIn.install(RuntimeEnvironment.getApplication()).car
        // An address extra makes the screen read the VIN through the adapter rather than ask for
        // it.
        val a = open(Intent().putExtra("address", AdapterStandIn.CLASSIC_ADDRESS).putExtra("name", "OBDII"))
        val vin = a.findViewById<TextView>(R.id.vinValue)
        waitFor { vin.text.isNotEmpty() }
        assertEquals(car.vin, vin.text.toString())
        assertEquals("2003 Honda", a.findViewById<TextView>(R.id.vinDecoded).text.toString())
        assertTrue(a.findViewById<TextView>(R.id.registerButton).isEnabled)
    }

    @Test
    fun typedVinIsCheckedAndAnUnreachableServerStoresNothing() {
        // With "manual" set the typing dialog opens at once, which is why type() can be called
        // without pressing a button first.
        val a = open(Intent().putExtra("manual", true))
        val status = a.findViewById<TextView>(R.id.registerStatus)
        val register = a.findViewById<TextView>(R.id.registerButton)
        // Without its space this entry has 16 characters, so the status names the required 17 and
        // registration stays disabled.
        type("jm1bk32f7 8123456")
        assertTrue(status.text.contains("17"))
        assertFalse(register.isEnabled)

        a.findViewById<TextView>(R.id.typeVinButton).performClick()
        // The hyphen is dropped and the letters upper-cased, giving the 17-character VIN shown
        // next.
        type("jm1bk32f7-81234567")
        assertEquals("JM1BK32F781234567", a.findViewById<TextView>(R.id.vinValue).text.toString())
        assertTrue(a.findViewById<TextView>(R.id.vinDecoded).text.endsWith("Mazda"))
        register.performClick()
        waitFor { status.text.contains("couldn't be reached") }
        assertTrue(status.text.contains("couldn't be reached"))
        // After the failed request the button is enabled again and the dialog offers a retry.
        assertTrue(register.isEnabled)
        assertEquals("Try again", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).text)
        // None of the registration, attempt, token or trial records may be written when the server
        // is not reached.
        assertFalse(Registration.isRegistered(prefs))
        assertTrue(Registration.attemptedVins(prefs).isEmpty())
        assertNull(Registration.tokenFor(prefs, "JM1BK32F781234567"))
        assertFalse(FreeTrial.isTrial(prefs, "JM1BK32F781234567"))
    }

    @Test
    fun aVinAlreadyRegisteredHereSendsNothing() {
        // The VIN is registered before the screen opens, so typing it must stop before any request
        // and keep the button disabled.
        Garage.registered(prefs, "JM1BK32F781234567")
        val a = open(Intent().putExtra("manual", true))
        type("JM1BK32F781234567")
        assertTrue(a.findViewById<TextView>(R.id.registerStatus).text.contains("already registered"))
        assertFalse(a.findViewById<TextView>(R.id.registerButton).isEnabled)
    }
}
