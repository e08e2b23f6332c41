/*
 * Shows one gauge layout at a time, either a built-in design or a custom layout, and keeps a Shown
 * record whose feed closure copies the current readings into that layout's views. A worker thread,
 * live through the adapter or simulated in demo mode, writes corrected values into the shared
 * latest map with store, then publish works out the gear and posts onReadings to the UI thread.
 * onReadings updates trip, peaks, lamps, the alert overlay and the speed-limit sign, then calls
 * the shown feed. The worker reads designPids on every cycle, so a design switch changes what is
 * polled without reconnecting, and the running flag lets onDestroy end the worker.
 */
package com.jalvabex.dashboard

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.jalvabex.BleTransport
import com.jalvabex.ClassicBluetoothTransport
import com.jalvabex.ElmObdClient
import com.jalvabex.ObdTransport
import com.jalvabex.Pid
import com.jalvabex.Pids
import com.jalvabex.dashboard.drive.GearTracker
import com.jalvabex.dashboard.drive.ThrottleScale
import com.jalvabex.dashboard.ui.ArcSpeedoView
import com.jalvabex.dashboard.ui.ArcStripView
import com.jalvabex.dashboard.ui.ArtBoard
import com.jalvabex.dashboard.ui.ChromeBoxView
import com.jalvabex.dashboard.ui.ChromeDialView
import com.jalvabex.dashboard.ui.ChromeFanView
import com.jalvabex.dashboard.ui.DashTheme
import com.jalvabex.dashboard.ui.EdgeBandView
import com.jalvabex.dashboard.ui.FuelArcView
import com.jalvabex.dashboard.ui.HexPanelView
import com.jalvabex.dashboard.ui.MakeMark
import com.jalvabex.dashboard.ui.MiniGaugeView
import com.jalvabex.dashboard.ui.RaceGaugeView
import com.jalvabex.dashboard.ui.TellTale
import com.jalvabex.dashboard.ui.TellTaleView
import com.jalvabex.dashboard.ui.TextScale
import com.jalvabex.dashboard.ui.Ticker
import com.jalvabex.dashboard.ui.UiScale
import com.jalvabex.dashboard.ui.WeaveBackdropView
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sin

/**
 * The gauges screen: the built-in designs of [DashTheme.ALL] and the user's custom layouts, one at
 * a time, switched with ◀ ▶. One poll loop (live through the adapter, or a simulated drive in demo
 * mode) feeds whichever is shown, with lamps, alerts, gear, trip and the speed-limit sign.
 */
class DashboardActivity : Activity() {

    /** A design or custom layout on screen: its lamps, the PIDs it reads beyond the base set, and
     *  how a reading set reaches its views. */
    private class Shown(val lamps: List<TellTaleView>, val pids: List<Pid>, val feed: () -> Unit)

    /**
     * The "settings" preferences, opened in onCreate before anything else reads them; ranges,
     * corrections, alert thresholds, the make mark and the remembered slot all come from here.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var container: FrameLayout
    private lateinit var statusText: TextView
    private lateinit var alertOverlay: View
    private lateinit var alertTitle: TextView
    private lateinit var alertValue: TextView
    private lateinit var speedSign: TextView
    /**
     * Rebuilt by loadSettings, so designs bound after a vehicle switch use the new car's speed,
     * tach and redline ranges.
     */
    private lateinit var ranges: GaugeRanges
    /**
     * Fed rpm and then speed on the worker thread in publish. When onCreate finishes early at the
     * registration gate it is never set, which is why onDestroy checks isInitialized.
     */
    private lateinit var gears: GearTracker
    /**
     * Custom layouts take the slots after the built-in designs, so slot minus designs().size
     * indexes this list.
     */
    private var layouts: List<CustomLayout> = emptyList()
    /**
     * Null until the first show; onReadings reaches its lamps and feed through safe calls.
     */
    private var shown: Shown? = null
    /**
     * Zero-based index over the built-in designs followed by the custom layouts, saved under
     * PREF_SLOT.
     */
    private var slot = 0
    private var limitTracker: SpeedLimitTracker? = null
    /**
     * The last posted limit from the tracker's callback; null hides the sign.
     */
    private var speedLimit: Int? = null

    /** Written on the UI thread in onDestroy and read by the worker, which exits once it is false. */
    @Volatile private var running = false
    /** PIDs of the shown design; the poll loop reads the current list on every cycle. */
    @Volatile private var designPids: List<Pid> = emptyList()
    /** Latest corrected value per PID, written by the worker and read by the designs. */
    private val latest = ConcurrentHashMap<Pid, Double>()
    /**
     * Manifold-minus-baro for boost channels uses this; it stays 101.0 kPa in demo mode and
     * whenever connect can't read BARO.
     */
    private var baroKpa = 101.0

    // Settings corrections, read in loadSettings.
    @Volatile private var speedFactor = 1.0
    /**
     * The percent settings become factors: an rpm_adjust of 103 gives 1.03, so a raw 2000 rpm is
     * stored as 2060.
     */
    @Volatile private var rpmFactor = 1.0
    /**
     * Percentage points added to fuel in store before the result is clamped to 0–100.
     */
    @Volatile private var fuelOffset = 0.0
    /**
     * Volts added to the voltage reading in store.
     */
    @Volatile private var voltOffset = 0.0

