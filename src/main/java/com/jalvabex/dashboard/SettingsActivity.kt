package com.jalvabex.dashboard

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.jalvabex.dashboard.ui.DeviceProfiles
import com.jalvabex.dashboard.ui.MakeMark
import com.jalvabex.dashboard.ui.TextScale
import com.jalvabex.dashboard.ui.UiScale
import java.util.Calendar
import kotlin.math.roundToInt

/**
 * Settings: car profile, gauge ranges, calibration, alerts, display, start on boot and the JDM
 * options, all kept in `settings`, plus the list of registered vehicles.
 *
 * Lists and check boxes are kept as they change. A typed number is kept, within the range its
 * readers expect, when its field loses focus or the screen is left. Leaving also saves the
 * values into the active vehicle's profile ([Garage.snapshot]).
 */
class SettingsActivity : Activity() {

    /** One typed setting: its field, pref key, default and range. [decimal] ones are floats. */
    private class Num(
        val id: Int, val label: String, val key: String, val default: Float,
        val min: Float, val max: Float, val decimal: Boolean = false, val section: String? = null,
    )

    private lateinit var prefs: SharedPreferences
    private lateinit var numbers: List<Pair<Num, EditText>>
    private lateinit var modelSpinner: Spinner
    private lateinit var variantSpinner: Spinner
    private lateinit var screenInfo: TextView

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TextScale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        MakeMark.applyTo(this)
        prefs = getSharedPreferences("settings", MODE_PRIVATE)
        screenInfo = findViewById(R.id.screenInfo)

