package com.jalvabex.dashboard

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.jalvabex.dashboard.ui.DashTheme
import com.jalvabex.dashboard.ui.MakeMark
import com.jalvabex.dashboard.ui.TextScale
import com.jalvabex.dashboard.ui.UiScale
import java.io.File

/** Home menu: connection status plus one button per feature. */
class MainActivity : Activity() {

    private lateinit var prefs: SharedPreferences

    // Text size is applied when the screen is created, so a change recreates it. The
    // size the current instance was created with is remembered so onResume only
    // recreates the screen when the setting actually changed.
    private var textScaleApplied = 100

    override fun attachBaseContext(newBase: Context) {
        // This runs before onCreate, so `prefs` is not set yet. The value is read straight from
        // the incoming context, and onResume compares against it.
        textScaleApplied = newBase.getSharedPreferences("settings", MODE_PRIVATE)
            .getInt("text_scale", 100)
        super.attachBaseContext(TextScale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = getSharedPreferences("settings", MODE_PRIVATE)

        Funnel.track(this, "app_open")

        // If the gauges screen is still alive underneath (for example because it was
        // sent to the background), return straight to it with the saved adapter.
        if (DashboardActivity.alive) {
            // With no saved adapter, an empty address is passed on.
            val address = prefs.getString("adapter_address", "") ?: ""
            startActivity(
                Intent(this, DashboardActivity::class.java)
                    .putExtra("address", address)
                    .putExtra("ble", prefs.getBoolean("adapter_ble", false))
                    .putExtra("name", prefs.getString("adapter_name", ""))
            )
            // finish and return skip the scaling and the startup check for a screen that is being
            // left immediately.
            finish()
            return
        }

        UiScale.applyTo(findViewById<ViewGroup>(R.id.homeRoot), prefs)

        checkLicencesAndUpdate()
    }

    /** One background check covers the licences, the app version and pending notices. */
    private fun checkLicencesAndUpdate() {
        // Without a connection nothing is checked, and stored licence and trial state stay as they
        // were.
        if (!Registration.hasInternet(this)) return

        // Network requests cannot run on the main thread.
        Thread({
            // VINs found to have no licence (lapsed or withdrawn).
            val revoked = ArrayList<String>()
            // VINs newly unlocked — used to show a one-time confirmation.
            val justUnlocked = ArrayList<String>()
            // Free-trial VINs still inside their window — we just refresh the countdown.
            val stillRunning = ArrayList<Pair<String, Registration.Trial>>()
            // Free-trial VINs the server no longer allows and gives no trial for.
            val awaitingPurchase = ArrayList<String>()

            val baseUrl = Registration.baseUrl(prefs)
            val active = Garage.activeVin(prefs)
            val activeNorm = Registration.normalize(active)
            val activeCar = Registration.CarProfile.active(prefs)
            var release: Registration.Release? = null

            for (vin in Registration.registeredVins(prefs)) {
                // One request answers both: whether the licence is still on the allowed
                // list, and the newest published version. The car profile is only sent
                // for the active vehicle.
                val car = if (Registration.normalize(vin) == activeNorm) activeCar else null
                // A null answer means the server could not be reached, so the VIN goes into none
                // of the lists below and nothing stored for it changes on this pass. Only a real
                // "not allowed" answer can lock a car again.
                val answer = Registration.check(vin, baseUrl, car) ?: continue

                val wasTrial = com.jalvabex.dashboard.FreeTrial.isTrial(prefs, vin)
                val trial = answer.trial

                // Each VIN lands in at most one list. Allowed and on a trial goes to justUnlocked,
                // and allowed without a trial record needs no action. Not allowed with a trial
                // answer goes to stillRunning. Not allowed with a trial record but no trial answer
                // goes to awaitingPurchase. Not allowed without a trial record goes to revoked.
                if (answer.allowed) {
                    // A genuine VIN pass sweeps any leftover trial record at unlock time.
                    if (wasTrial) justUnlocked.add(vin)
                } else if (wasTrial && trial != null) {
                    stillRunning.add(vin to trial)
                } else if (wasTrial) {
                    awaitingPurchase.add(vin)
                } else {
                    revoked.add(vin)
                }
                // The first answer that carries a manifest wins; later VINs do not overwrite it.
                if (release == null) release = answer.release
            }

            // Fall back to the raw file if no licence check reached the server.
            if (release == null) release = Registration.latestRelease(baseUrl)

            // Notices — resend any read-receipts that failed before, then fetch the
            // unread ones for every vehicle.
            AppNotices.retryReports(prefs)
            val notices = Registration.pendingNotices(
                Registration.noticeVins(prefs)
            ).filterNot { AppNotices.wasDismissed(prefs, it) }

            // The check can outlast the screen. All view and dialog work waits for the UI thread
            // and is dropped if the activity is going away.
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread

                // Any fetched manifest becomes the home badge.
                release?.let { AppUpdate.remember(prefs, it) }
                refreshVersionLine()

                // A full registration supersedes any free trial on that vehicle.
                for (vin in justUnlocked) com.jalvabex.dashboard.FreeTrial.clear(prefs, vin)
                // Inside-the-app trials: keep the countdown fresh.
                for ((vin, trial) in stillRunning) {
                    com.jalvabex.dashboard.FreeTrial.record(prefs, vin, trial.secondsLeft, trial.purchaseUrl)
                }
                // Trial with no time left and no purchase link: an already-ended window.
                for (vin in awaitingPurchase) {
                    // Zero seconds with no purchase link records the trial as already over.
                    com.jalvabex.dashboard.FreeTrial.record(prefs, vin, 0L, null)
                }

                // Trial changes alter tile subtitles and locks, so the tiles and the trial line
                // are rebuilt.
                if (justUnlocked.isNotEmpty() || stillRunning.isNotEmpty() ||
                    awaitingPurchase.isNotEmpty()) {
                    for (tile in tiles()) bind(tile)
                    refreshTrialLine()
                }

                // A revoked licence takes priority over everything else. In that case neither the
                // notices nor the trial-ended prompt are shown on this pass.
                if (revoked.isNotEmpty()) {
                    for (vin in revoked) Garage.revoked(prefs, vin)
                    for (tile in tiles()) bind(tile)
                    AlertDialog.Builder(this)
                        .setTitle("Licence no longer active")
                        .setMessage(
                            "The licence for this vehicle is no longer on the allowed list, " +
                            "so the live features are locked again:\n\n" +
                            revoked.joinToString("\n") +
                            "\n\nIf this is unexpected, contact support via dashapp.example."
                        )
                        .setPositiveButton("OK", null)
                        .show()
                } else if (justUnlocked.isNotEmpty()) {
                    AlertDialog.Builder(this)
                        .setTitle("Licence activated")
                        .setMessage(
                            "Thanks for registering your VIN. The app is now fully unlocked for:\n\n" +
                            justUnlocked.joinToString("\n")
                        )
                        .setPositiveButton("OK") { _, _ -> showNotices(notices) }
                        .setCancelable(false)
                        .show()
                } else if (!showTrialEndedOnce { showNotices(notices) }) {
                    showNotices(notices)
                }
                // ^ the "ended" prompt and the notices share one slot; the notices follow
                //   once the prompt is closed.
            }
        }, "obd-startup-check").start()
    }

