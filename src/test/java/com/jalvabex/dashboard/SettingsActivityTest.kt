/*
 * Checks that SettingsActivity writes its fields to the "settings" preferences and that the
 * readers of those values, GaugeRanges, UiScale and Garage, see the changes. Changes are made by
 * selecting spinner entries by their text and typing into fields. They are saved when the screen
 * is paused or torn down. It also checks that each car list is rebuilt from the choice above it
 * and that numbers outside their range are pulled back into it.
 */
package com.jalvabex.dashboard

import android.content.Context
import android.os.Looper.getMainLooper
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.jalvabex.dashboard.ui.UiScale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Reads every entry of the spinner's adapter as a string, in order.
     */
    private fun items(s: Spinner) = (0 until s.adapter.count).map { s.adapter.getItem(it) as String }

    /**
     * Selects the entry with this text and drains the looper so the selection listener runs before
     * the next pick.
     */
    private fun pick(s: Spinner, value: String) {
        s.setSelection(items(s).indexOf(value))
        shadowOf(getMainLooper()).idle()
    }

    @Test
    fun changesReachTheirReaders() {
        val vin = "JM1BK32F781234567"
        Garage.registered(prefs, vin)
        // The controller is kept so the lifecycle can be stepped through pause, stop and destroy,
        // which is where the values are written.
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val a = screen.get()
        pick(a.findViewById(R.id.carYear), "2009")
        pick(a.findViewById(R.id.carMake), "Mazda")
        pick(a.findViewById(R.id.carModel), "3")
        pick(a.findViewById(R.id.carVariant), "SP25")
        a.findViewById<EditText>(R.id.speedMax).setText("200")
        pick(a.findViewById(R.id.deviceProfile), "7-inch tablet (600 dp)")
        screen.pause().stop().destroy()

        assertEquals(200f, GaugeRanges.from(prefs).speedMax)
        // The chosen profile yields a scale of 600/850, about 0.706.
        assertEquals(600 / 850f, UiScale.resolve(app.resources, prefs), 1e-4f)
        // Leaving snapshots the active vehicle, and the next visit lists it under that name.
        assertEquals("2009 Mazda 3 SP25", Garage.carName(prefs, vin))
        val list = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            .findViewById<LinearLayout>(R.id.vinList)
        // The second child of the vehicle list is expected to be the active car's line.
        val line = (list.getChildAt(1) as TextView).text.toString()
        assertTrue(line, line.contains("2009 Mazda 3 SP25") && line.contains("(active)"))
    }

    @Test
    fun carListsFollowTheOneBefore() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val make = a.findViewById<Spinner>(R.id.carMake)
        val model = a.findViewById<Spinner>(R.id.carModel)
        val variant = a.findViewById<Spinner>(R.id.carVariant)
        pick(make, "Mazda")
        // Each dependent list starts with Vehicles.NO_VARIANT, followed by the entries for the
        // choice above it.
        assertEquals(listOf(Vehicles.NO_VARIANT) + Vehicles.models("Mazda"), items(model))
        pick(model, "3")
        assertEquals(listOf(Vehicles.NO_VARIANT) + Vehicles.variants("Mazda", "3"), items(variant))
        pick(variant, "SP25")
        // A new make drops the old model and variant, and its model-less variants are its defaults.
        pick(make, "Audi")
        assertEquals("", prefs.getString("car_model", null))
        assertEquals("", prefs.getString("car_variant", null))
        // After the make changes, the model and variant lists are rebuilt for the new make, and
        // the variant list uses an empty model.
        assertEquals(listOf(Vehicles.NO_VARIANT) + Vehicles.models("Audi"), items(model))
        assertEquals(listOf(Vehicles.NO_VARIANT) + Vehicles.variants("Audi", ""), items(variant))
    }

    @Test
    fun valuesOutsideTheirRangeAreHeldWithinIt() {
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val speed = screen.get().findViewById<EditText>(R.id.speedMax)
        speed.setText("999")
        screen.get().findViewById<EditText>(R.id.tachMax).setText("7000")
        screen.get().findViewById<EditText>(R.id.redlineRpm).setText("7500")
        // Pausing alone saves the typed values.
        screen.pause()

        // 999 is held at 400, and the field is rewritten to show the stored value.
        assertEquals(400, prefs.getInt("speed_max", 0))
        assertEquals("400", speed.text.toString())
        // The redline is held at the tach top the gauges cap it to.
        assertEquals(7000, prefs.getInt("redline_rpm", 0))
    }
}