        findViewById<TextView>(R.id.backButton).setOnClickListener { finish() }
        bindCar()
        // Defaults are the ones GaugeRanges and Garage read with; each range spans what a road
        // car can need.
        numbers = listOf(
            Num(R.id.speedMax, "Speedometer top (km/h)", "speed_max", 240f, 120f, 400f, section = "Gauge ranges"),
            Num(R.id.tachMax, "Tachometer top (rpm)", "tach_max", 8000f, 3000f, 12000f),
            Num(R.id.redlineRpm, "Redline (rpm)", "redline_rpm", 6500f, 2000f, 12000f),
            Num(R.id.speedAdjust, "Speed correction (%)", "speed_adjust", 100f, 80f, 120f, section = "Calibration"),
            Num(R.id.rpmAdjust, "RPM correction (%)", "rpm_adjust", 100f, 80f, 120f),
            Num(R.id.fuelAdjust, "Fuel level offset (% points)", "fuel_offset", 0f, -20f, 20f),
            Num(R.id.battAdjust, "Battery voltage offset (V)", "volt_offset", 0f, -1f, 1f, decimal = true),
            Num(R.id.engineLitres, "Engine size (litres)", "engine_litres", 2f, 0.6f, 8f, decimal = true),
            Num(R.id.tankLitres, "Fuel tank (litres)", "tank_litres", 50f, 20f, 200f),
            Num(R.id.alertCoolant, "Coolant alert above (°C)", "alert_coolant", 105f, 90f, 130f, section = "Alerts"),
            Num(R.id.alertVoltLow, "Low battery alert below (V)", "alert_volt_low", 11.8f, 10.5f, 13f, decimal = true),
            // TextScale clamps its factor to 0.5–2.0, so the field offers the same span.
            Num(R.id.textScale, "Text size (%)", TextScale.PREF_KEY, 100f, 50f, 200f, section = "Display"),
            Num(R.id.uiScale, "UI scale (%)", "ui_scale", 100f, 50f, 200f),
            Num(R.id.logoAlpha, "Logo strength (%)", "logo_alpha", MakeMark.DEFAULT_PERCENT.toFloat(), 0f, 100f),
        ).map { n ->
            val f = field<EditText>(n.id, n.label, n.section)
            f.setText(stored(n))
            f.setOnFocusChangeListener { _, focused -> if (!focused) commit(n, f) }
            n to f
        }
        check(R.id.alertOverRev, "Warn when the revs pass the redline", "alert_over_rev", true)
        bindDeviceProfile()
        check(R.id.autoStart, "Open the gauges when this device starts", "auto_start", false, "Start on boot")
        bindJdm()
        listVehicles()
        refreshScreenInfo()
        // Scaled last, so the captions added above are scaled too.
        UiScale.applyTo(findViewById(R.id.settingsRoot), prefs)
    }

    override fun onPause() {
        super.onPause()
        for ((n, f) in numbers) commit(n, f)
        Garage.snapshot(prefs)
    }

    // ---- car profile: each list follows the one before it ----------------------------------

    private fun bindCar() {
        val year = field<Spinner>(R.id.carYear, "Year", "Car profile")
        val make = field<Spinner>(R.id.carMake, "Make")
        modelSpinner = field(R.id.carModel, "Model")
        variantSpinner = field(R.id.carVariant, "Variant")
        choice(year, "car_year", Vehicles.years(Calendar.getInstance().get(Calendar.YEAR))) {}
        choice(make, "car_make", Vehicles.MAKES) {
            // Another make's model and variant mean nothing for this one.
            prefs.edit().putString("car_model", "").putString("car_variant", "").apply()
            MakeMark.applyTo(this)
            fillModels()
        }
        fillModels()
    }

    private fun fillModels() {
        choice(modelSpinner, "car_model", Vehicles.models(pref("car_make"))) {
            prefs.edit().putString("car_variant", "").apply()
            fillVariants()
        }
        fillVariants()
    }

    private fun fillVariants() =
        choice(variantSpinner, "car_variant", Vehicles.variants(pref("car_make"), pref("car_model"))) {}

    /**
     * Fills [spinner] with "—" (not set, kept as "") and [items], shows the stored value, and
     * keeps each new pick under [key] before running [then].
     */
    private fun choice(spinner: Spinner, key: String, items: List<String>, then: () -> Unit) {
        val stored = pref(key)
        // A stored value the catalogue does not list (a decoded 1990s year, say) stays selectable.
        val list = (listOf(Vehicles.NO_VARIANT) + items + stored).filter { it.isNotBlank() }.distinct()
        spinner.adapter = dropdownAdapter(list)
        spinner.setSelection(list.indexOf(stored).coerceAtLeast(0))
        spinner.onPick { pos ->
            val value = if (pos == 0) "" else list[pos]
            // A new adapter reports its first selection too; that is no change.
            if (value == pref(key)) return@onPick
            prefs.edit().putString(key, value).apply()
            then()
        }
    }

    private fun pref(key: String) = prefs.getString(key, "").orEmpty()

    // ---- typed numbers ------------------------------------------------------------------------

    /** Keeps [f]'s number under its key, held within its range, and shows what was kept. */
    private fun commit(n: Num, f: EditText) {
        // Text that is no number leaves the stored value as it was.
        f.text.toString().trim().replace(',', '.').toFloatOrNull()?.let { typed ->
            // GaugeRanges caps the redline at the tach top, so the field is held there too.
            val max = if (n.key == "redline_rpm") minOf(n.max, prefs.getInt("tach_max", 8000).toFloat()) else n.max
            val v = typed.coerceIn(n.min, max)
            val e = prefs.edit()
            if (n.decimal) e.putFloat(n.key, v) else e.putInt(n.key, v.roundToInt())
            e.apply()
        }
        f.setText(stored(n))
        refreshScreenInfo()
    }

    private fun stored(n: Num): String =
        if (n.decimal) prefs.getFloat(n.key, n.default).toString()
        else prefs.getInt(n.key, n.default.toInt()).toString()

    // ---- display, boot, JDM -------------------------------------------------------------------

    private fun bindDeviceProfile() {
        val spinner = field<Spinner>(R.id.deviceProfile, "Size the screens for")
        val profiles = DeviceProfiles.ALL
        spinner.adapter = dropdownAdapter(listOf("This screen") + profiles.map { it.label })
        // An unset or unknown id gives -1, so "This screen" is shown.
        spinner.setSelection(profiles.indexOfFirst { it.id == prefs.getString("device_profile", null) } + 1)
        spinner.onPick { pos ->
            // Without the key UiScale uses the real screen's width.
            val e = prefs.edit()
            if (pos == 0) e.remove("device_profile") else e.putString("device_profile", profiles[pos - 1].id)
            e.apply()
            refreshScreenInfo()
        }
    }

    private fun refreshScreenInfo() {
        screenInfo.text = "This screen is %d dp wide  ·  screens are scaled ×%.2f".format(
            resources.configuration.screenWidthDp, UiScale.resolve(resources, prefs))
    }

    /** The JDM options the OBD client's callers read. Further JDM settings belong here. */
    private fun bindJdm() {
        check(R.id.jdmToyota, "Toyota / Lexus JDM: read Toyota's own data lists (mode 21)", "jdm_toyota", false, "JDM")
        check(R.id.sid21Hint, "This car is known to answer mode 21", "sid21_hint", false)
    }

    private fun check(id: Int, label: String, key: String, default: Boolean, section: String? = null) {
        field<CheckBox>(id, label, section).apply {
            isChecked = prefs.getBoolean(key, default)
            setOnCheckedChangeListener { _, on -> prefs.edit().putBoolean(key, on).apply() }
        }
    }

    // ---- registered vehicles ------------------------------------------------------------------

    private fun listVehicles() {
        val list = findViewById<LinearLayout>(R.id.vinList)
        list.addView(heading("Registered vehicles"))
        val active = Registration.normalize(Garage.activeVin(prefs))
        val vins = Registration.registeredVins(prefs)
        if (vins.isEmpty()) list.addView(caption("None yet: register one from the home menu"))
        for (vin in vins) {
            val on = Registration.normalize(vin) == active
            val name = Garage.carName(prefs, vin).ifBlank { "no car details" }
            list.addView(TextView(this).apply {
                text = (if (on) "● " else "○ ") + "$vin  ·  $name" + if (on) "  (active)" else ""
                setTextColor(getColor(if (on) R.color.accent else R.color.text_primary))
                textSize = 14f
                setPadding(0, dp(4), 0, dp(4))
            })
        }
    }

    // ---- view helpers -------------------------------------------------------------------------

    /**
     * The view [id], captioned with [label] (a check box carries it as its own text), under a
     * [section] heading when one is given.
     */
    private fun <T : View> field(id: Int, label: String, section: String? = null): T {
        val v = findViewById<T>(id)
        val parent = v.parent as ViewGroup
        section?.let { parent.addView(heading(it), parent.indexOfChild(v)) }
        if (v is CheckBox) v.text = label else parent.addView(caption(label), parent.indexOfChild(v))
        return v
    }

    private fun heading(text: String) = TextView(this).apply {
        this.text = text
        setTextColor(getColor(R.color.accent))
        textSize = 16f
        typeface = Typeface.DEFAULT_BOLD
        setPadding(0, dp(16), 0, dp(4))
    }

    private fun caption(text: String) = TextView(this).apply {
        this.text = text
        setTextColor(getColor(R.color.text_secondary))
        textSize = 12f
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun dropdownAdapter(items: List<String>): ArrayAdapter<String> =
        ArrayAdapter(this, android.R.layout.simple_spinner_item, items).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

    private fun Spinner.onPick(pick: (Int) -> Unit) {
        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = pick(position)
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }
}