    /**
     * Surfaces a trial that has run out — exactly once. [then] runs when that has
     * been dealt with, so the notices behind it don't pile one dialog over another.
     */
    private fun showTrialEndedOnce(then: () -> Unit = {}): Boolean {
        // Returning false tells the caller that nothing was shown and that it must carry on with
        // whatever comes next itself.
        if (isFinishing || isDestroyed) return false
        // Only the first ended VIN not yet told is shown. Any others surface on later calls.
        val vin = com.jalvabex.dashboard.FreeTrial.endedVins(prefs)
            .firstOrNull { !com.jalvabex.dashboard.FreeTrial.wasEndTold(prefs, it) }
            ?: return false
        com.jalvabex.dashboard.FreeTrial.showEnded(this, prefs, vin) {
            for (tile in tiles()) bind(tile)
            then()
        }
        return true
    }

    /**
     * A reminder, not a lock screen. The app stays usable — this just keeps the clock
     * visible so the trial can be bought before it ends.
     */
    private fun refreshTrialLine() {
        val line = findViewById<TextView>(R.id.trialLine)
        val vin = com.jalvabex.dashboard.FreeTrial.headlineVin(prefs)
        val text = com.jalvabex.dashboard.FreeTrial.headline(prefs)
        if (vin == null || text == null) {
            line.visibility = View.GONE
            line.setOnClickListener(null)
            // As in refreshVersionLine, removing the listener does not reset clickability.
            line.isClickable = false
            return
        }
        line.text = text
        line.visibility = View.VISIBLE
        line.setOnClickListener { com.jalvabex.dashboard.FreeTrial.openPurchase(this, prefs, vin) }
    }