    // The last reading set, applied on the UI thread.
    private var speed = Double.NaN
    /**
     * NaN means no reading in the last set; every feed checks isNaN before drawing, so a gauge
     * keeps its previous value.
     */
    private var rpm = Double.NaN
    private var coolant = Double.NaN
    /**
     * Null shows as "–" and 0 as "N" through gearText.
     */
    private var gear: Int? = null
    /**
     * True only while coolant is known and under WARM_C; it drives the cold lamp and the cold
     * styling of the designs.
     */
    private var cold = false
    /**
     * elapsedRealtime of the previous reading set; 0 means none yet, so the first set adds no
     * distance.
     */
    private var lastSetMs = 0L
    /** Learns the throttle's real span for the Sport design's strip. */
    private val throttleScale = ThrottleScale()

    /** Accumulated with every reading set: trip distance, top speed and top rpm. */
    private var trip = 0.0
    /**
     * Peak speed and rpm for this screen, raised in onReadings only from readings that are not
     * NaN.
     */
    private var topSpeed = 0.0
    private var topRpm = 0.0

    /**
     * From the "demo" extra; demo mode skips the registration gate and Bluetooth altogether.
     */
    private var demoMode = false
    /**
     * The adapter's Bluetooth address; a blank one makes connect throw, which runLive reports and
     * retries after 5 s.
     */
    private var address = ""
    private var deviceName = ""
    private var useBle = false
    /**
     * The current connection; cleared on a failed cycle and by stopLink, and null throughout demo
     * mode.
     */
    private var transport: ObdTransport? = null

    /**
     * The base context is replaced by what TextScale.wrap returns before onCreate inflates
     * anything, so every view of this activity is built from it.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TextScale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set even when the registration gate finishes the activity a moment later; onDestroy
        // clears it either way.
        alive = true
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_dashboard)
        prefs = getSharedPreferences("settings", MODE_PRIVATE)

        demoMode = intent.getBooleanExtra("demo", false)
        // Live mode needs an unlocked registration. Returning here skips loadSettings, so gears
        // stays uninitialised and no worker starts.
        if (!demoMode && !Registration.isUnlocked(prefs)) {
            Toast.makeText(this, FreeTrial.lockedMessage(prefs), Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // Applied to the root once, before the design container is filled.
        UiScale.applyTo(findViewById(R.id.dashRoot), prefs)

        container = findViewById(R.id.designContainer)
        statusText = findViewById(R.id.statusText)
        alertOverlay = findViewById(R.id.alertOverlay)
        alertTitle = findViewById(R.id.alertTitle)
        alertValue = findViewById(R.id.alertValue)
        speedSign = findViewById(R.id.speedSign)
        findViewById<View>(R.id.prevStyleButton).setOnClickListener { rotate(-1) }
        findViewById<View>(R.id.nextStyleButton).setOnClickListener { rotate(1) }
        findViewById<View>(R.id.editLayoutButton).setOnClickListener { editLayout() }

        // The adapter's address and transport type come from the launching intent; the name falls
        // back to the address for status lines.
        address = intent.getStringExtra("address") ?: ""
        useBle = intent.getBooleanExtra("ble", false)
        deviceName = intent.getStringExtra("name") ?: address

        // Must run before show, because every design reads ranges while it is bound.
        loadSettings()
        layouts = CustomLayouts.load(prefs)
        // Restores the last slot; an index that no longer exists falls back to 0 inside show.
        show(prefs.getInt(PREF_SLOT, 0))

        // Set before the worker starts, so its while (running) loop does not exit at once.
        running = true
        if (demoMode) Thread({ runDemo() }, "dash-demo").start()
        else Thread({ runLive() }, "dash-live").start()
    }

    override fun onResume() {
        super.onResume()
        // The tracker listens to GPS only while the screen shows; a stopped one can't restart.
        limitTracker = SpeedLimitTracker(this) { speedLimit = it; updateSign() }.also { it.start() }
    }

    /**
     * The last speedLimit is kept, so the sign still shows it until the next resume's tracker
     * reports.
     */
    override fun onPause() {
        super.onPause()
        limitTracker?.stop()
        limitTracker = null
    }

    /**
     * Clearing alive and running before closing the transport lets runLive return from its catch
     * block instead of reporting and retrying.
     */
    override fun onDestroy() {
        super.onDestroy()
        alive = false
        // Cleared before the transport is closed, so the worker's catch block sees it and returns.
        running = false
        // Null in demo mode and between live connections, where the safe call does nothing.
        transport?.close()
        if (::gears.isInitialized) gears.save()
    }

    /** Ranges, corrections and the gear model of the active car. */
    private fun loadSettings() {
        ranges = GaugeRanges.from(prefs)
        // A speed_adjust of 95 gives 0.95, so a raw 100 km/h is stored as 95.
        speedFactor = prefs.getInt("speed_adjust", 100) / 100.0
        rpmFactor = prefs.getInt("rpm_adjust", 100) / 100.0
        fuelOffset = prefs.getInt("fuel_offset", 0).toDouble()
        voltOffset = prefs.getFloat("volt_offset", 0f).toDouble()
        // A new tracker on each load, so a switch to another registered car replaces the gear
        // model too.
        gears = GearTracker(prefs)
    }

    // ---- rotation -----------------------------------------------------------

    /** The built-in designs that have a layout here, in [DashTheme.ALL] order. */
    private fun designs(): List<DashTheme> = DashTheme.ALL.filter { it.name in DESIGNS }

