package com.jalvabex.dashboard.ui

import android.content.Context
import android.content.res.Configuration

/**
 * Applies the user's global text-scale preference to a Context.
 *
 * Overrides [android.content.res.Configuration.fontScale] via a reconfigured context rather than
 * `resources.updateConfiguration`.
 */
object TextScale {
    const val PREF_KEY = "text_scale"

    /** Returns a context whose font scale is the user's chosen percentage (default 100). */
    fun wrap(base: Context): Context {
        val pct = base.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt(PREF_KEY, 100)
        // At 100% the base context is returned as is, with no configuration copy.
        if (pct == 100) return base
        val cfg = Configuration(base.resources.configuration)
        // Multiplies the system font scale instead of replacing it. The factor is clamped, so 150
        // gives ×1.5 and 300 gives ×2.0.
        cfg.fontScale = cfg.fontScale * (pct / 100f).coerceIn(0.5f, 2.0f)
        return base.createConfigurationContext(cfg)
    }
}