    /**
     * Shows pending notices one at a time, then checks for an unannounced update.
     */
    private fun showNotices(notices: List<Registration.Notice>, index: Int = 0) {
        // Each notice opens only from the previous one's close callback, so at most one is on
        // screen at a time. With an empty list this goes straight to the update offer.
        if (isFinishing || isDestroyed) return
        if (index >= notices.size) {
            AppUpdate.unannounced(prefs)?.let { offerUpdate(it) }
            return
        }
        showNotice(notices[index]) { showNotices(notices, index + 1) }
    }

    /**
     * Closing the notice marks it read and sends a read-receipt for it in the background.
     */
    private fun showNotice(notice: Registration.Notice, onClosed: () -> Unit) {
        // The notice is marked dismissed locally before the receipt is sent. That keeps the
        // startup filter from showing it again even if the receipt fails. The receipt goes on its
        // own thread because it is network work, and onClosed runs last so the next dialog
        // follows.
        val acknowledge = {
            AppNotices.markDismissed(prefs, notice)
            Thread({ AppNotices.reportClosed(prefs, notice) }, "obd-notice-read").start()
            onClosed()
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (notice.isDiscount) "A discount for your registration" else "Message from RGB OBD")
            .setMessage(notice.message)
            .setCancelable(false)
        if (notice.isDiscount) {
            dialog.setPositiveButton("Go to Purchase") { _, _ ->
                acknowledge()
                // This is the fallback store page for a discount notice that carries no link of
                // its own.
                openPurchase(notice.purchaseUrl ?: "https://dashapp.example/#get-it")
            }
                .setNegativeButton("Close") { _, _ -> acknowledge() }
        } else {
            dialog.setPositiveButton("Close") { _, _ -> acknowledge() }
        }
        dialog.show()
    }

    private fun openPurchase(url: String) {
        if (!AppNotices.openPurchase(this, url)) {
            AlertDialog.Builder(this)
                .setTitle("No browser on this device")
                .setMessage("This device has no browser to open the store with. On a phone or computer, go to:\n\n$url")
                .setPositiveButton("OK", null)
                .show()
        }
    }

    /** Shows the version line with the fact of an update attached while one is pending. */
    private fun refreshVersionLine() {
        val version = findViewById<TextView>(R.id.appVersion)
        val pending = AppUpdate.pending(prefs)
        if (pending == null) {
            version.text = "RGB OBD v1.96"
            version.setTextColor(getColor(R.color.text_secondary))
            version.setOnClickListener(null)
            // setOnClickListener(null) leaves the view clickable, so the flag is cleared by hand.
            version.isClickable = false
        } else {
            version.text = "RGB OBD v1.96" +
                "   ·   UPDATE TO v${pending.versionName}  ›"
            version.setTextColor(getColor(R.color.accent))
            version.setOnClickListener { offerUpdate(pending) }
        }
    }