    /**
     * Adding count before the modulo keeps a step of −1 from slot 0 in range: with 5 designs and 2
     * layouts, (0 − 1 + 7) % 7 = 6, the last layout.
     */
    private fun rotate(step: Int) {
        val count = designs().size + layouts.size
        show((slot + step + count) % count)
    }

    /** Shows slot [index]: a built-in design, or after them a custom layout; remembered in settings. */
    private fun show(index: Int) {
        val builtIn = designs()
        // An index past the end, such as the remembered slot of a layout since deleted, falls back
        // to the first design.
        slot = if (index in 0 until builtIn.size + layouts.size) index else 0
        prefs.edit().putInt(PREF_SLOT, slot).apply()
        // The previous design's views go before the new one is added, so only one design is ever
        // in the container.
        container.removeAllViews()
        val theme = builtIn.getOrNull(slot)
        // A slot below builtIn.size picks a design; a higher one becomes slot − builtIn.size into
        // layouts, which the range check above keeps in bounds.
        shown = if (theme != null) bindDesign(theme) else bindCustom(layouts[slot - builtIn.size])
        // Published before the first feed, so the poll loop's next cycle asks the new design's
        // PIDs.
        designPids = shown!!.pids
        // Drawn at once from the current fields and latest values, so the new design doesn't stay
        // blank until the next reading set.
        shown!!.feed()
    }

    private fun bindDesign(theme: DashTheme): Shown {
        // Inflated without attaching, then added, so the design takes the container's layout
        // params.
        val root = layoutInflater.inflate(DESIGNS.getValue(theme.name), container, false)
        container.addView(root)
        // The car_make setting picks the mark drawn over the theme's background at the logo_alpha
        // percentage.
        root.background = MakeMark(this, prefs.getString("car_make", "") ?: "",
            theme.background, prefs.getInt("logo_alpha", MakeMark.DEFAULT_PERCENT))
        // Lamp i gets TellTale.entries[i], so each LAMP_IDS list must follow the enum's order;
        // designs() only admits names in DESIGNS, and LAMP_IDS has the same five keys.
        val lamps = LAMP_IDS.getValue(theme.name).mapIndexed { i, id ->
            root.findViewById<TellTaleView>(id).apply { icon = TellTale.entries[i]; applyTheme(theme) }
        }
        // Any name outside the four listed falls through to tron; with DESIGNS' keys that can only
        // be "Tron".
        return when (theme.name) {
            "Sport" -> sport(root, theme, lamps)
            "Neon" -> neon(root, theme, lamps)
            "Chrome Trio" -> chrome(root, theme, lamps)
            "Race Silver" -> race(root, theme, lamps)
            else -> tron(root, theme, lamps)
        }
    }

    private fun sport(root: View, theme: DashTheme, lamps: List<TellTaleView>): Shown {
        val speedo = root.findViewById<ArcSpeedoView>(R.id.spSpeed).apply {
            configure(0f, ranges.speedMax, 20f, Float.MAX_VALUE, "km/h", labelSkip = 2); applyTheme(theme)
        }
        val throttle = root.findViewById<ArcStripView>(R.id.spThrottle).apply { configure(0f, 100f); applyTheme(theme) }
        val fuel = root.findViewById<FuelArcView>(R.id.spFuel).apply { applyTheme(theme) }
        // Sport adds only the throttle to the polled PIDs; speed, rpm and fuel already come from
        // BASE_PIDS.
        return Shown(lamps, listOf(Pids.THROTTLE)) {
            if (!speed.isNaN()) speedo.setValue(speed.toFloat())
            // The bottom ring is the rpm's share of the tach range, blinking at an over-rev.
            if (!rpm.isNaN()) speedo.setSecondary((rpm / ranges.tachMax).toFloat(), "%.0f rpm".format(rpm))
            speedo.secondaryAlert = overRev()
            speedo.cold = cold
            speedo.setSubtitle("TRIP %.1f km".format(trip))
            // The raw throttle goes through throttleScale before it reaches the strip, whose range
            // is 0–100.
            value(Pids.THROTTLE)?.let { throttle.setValue(throttleScale.rescale(it).toFloat()) }
            value(Pids.FUEL)?.let { fuel.setValue(it.toFloat()) }
        }
    }

    private fun neon(root: View, theme: DashTheme, lamps: List<TellTaleView>): Shown {
        val speedBand = root.findViewById<EdgeBandView>(R.id.lbSpeedBand).apply {
            configure(0f, ranges.speedMax, 20f, "km/h", labelSkip = 2); applyTheme(theme)
        }
        val rpmBand = root.findViewById<EdgeBandView>(R.id.lbRpmBand).apply {
            mirrored = true; redlineBlink = true
            // Ticks every 1000 rpm, shown divided by 1000, with the redline zone starting at the
            // car's redline setting.
            configure(0f, ranges.tachMax, 1000f, "rpm ×1000", tickDivisor = 1000f, redlineFrom = ranges.redlineRpm)
            applyTheme(theme)
        }
        fun mini(id: Int) = root.findViewById<MiniGaugeView>(id)
        val minis = listOf(
            Pids.COOLANT to mini(R.id.lbMini1).apply { configure("COOLANT", 0f, 130f, 0, "°C", prefs.getInt("alert_coolant", 105).toFloat()) },
            Pids.VOLTAGE to mini(R.id.lbMini2).apply { configure("BATTERY", 8f, 16f, 1, "V") },
            Pids.LOAD to mini(R.id.lbMini3).apply { configure("LOAD", 0f, 100f, 0, "%", HIGH_LOAD.toFloat()) },
            Pids.INTAKE to mini(R.id.lbMini4).apply { configure("INTAKE", 0f, 80f, 0, "°C") },
            Pids.FUEL to mini(R.id.lbMini5).apply { configure("FUEL", 0f, 100f, 0, "%") },
        )
        minis.forEach { it.second.applyTheme(theme) }
        // Neon adds LOAD and INTAKE; its other minis read coolant, voltage and fuel from
        // BASE_PIDS.
        return Shown(lamps, listOf(Pids.LOAD, Pids.INTAKE)) {
            if (!speed.isNaN()) speedBand.setValue(speed.toFloat())
            if (!rpm.isNaN()) rpmBand.setValue(rpm.toFloat())
            // A mini whose PID has no value yet keeps whatever it showed.
            minis.forEach { (pid, gauge) -> value(pid)?.let { gauge.setValue(it.toFloat()) } }
        }
    }

