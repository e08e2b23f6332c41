package com.jalvabex.dashboard

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jalvabex.dashboard.ui.MakeMark
import com.jalvabex.dashboard.ui.TextScale
import com.jalvabex.dashboard.ui.UiScale

/**
 * Large tiles, each opening the existing screen for its task.
 * Targets are the real activities; this screen only launches, it owns no logic.
 */
class ScanMenuActivity : Activity() {

    private lateinit var prefs: SharedPreferences

    override fun attachBaseContext(newBase: Context) {
        // This runs before onCreate, so text scaling is in place before the layout inflates.
        super.attachBaseContext(TextScale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_menu)
        MakeMark.applyTo(this)
        // This must be assigned before UiScale and any tile tap read it, or the lateinit access
        // throws.
        prefs = getSharedPreferences("settings", MODE_PRIVATE)

        UiScale.applyTo(findViewById(R.id.scanMenuRoot), prefs)

        findViewById<TextView>(R.id.backButton).setOnClickListener { finish() }

        tiles().forEach(::bind)
    }

    private fun tiles() = listOf(
        Tile(R.id.tileFullScan, R.drawable.ic_tile_scan, "FULL SCAN",
            "Read and clear fault codes, freeze frame, readiness, VIN", primary = true) {
            openWithAdapter(ScanActivity::class.java, "scan")
        },
        Tile(R.id.tileO2, R.drawable.ic_tile_o2, "O2 SENSORS",
            "The ECU's own sensor self-tests, with limits") {
            openWithAdapter(MonitorTestActivity::class.java, "o2", kind = "o2")
        },
        Tile(R.id.tileEvap, R.drawable.ic_tile_evap, "EVAP",
            "Leak check results, down to 0.020\"") {
            openWithAdapter(MonitorTestActivity::class.java, "evap", kind = "evap")
        },
        Tile(R.id.tileReadiness, R.drawable.ic_tile_readiness, "I/M READINESS",
            "Would it pass an emissions inspection?") {
            openWithAdapter(ReadinessActivity::class.java, "readiness")
        },
        Tile(R.id.tileBattery, R.drawable.ic_tile_battery, "BATTERY",
            "Rest, cranking and charging voltage") {
            openWithAdapter(BatteryTestActivity::class.java, "battery")
        },
    )

    private fun bind(t: Tile) {
        val tile = findViewById<View>(t.viewId)
        val icon = tile.findViewById<ImageView>(R.id.tileIcon)
        val ghost = tile.findViewById<ImageView>(R.id.tileGhost)
        val title = tile.findViewById<TextView>(R.id.tileTitle)
        val sub = tile.findViewById<TextView>(R.id.tileSubtitle)

        if (t.primary)
            tile.setBackgroundResource(R.drawable.menu_tile_primary_bg)

        icon.setImageResource(t.icon)
        ghost.setImageResource(t.icon)
        ghost.imageTintList = android.content.res.ColorStateList.valueOf(getColor(R.color.tile_ghost))
        // The alpha range is 0–255, so 18 is about 7% opaque.
        ghost.imageAlpha = 18 // size is set below once the tile is measured
        title.text = t.title
        sub.text = t.subtitle

        tile.setOnClickListener { t.onTap() }

        // Tile size is unknown at inflate time — fit after layout.
        // Fonts and icon scale off the tile too, so nothing is sized in sp.
        tile.post {
            val w = tile.width.toFloat()
            val h = tile.height.toFloat()
            // A tile with no size yet is left as inflated, not shrunk to zero.
            if (w <= 0f || h <= 0f) return@post
            // The smaller of 20% height and 10% width drives every size. For example, a 400×200 px
            // tile gives k = 40, a 64 px icon, 24.8 px title and 16.8 px subtitle text.
            val k = minOf(h * 0.20f, w * 0.10f)

            val iconSize = (k * 1.6f).toInt()
            icon.layoutParams.width = iconSize
            icon.layoutParams.height = iconSize
            title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, k * 0.62f)
            sub.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, k * 0.42f)

            // Ghost watermark: big, bleeding off the bottom-right corner.
            // Sized to ~85% of the smaller side, nudged past the edge.
            val gSize = (minOf(w, h) * 0.85f).toInt()
            ghost.layoutParams.width = gSize
            ghost.layoutParams.height = gSize
            // For example, a 200 px short side gives a 170 px ghost pushed 30.6 px right and down.
            val nudge = gSize * 0.18f
            ghost.translationX = nudge
            ghost.translationY = nudge
            // The layout params were edited in place, so they only take effect after a new layout
            // pass.
            tile.requestLayout()
        }
    }

    /**
     * Uses the saved adapter; without one, goes to the connect screen first.
     */
    private fun openWithAdapter(target: Class<*>, next: String, kind: String? = null) {
        val address = prefs.getString("adapter_address", "") ?: ""
        // A blank or absent saved address means no adapter has been chosen.
        if (address.isBlank()) {
            // No adapter yet — the connect screen is the right destination.
            startActivity(android.content.Intent(this, ConnectActivity::class.java)
                .putExtra("next", next))
            return
        }
        startActivity(android.content.Intent(this, target)
            .putExtra("address", address)
            .putExtra("ble", prefs.getBoolean("adapter_ble", false))
            .putExtra("name", prefs.getString("adapter_name", address))
            .apply { kind?.let { putExtra("kind", it) } })
    }

    private class Tile(val viewId: Int, val icon: Int, val title: String, val subtitle: String,
                       val primary: Boolean = false, val onTap: () -> Unit)
}