    /** Announces an update and offers to hand the download over to a browser. */
    private fun offerUpdate(release: Registration.Release) {
        // The release is marked before the dialog appears, so "Not now" also counts as announced,
        // and showNotices will not offer it again unprompted.
        AppUpdate.markAnnounced(prefs, release)
        val notes = release.notes?.let { "\n\n$it" } ?: ""
        AlertDialog.Builder(this)
            .setTitle("Update available — v${release.versionName}")
            .setMessage(
                "This device is running v1.96.$notes\n\n" +
                "The download page opens in this device's browser. Installing the new " +
                "file over the top keeps your registration, your car profiles and every " +
                "setting."
            )
            .setPositiveButton("Download") { _, _ -> startDownload(release) }
            .setNegativeButton("Not now", null)
            .show()
    }

    /** Opens the download page in a browser; without one, explains where to get the file. */
    private fun startDownload(release: Registration.Release) {
        if (!AppUpdate.openDownload(this, release)) {
            AlertDialog.Builder(this)
                .setTitle("No browser on this device")
                .setMessage(
                    "This device has no browser to open the download page. On a phone or computer, go to:\n\n" +
                    "${release.downloadUrl}\n\nthen copy RGB-OBD.apk across and tap it here."
                )
                .setPositiveButton("OK", null)
                .show()
        }
    }

    private fun tiles(): List<Tile> {
        val registered = Registration.isRegistered(prefs)
        val unlocked = Registration.isUnlocked(prefs)
        // A trial that ran out gets its own subtitle on the register tile.
        val trialEnded = !unlocked &&
            com.jalvabex.dashboard.FreeTrial.endedVins(prefs).isNotEmpty()

        // While locked, live features stay tappable so a tap can explain the lock
        // (see bind()).
        return listOf(
            Tile(R.id.tileRegister, R.drawable.ic_tile_register,
                if (registered) "REGISTER A VEHICLE" else "REGISTER THIS APP",
                when {
                    // The ended-trial subtitle is checked first. It only applies while no vehicle
                    // is unlocked.
                    trialEnded ->
                        "Free trial ended — register your VIN at dashapp.example"
                    registered ->
                        "Add another car — reads its VIN from the OBD port"
                    else ->
                        "Read the car's VIN and unlock the app"
                },
                primary = true
            ) { openWithAdapter(RegisterActivity::class.java, "register") },
            Tile(R.id.tileGauges, R.drawable.ic_tile_gauge, "GAUGES",
                "Live dials — ${DashTheme.ALL.size} designs, switchable on the fly",
                primary = true, locked = !unlocked
            ) { openWithAdapter(DashboardActivity::class.java, "dashboard") },
            Tile(R.id.tileGraph, R.drawable.ic_tile_graph, "LIVE GRAPH",
                "Four readings charted over 1–60 minutes", primary = true, locked = !unlocked
            ) { openWithAdapter(LiveGraphActivity::class.java, "graph") },
            Tile(R.id.tileScan, R.drawable.ic_tile_scan, "SCAN & TESTS",
                "Fault codes, O2, EVAP, readiness, battery", primary = true, locked = !unlocked
            ) { startActivity(Intent(this, ScanMenuActivity::class.java)) },
            Tile(R.id.tileStats, R.drawable.ic_tile_stats, "STATISTICS",
                "Trip figures, records and where the revs live", primary = true, locked = !unlocked
            ) { openWithAdapter(StatsActivity::class.java, "stats") },
            Tile(R.id.tileAdapter, R.drawable.ic_tile_adapter, "ADAPTER",
                "Pair or change the OBD dongle"
            ) { startActivity(Intent(this, ConnectActivity::class.java)) },
            Tile(R.id.tileSettings, R.drawable.ic_tile_settings, "SETTINGS",
                "Car profile, gauge ranges, display"
            ) { startActivity(Intent(this, SettingsActivity::class.java)) },
            Tile(R.id.tileDemo, R.drawable.ic_tile_demo, "DEMO MODE",
                "Preview everything with simulated data"
            ) { chooseDemo() },
        )
    }