    private fun tron(root: View, theme: DashTheme, lamps: List<TellTaleView>): Shown {
        root.findViewById<WeaveBackdropView>(R.id.trWeave).applyTheme(theme)
        val speedText = root.findViewById<TextView>(R.id.trSpeed)
        val rpmText = root.findViewById<TextView>(R.id.trRpm)
        val cells = TRON_CELLS.map { root.findViewById<View>(it) }
        val values = cells.map { it.findViewById<TextView>(R.id.chipValue) }
        // The label order must match TRON_CELLS and the value order built in the feed below.
        cells.zip(listOf("COOLANT °C", "BATTERY V", "FUEL %", "TRIP km")).forEach { (cell, label) ->
            cell.findViewById<TextView>(R.id.chipLabel).apply { text = label; setTextColor(theme.textDim) }
        }
        speedText.setTextColor(theme.accent)
        // Placed on a fixed 1280 × 720 artboard, refitted whenever the screen's size changes.
        val board = ArtBoard(1280f, 720f)
        root.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            if (r - l == or - ol && b - t == ob - ot) return@addOnLayoutChangeListener
            board.fit(r - l, b - t)
            board.bounds(speedText, 120f, 150f, 520f, 280f); board.textSize(speedText, 220f)
            board.bounds(rpmText, 660f, 150f, 500f, 280f); board.textSize(rpmText, 160f)
            // Four cells 265 apart and 245 wide start at x = 120, 385, 650 and 915, so the last
            // ends at 1160 of the 1280 artboard.
            cells.forEachIndexed { i, cell -> board.bounds(cell, 120f + i * 265f, 470f, 245f, 140f) }
            // Six 56-unit lamps 70 apart run from x = 465 to 871.
            lamps.forEachIndexed { i, lamp -> board.square(lamp, 465f + i * 70f, 90f, 56f) }
        }
        // The big numbers ease toward each reading instead of jumping.
        val speedTicker = Ticker { speedText.text = "%.0f".format(it) }
        val rpmTicker = Ticker { rpmText.text = "%.0f".format(it) }
        return Shown(lamps, emptyList()) {
            if (!speed.isNaN()) speedTicker.set(speed)
            if (!rpm.isNaN()) rpmTicker.set(rpm)
            // Cold takes precedence over an over-rev for the rpm colour.
            rpmText.setTextColor(if (cold) DashTheme.COLD else if (overRev()) theme.warn else theme.text)
            // Each pair is a text and whether it warns; a null text keeps the cell's previous
            // value while its colour still updates.
            val shownValues = listOf(
                coolant.takeUnless { it.isNaN() }?.let { "%.0f".format(it) } to coolantHot(),
                value(Pids.VOLTAGE)?.let { "%.1f".format(it) } to voltLow(),
                value(Pids.FUEL)?.let { "%.0f".format(it) } to fuelLow(),
                "%.1f".format(trip) to false,
            )
            values.zip(shownValues).forEach { (view, v) ->
                v.first?.let { view.text = it }
                view.setTextColor(if (v.second) theme.warn else theme.text)
            }
        }
    }

    private fun chrome(root: View, theme: DashTheme, lamps: List<TellTaleView>): Shown {
        root.findViewById<HexPanelView>(R.id.csPanel).applyTheme(theme)
        val dial = root.findViewById<ChromeDialView>(R.id.csSpeedDial).apply {
            configure(0f, ranges.speedMax, 20f, Float.MAX_VALUE, if (ranges.speedMax > 160f) 2 else 1)
            configureRev(ranges.tachMax, ranges.redlineRpm)
            applyTheme(theme)
        }
        val temp = root.findViewById<ChromeFanView>(R.id.csTempDial).apply {
            configure(40f, 130f, "TEMP °C", arrayOf("40", "85", "130")); fanTop = theme.warn; applyTheme(theme)
        }
        val fuel = root.findViewById<ChromeFanView>(R.id.csFuelDial).apply {
            mirrored = true; configure(0f, 100f, "FUEL", arrayOf("E", "½", "F")); applyTheme(theme)
        }
        val volt = root.findViewById<ChromeBoxView>(R.id.csBoxLeft).apply { configure("BATTERY", "V"); applyTheme(theme) }
        // This val shadows the trip field, which is why the feed below reads the distance as
        // this.trip.
        val trip = root.findViewById<ChromeBoxView>(R.id.csBoxRight).apply { configure("TRIP", "km"); applyTheme(theme) }
        return Shown(lamps, emptyList()) {
            if (!speed.isNaN()) dial.setValue(speed.toFloat())
            if (!rpm.isNaN()) dial.setRev(rpm.toFloat())
            dial.gear = gearText()
            if (!coolant.isNaN()) temp.setValue(coolant.toFloat())
            temp.alert = coolantHot()
            value(Pids.FUEL)?.let { fuel.setValue(it.toFloat()) }
            fuel.alert = fuelLow()
            value(Pids.VOLTAGE)?.let { volt.show("%.1f".format(it), voltLow()) }
            trip.show("%.1f".format(this.trip), false)
        }
    }

    private fun race(root: View, theme: DashTheme, lamps: List<TellTaleView>): Shown {
        val speedGauge = root.findViewById<RaceGaugeView>(R.id.rSpeed).apply {
            configure(0f, ranges.speedMax, 20f, Float.MAX_VALUE, "SPEED", "km/h"); applyTheme(theme)
        }
        val rpmGauge = root.findViewById<RaceGaugeView>(R.id.rRpm).apply {
            configure(0f, ranges.tachMax, 1000f, ranges.redlineRpm, "RPM", "rpm", tickDivisor = 1000f)
            applyTheme(theme)
        }
        return Shown(lamps, emptyList()) {
            if (!speed.isNaN()) speedGauge.setValue(speed.toFloat())
            speedGauge.setSecondary("%.1f".format(trip), "TRIP KM")
            if (!rpm.isNaN()) rpmGauge.setValue(rpm.toFloat())
            rpmGauge.setSecondary(gearText(), "GEAR")
            rpmGauge.cold = cold
        }
    }

    /**
     * Custom layouts carry no lamps, so only the alert overlay shows their warnings.
     */
    private fun bindCustom(layout: CustomLayout): Shown {
        val theme = DashTheme.byName(layout.skin)
        val built = CustomLayoutBuilder.build(this, layout, theme, ranges, UiScale.resolve(resources, prefs))
        built.grid.background = MakeMark(this, prefs.getString("car_make", "") ?: "",
            theme.background, prefs.getInt("logo_alpha", MakeMark.DEFAULT_PERCENT))
        container.addView(built.grid)
        // Each widget's channel PID is polled; duplicates with BASE_PIDS or other widgets are
        // removed by distinct in poll.
        return Shown(emptyList(), built.widgets.map { it.channel.pid }) {
            for (w in built.widgets) {
                // A boost channel shows manifold pressure over the barometric pressure.
                value(w.channel.pid)?.let { w.show(if (w.channel.subtractBaro) it - baroKpa else it) }
                w.setCold(cold)
            }
        }
    }

    private fun editLayout() {
        val builtIn = designs().size
        // −1 is sent while a built-in design is showing; a custom slot sends its index in layouts.
        val index = if (slot >= builtIn) slot - builtIn else -1
        startActivityForResult(Intent(this, LayoutEditorActivity::class.java)
            .putExtra(LayoutEditorActivity.EXTRA_INDEX, index), REQ_EDIT)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other requests, a cancel, or a result without data leave the current design alone.
        if (requestCode != REQ_EDIT || resultCode != RESULT_OK || data == null) return
        // Reloaded before show, so its range check counts the layouts as the editor left them.
        layouts = CustomLayouts.load(prefs)
        // A deleted layout returns to the first design; a saved one is shown.
        if (data.getBooleanExtra(LayoutEditorActivity.EXTRA_DELETED, false)) show(0)
        else show(designs().size + data.getIntExtra(LayoutEditorActivity.EXTRA_INDEX, 0))
    }

    // ---- readings -------------------------------------------------------------

    private fun value(pid: Pid): Double? = latest[pid]

    private fun gearText(): String = when (val g = gear) { null -> "–"; 0 -> "N"; else -> g.toString() }

    /**
     * Thresholds are read from prefs on each call, so changed settings apply at the next reading
     * set; coolant at exactly 105 °C counts as hot.
     */
    private fun coolantHot() = !coolant.isNaN() && coolant >= prefs.getInt("alert_coolant", 105)
    /**
     * Strictly under the threshold: 11.8 V with the default is not low. No voltage reading means
     * not low.
     */
    private fun voltLow() = value(Pids.VOLTAGE)?.let { it < prefs.getFloat("alert_volt_low", 11.8f) } ?: false
    /**
     * At or under 10 %, so a reading of exactly 10 counts as low.
     */
    private fun fuelLow() = value(Pids.FUEL)?.let { it <= LOW_FUEL } ?: false
    /**
     * Can be turned off with alert_over_rev; otherwise rpm at or above the redline setting counts.
     */
    private fun overRev() = prefs.getBoolean("alert_over_rev", true) && !rpm.isNaN() && rpm >= ranges.redlineRpm
    private fun highLoad() = value(Pids.LOAD)?.let { it >= HIGH_LOAD } ?: false

    /** Stores a raw reading with the settings' corrections applied. */
    private fun store(pid: Pid, raw: Double) {
        // Worked: with fuel_offset −5, a raw 3 % becomes −2 and is clamped to 0; a raw 98 % with
        // +5 is clamped to 100.
        latest[pid] = when (pid) {
            Pids.SPEED -> raw * speedFactor
            Pids.RPM -> raw * rpmFactor
            Pids.FUEL -> (raw + fuelOffset).coerceIn(0.0, 100.0)
            Pids.VOLTAGE -> raw + voltOffset
            else -> raw
        }
    }

    /** Hands the reading set just stored to the UI thread, with the gear worked out here. */
    private fun publish() {
        // latest is never cleared, so a PID that missed this cycle still publishes its last stored
        // value.
        val s = latest[Pids.SPEED] ?: Double.NaN
        val r = latest[Pids.RPM] ?: Double.NaN
        val c = latest[Pids.COOLANT] ?: Double.NaN
        // The gear is worked out only when both speed and rpm are known; the tracker gets the rpm
        // first and returns the gear from the speed call.
        val g = if (s.isNaN() || r.isNaN()) null else { gears.onRpm(r); gears.onSpeed(s) }
        // The values are captured here, so the UI applies this set even if the worker stores newer
        // readings before it runs.
        runOnUiThread { onReadings(g, s, r, c) }
    }

    /** Applies one reading set (UI thread): accumulators, lamps, alert text, sign and the design. */
    private fun onReadings(g: Int?, s: Double, r: Double, c: Double) {
        // Sets posted just before the activity goes away are dropped.
        if (isFinishing || isDestroyed) return
        val now = SystemClock.elapsedRealtime()
        // Distance at the speed held since the last set; a gap over 3 s (a reconnect) adds none.
        if (!s.isNaN() && lastSetMs > 0 && now - lastSetMs < 3000) trip += s * (now - lastSetMs) / 3_600_000.0
        // Worked: 72 km/h held for 500 ms adds 72 × 500 / 3,600,000 = 0.01 km. The stamp moves on
        // even for a set without speed.
        lastSetMs = now
        if (!s.isNaN()) topSpeed = maxOf(topSpeed, s)
        if (!r.isNaN()) topRpm = maxOf(topRpm, r)
        // These fields are set before the lamps, alerts and feed, which all read them.
        gear = g; speed = s; rpm = r; coolant = c
        // Worked: 45 °C is cold, 60 °C is not, and an unknown coolant is not.
        cold = !c.isNaN() && c < WARM_C

        val states = mapOf(
            TellTale.COLD to cold, TellTale.LOAD to highLoad(), TellTale.COOLANT to coolantHot(),
            TellTale.FUEL to fuelLow(), TellTale.BATTERY to voltLow(), TellTale.OVER_REV to overRev(),
        )
        // A lamp whose icon has no entry in states is switched off.
        shown?.lamps?.forEach { it.active = states[it.icon] == true }
        // The first alert that lasts shows as text; the cold state is only a lamp.
        val alert = when {
            // Only the first matching alert is shown, in this order: over-rev, coolant, battery,
            // fuel.
            overRev() -> "OVER-REV" to "%.0f rpm".format(r)
            coolantHot() -> "COOLANT HOT" to "%.0f °C".format(c)
            // voltLow is true only with a voltage reading, so the value formatted here is present.
            voltLow() -> "BATTERY LOW" to "%.1f V".format(value(Pids.VOLTAGE))
            fuelLow() -> "FUEL LOW" to "%.0f %%".format(value(Pids.FUEL))
            else -> null
        }
        alertOverlay.visibility = if (alert == null) View.GONE else View.VISIBLE
        alert?.let { alertTitle.text = it.first; alertValue.text = it.second }
        // Re-checked against the new speed, since the sign also changes when the car goes over or
        // under the limit.
        updateSign()
        // Runs last, so the design sees the updated fields and alert state.
        shown?.feed?.invoke()
    }

    /** The posted limit as a sign, marked while the speed is over it. */
    private fun updateSign() {
        val limit = speedLimit
        speedSign.visibility = if (limit == null) View.GONE else View.VISIBLE
        if (limit == null) return
        speedSign.text = limit.toString()
        // Strictly over: 50 km/h in a 50 zone keeps the normal sign.
        val over = !speed.isNaN() && speed > limit
        speedSign.setBackgroundResource(if (over) R.drawable.speed_sign_over else R.drawable.speed_sign)
    }

    /**
     * Callable from the worker thread; the text is set on the UI thread.
     */
    private fun setStatus(text: String) = runOnUiThread { statusText.text = text }

    // ---- live feed --------------------------------------------------------------

    private fun runLive() {
        while (running) {
            try {
                val client = connect()
                // The activity may have been destroyed while connecting, so the loop checks again
                // before using the client.
                if (!running) return
                // A refused vehicle has already called stopLink, so returning ends the worker for
                // good.
                if (!vehicleAllowed(client)) return
                setStatus("● $deviceName  ·  ${client.protocolName}")
                // poll returns only once running is false; any failure reaches the catch below as
                // an exception.
                poll(client)
            } catch (e: Exception) {
                if (!running) return
                Funnel.track(this, "connect_failed", e.message)
                setStatus("${e.message ?: "connection lost"} — retrying in 5 s…")
                // The broken link is closed and dropped before the wait, and the next pass opens a
                // new transport.
                transport?.close()
                transport = null
            }
            // 50 waits of 100 ms make the 5 s pause while still noticing within 100 ms that
            // running was cleared.
            var delayCycles = 0
            while (running && delayCycles++ < 50) Thread.sleep(100)
        }
    }

    private fun connect(): ElmObdClient {
        val adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
            ?: throw IOException("This device has no Bluetooth")
        // Checked after the adapter, so a device without Bluetooth reports that first.
        if (address.isBlank()) throw IOException("No adapter selected")
        setStatus("Connecting to $deviceName…")
        val t = if (useBle) BleTransport(applicationContext, adapter.getRemoteDevice(address))
        else ClassicBluetoothTransport(adapter.getRemoteDevice(address))
        // Stored before connect, so onDestroy can close a connection still being opened.
        transport = t
        t.connect()
        Funnel.track(this, "adapter_connected")
        setStatus("Adapter connected — detecting car protocol (up to ~15 s)…")
        // Each initialize step becomes the status line.
        val client = ElmObdClient(t).apply { onProgress = { setStatus(it) } }
        client.jdmSid21Allowed = prefs.getBoolean("jdm_toyota", false)
        client.jdmSid21Hint = prefs.getBoolean("sid21_hint", false)
        // Throws when the car answers nothing; runLive reports it and retries after 5 s.
        client.initialize()
        Funnel.track(this, "car_connected")
        // Read once per connection for boost cells; a failure keeps the standard atmosphere.
        try { client.readPid(Pids.BARO)?.let { baroKpa = it } } catch (e: IOException) { }
        return client
    }

    /**
     * The registered-vehicle and trial checks of the test screens. False stops the feed with the
     * prompt shown; a switch to another registered car reloads its calibration and make mark.
     */
    private fun vehicleAllowed(client: ElmObdClient): Boolean {
        setStatus("Verifying this is a registered vehicle…")
        // A failed VIN read is treated as no VIN and handed on to the registration and trial
        // checks.
        val vin = try { client.readVin() } catch (_: IOException) { null }
        if (Registration.isDifferentVehicle(prefs, vin)) {
            // The link is stopped before the dialog is posted, so no further readings arrive
            // behind it.
            stopLink()
            runOnUiThread { differentVehicle(vin.orEmpty()) }
            return false
        }
        if (FreeTrial.state(prefs, vin.orEmpty()) == FreeTrial.State.ENDED) {
            stopLink()
            runOnUiThread {
                if (!isFinishing && !isDestroyed) FreeTrial.showEnded(this, prefs, vin.orEmpty()) { finish() }
            }
            return false
        }
        // show(slot) rebinds the current slot, so its gauges are rebuilt with the reloaded ranges
        // and corrections.
        if (Garage.vehicleConnected(prefs, vin)) {
            runOnUiThread { if (!isFinishing && !isDestroyed) { loadSettings(); show(slot) } }
        }
        return true
    }

    private fun stopLink() {
        // Clearing running also ends runLive's loop, so the feed does not reconnect behind the
        // prompt.
        running = false
        transport?.close()
        transport = null
    }

    private fun differentVehicle(carVin: String) {
        if (isFinishing || isDestroyed) return
        statusText.text = "⚠  This is not the registered vehicle"
        AlertDialog.Builder(this)
            .setTitle("Different vehicle detected")
            .setMessage(
                "This car reports the VIN:\n\n$carVin\n\nThe app is registered to a different " +
                    "vehicle. Register this car from the home menu to show its gauges."
            )
            .setCancelable(false)
            .setNegativeButton("Close") { _, _ -> finish() }
            .show()
    }

    private fun poll(client: ElmObdClient) {
        // Multi-PID batches start only on CAN protocols and not for SID 21, whose per-PID read
        // answers only the rpm.
        var batchOk = client.protocolNumber >= 6 && !client.sid21
        var sparse = 0
        var transportFails = 0
        // Cycles in a row in which no PID answered; three end the connection.
        var quietCycles = 0
        while (running) {
            // Recomputed every cycle so a design switch takes effect without reconnecting.
            val pids = (BASE_PIDS + designPids).distinct()
            var any = false
            if (batchOk) {
                val batch = try { client.readBatch(pids) } catch (e: IOException) {
                    // Three consecutive transport failures end this connection; fewer skip a cycle.
                    if (++transportFails >= 3) throw e else null
                }
                // A null batch is a tolerated transport failure, and the cycle counts as quiet.
                if (batch != null) {
                    // Three empty batches in a row switch to per-PID reads for this connection,
                    // which start a fresh count of quiet cycles.
                    if (batch.isEmpty()) { if (++sparse >= 3) { batchOk = false; quietCycles = 0 } } else {
                        batch.forEach { (pid, v) -> store(pid, v) }; any = true; sparse = 0
                    }
                    // Reset only when a batch returned without an exception, even an empty one.
                    transportFails = 0
                }
            } else {
                for (pid in pids) {
                    // Checked between PIDs, so a destroy mid-cycle exits without waiting for the
                    // remaining reads.
                    if (!running) return
                    val v = try { client.readPid(pid) } catch (e: IOException) {
                        // A tolerated failure skips only this PID; the others in the cycle are
                        // still asked.
                        if (++transportFails >= 3) throw e else continue
                    }
                    // A null value means the car didn't answer that PID; it is not counted as a
                    // transport failure.
                    if (v != null) { store(pid, v); any = true }
                    transportFails = 0
                }
            }
            // Any answer in a cycle publishes and resets the quiet count; otherwise the loop waits
            // 700 ms before asking again.
            if (any) { quietCycles = 0; publish() } else {
                // The exception reaches runLive, which closes the transport and reconnects after 5
                // s.
                if (++quietCycles >= 3) throw IOException("The car went quiet — ignition off?")
                Thread.sleep(700)
            }
        }
    }

    /** A simulated drive through the same corrections and display path as the live feed. */
    private fun runDemo() {
        // The banner text comes from CaptureMode.bannerText given this default line.
        setStatus(CaptureMode.bannerText(this, "Demo mode — simulated drive (no adapter connected)"))
        var t = 0.0
        var coolant = 21.0
        var fuel = 63.0
        while (running) {
            // t advances 0.06 per cycle of about 180 ms, so each sine term drifts slowly.
            t += 0.06
            // Worked: at t = 0 both sines are 0, so load is 0.5; the clamp keeps it within 0.05–1.
            val load = (0.5 + 0.5 * (sin(t * 0.7) + 0.4 * sin(t * 1.9))).coerceIn(0.05, 1.0)
            // Worked: at t = 0, 850 + 0.5 × 5800 × 0.75 = 3025 rpm.
            val rpm = 850 + load * 5800 * (0.75 + 0.25 * sin(t * 0.23))
            // Worked: at t = 0, (3025 − 850) / 5800 = 0.375, × 165 × 0.8 = 49.5, minus 8 gives
            // 41.5 km/h; near idle the result is floored at 0.
            val speed = (((rpm - 850) / 5800.0) * 165.0 * (0.8 + 0.2 * sin(t * 0.11))).let { (it - 8.0).coerceAtLeast(0.0) }
            // Warms from 21 to about 92 °C, so the cold state shows for the first half minute.
            if (coolant < 92.0) coolant += 0.35
            // At 0.005 per cycle, fuel takes about 10,600 cycles, roughly half an hour, to fall
            // from 63 to the 10 % low-fuel alert, and it stops at 5.
            fuel = (fuel - 0.005).coerceAtLeast(5.0)
            // Going through store applies the same speed, rpm, fuel and voltage corrections as
            // live readings.
            store(Pids.RPM, rpm)
            store(Pids.SPEED, speed)
            store(Pids.COOLANT, coolant)
            store(Pids.FUEL, fuel)
            store(Pids.VOLTAGE, 14.1 + 0.15 * sin(t * 2.3))
            store(Pids.THROTTLE, 100 * load)
            store(Pids.LOAD, 5 + 88 * load)
            store(Pids.INTAKE, 34 + 4 * sin(t * 0.4))
            // Ranges from 37.5 to 180 kPa; a boost channel subtracts baroKpa, which stays 101 in
            // demo mode, so full load shows 79.
            store(Pids.MAP, 30 + 150 * load)
            store(Pids.MAF, 2 + (rpm / 8000.0) * load * 170)
            store(Pids.AMBIENT, 27 + 2 * sin(t * 0.05))
            // Each simulated set goes through publish and onReadings just as a live one does.
            publish()
            // An interrupt during the pause ends the simulation loop.
            try { Thread.sleep(180) } catch (e: InterruptedException) { break }
        }
    }

    companion object {
        /** True from create to destroy, so the home menu can return straight here. */
        @JvmStatic var alive = false
            /**
             * Only this activity changes it, in onCreate and onDestroy.
             */
            private set

        /**
         * The key under which show saves the current slot.
         */
        private const val PREF_SLOT = "dash_style"
        /**
         * Matches the request code of editLayout's result in onActivityResult.
         */
        private const val REQ_EDIT = 1
        /** Coolant under this is a cold engine (°C). */
        private const val WARM_C = 60.0
        /**
         * Fuel percent at or under which fuelLow fires.
         */
        private const val LOW_FUEL = 10.0
        /**
         * Load percent for the load lamp; Neon's load mini also marks it.
         */
        private const val HIGH_LOAD = 90.0
        /** Read whatever is shown, for the lamps and the trip. */
        private val BASE_PIDS = listOf(Pids.SPEED, Pids.RPM, Pids.COOLANT, Pids.VOLTAGE, Pids.FUEL)

        /** The layout of each built-in design that exists here. */
        private val DESIGNS = mapOf(
            "Sport" to R.layout.design_sport,
            "Neon" to R.layout.design_neon,
            "Chrome Trio" to R.layout.design_chrome,
            "Race Silver" to R.layout.design_race,
            "Tron" to R.layout.design_tron,
        )
        /** Each design's lamps, in [TellTale] order. */
        private val LAMP_IDS = mapOf(
            "Sport" to listOf(R.id.spLamp1, R.id.spLamp2, R.id.spLamp3, R.id.spLamp4, R.id.spLamp5, R.id.spLamp6),
            "Neon" to listOf(R.id.lbLamp1, R.id.lbLamp2, R.id.lbLamp3, R.id.lbLamp4, R.id.lbLamp5, R.id.lbLamp6),
            "Chrome Trio" to listOf(R.id.csLamp1, R.id.csLamp2, R.id.csLamp3, R.id.csLamp4, R.id.csLamp5, R.id.csLamp6),
            "Race Silver" to listOf(R.id.rLamp1, R.id.rLamp2, R.id.rLamp3, R.id.rLamp4, R.id.rLamp5, R.id.rLamp6),
            "Tron" to listOf(R.id.trLamp1, R.id.trLamp2, R.id.trLamp3, R.id.trLamp4, R.id.trLamp5, R.id.trLamp6),
        )
        /** Tron's value cells: coolant, voltage, fuel, trip. */
        private val TRON_CELLS = listOf(R.id.trCell1, R.id.trCell2, R.id.trCell3, R.id.trCell4)
    }
}