    /** Lets the user pick which screen to preview, then opens it in demo mode. */
    private fun chooseDemo() {
        // The label order in this array is the order shown. The `which` index below picks the same
        // Intent.
        val options = arrayOf(
            "Gauges" to Intent(this, DashboardActivity::class.java),
            "Live Graph" to Intent(this, LiveGraphActivity::class.java),
            "Statistics" to Intent(this, StatsActivity::class.java),
            "Full Scan" to Intent(this, ScanActivity::class.java),
            "O2 Sensor Test" to Intent(this, MonitorTestActivity::class.java).putExtra("kind", "o2"),
            "EVAP Test" to Intent(this, MonitorTestActivity::class.java).putExtra("kind", "evap"),
            "I/M Readiness" to Intent(this, ReadinessActivity::class.java),
            "Battery Test" to Intent(this, BatteryTestActivity::class.java),
            "Adapter Test" to Intent(this, AdapterTestActivity::class.java),
        )
        AlertDialog.Builder(this)
            .setTitle("Preview with simulated data")
            .setItems(options.map { it.first }.toTypedArray()) { _, which ->
                com.jalvabex.dashboard.Funnel.track(this, "demo_open", options[which].first)
                startActivity(options[which].second.putExtra("demo", true))
            }
            .show()
    }

    private fun bind(tile: Tile) {
        val root = findViewById<View>(tile.viewId)
        val icon = root.findViewById<ImageView>(R.id.tileIcon)
        val ghost = root.findViewById<ImageView>(R.id.tileGhost)
        val title = root.findViewById<TextView>(R.id.tileTitle)
        val subtitle = root.findViewById<TextView>(R.id.tileSubtitle)
        // Non-primary tiles keep the background from the layout.
        if (tile.primary) root.setBackgroundResource(R.drawable.menu_tile_primary_bg)

        icon.setImageResource(tile.icon)
        // A faint, oversized, tinted copy of the icon sits behind the title and subtitle.
        ghost.setImageResource(tile.icon)
        ghost.imageTintList = ColorStateList.valueOf(getColor(R.color.tile_ghost))
        // An alpha of 18 out of 255 is about 7% opacity.
        ghost.imageAlpha = 18
        title.text = tile.title
        subtitle.text = if (tile.locked) com.jalvabex.dashboard.FreeTrial.lockedSubtitle(prefs) else tile.subtitle
        // Locked tiles are dimmed rather than hidden.
        root.alpha = if (tile.locked) 0.4f else 1.0f

        root.setOnClickListener {
            if (tile.locked) {
                // A trial that has run out gets its "ended" popup with the purchase link;
                // otherwise a toast explains the lock.
                val ended = com.jalvabex.dashboard.FreeTrial.endedVins(prefs).firstOrNull()
                if (ended != null) {
                    com.jalvabex.dashboard.FreeTrial.showEnded(this, prefs, ended)
                } else {
                    Toast.makeText(this, com.jalvabex.dashboard.FreeTrial.lockedMessage(prefs), Toast.LENGTH_LONG).show()
                }
            } else {
                tile.onTap()
            }
        }

        // Once the button has been laid out, scale the icon and both labels off its real
        // on-screen size so every button reads the same regardless of phone or landscape.
        root.post {
            val w = root.width.toFloat()
            val h = root.height.toFloat()
            // A view that has not been measured reports 0×0. Skipping it keeps the icon and text
            // from being sized to nothing.
            if (w <= 0f || h <= 0f) return@post
            // Sizes come from the shorter of 20% of the height and 10% of the width. For example,
            // a 400×160 px tile gives unit = min(32, 40) = 32, so the icon is 51 px, the title is
            // 19.84 px and the subtitle is 13.44 px.
            val unit = minOf(h * 0.20f, w * 0.10f)
            val iconSize = (unit * 1.6f).toInt()
            icon.layoutParams.run { width = iconSize; height = iconSize }
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 0.62f)
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 0.42f)

            // Size the graphic off the tile and nudge it so it hangs off the bottom-right.
            val px = (minOf(w, h) * 0.85f).toInt()
            ghost.layoutParams.run { width = px; height = px }
            ghost.translationX = px * 0.18f
            ghost.translationY = px * 0.18f

            // The layout params were changed in place, so a new layout pass is needed for the new
            // sizes to take effect.
            root.requestLayout()
        }
    }

    private fun openWithAdapter(target: Class<*>, next: String) {
        val address = prefs.getString("adapter_address", "") ?: ""
        // With no paired adapter, the connect screen opens instead and is given the name of the
        // destination screen.
        if (address.isBlank()) {
            startActivity(
                Intent(this, ConnectActivity::class.java).putExtra("next", next)
            )
        } else {
            startActivity(
                Intent(this, target)
                    .putExtra("address", address)
                    .putExtra("ble", prefs.getBoolean("adapter_ble", false))
                    .putExtra("name", prefs.getString("adapter_name", address))
            )
        }
    }

    /** Shows the last crash report, if there is one.
     *  Deleted once read so it doesn't reappear. */
    private fun showCrashNote() {
        val file = File(filesDir, "last-crash.txt")
        if (!file.exists()) return
        // At most 1500 characters are shown; the file is deleted either way.
        val text = try {
            // The file is deleted even if reading it throws. In that case the exception propagates
            // and no dialog is shown.
            file.readText().take(1500)
        } finally {
            file.delete()
        }
        AlertDialog.Builder(this)
            .setTitle("The app closed unexpectedly last time")
            .setMessage(
                "A crash brought it back to this menu. A photo of this screen is enough to get it fixed:\n\n" +
                text
            )
            .setPositiveButton("OK", null)
            .show()
    }

    override fun onResume() {
        super.onResume()
        // See textScaleApplied above: rebuild for a new size, do nothing otherwise.
        if (prefs.getInt("text_scale", 100) != textScaleApplied) {
            // The new instance repeats all of the work below, so this one stops here.
            recreate()
            return
        }
        // Show any crash report left over from the last run.
        showCrashNote()
        // Registration and trial state can change in other screens, so the tiles are rebound on
        // every resume.
        for (tile in tiles()) bind(tile)
        refreshTrialLine()
        // Tell about a trial that has run out, once.
        showTrialEndedOnce()
        // Refreshes the car make's logo.
        MakeMark.applyTo(this)

        // A small summary of the active car, under the name:
        //   2001 Mazda 323 SOHC w/AC
        val car = listOf(
            "car_year", "car_make",
            "car_model", "car_variant"
        ).mapNotNull { prefs.getString(it, "") }.filter { it.isNotBlank() }.joinToString(" ")
        findViewById<TextView>(R.id.carSubtitle).apply {
            text = car
            visibility = if (car.isBlank()) View.GONE else View.VISIBLE
        }

        refreshVersionLine()

        val deviceName = prefs.getString("adapter_name", "") ?: ""
        val status = findViewById<TextView>(R.id.adapterStatus)
        if (deviceName.isBlank()) {
            status.text = "No adapter selected"
        } else {
            status.text = "$deviceName  ·  " + if (prefs.getBoolean("adapter_ble", false)) "BLE" else "Bluetooth Classic"
        }
    }

    /**
     * onTap only runs for unlocked tiles; bind handles taps on locked ones.
     */
    private class Tile(
        val viewId: Int,
        val icon: Int,
        val title: String,
        val subtitle: String,
        val primary: Boolean = false,
        // Locked features are dimmed and a tap explains the lock instead of opening them.
        val locked: Boolean = false,
        val onTap: () -> Unit,
    )
}
