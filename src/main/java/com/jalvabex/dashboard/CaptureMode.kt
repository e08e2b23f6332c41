package com.jalvabex.dashboard

import android.content.Context
import android.provider.Settings

/**
 * When the global setting rgb_obd_promo_capture is 1, the demo and
 * simulation banners read empty; otherwise they are shown unchanged.
 * A failed lookup counts as off.
 */
object CaptureMode {

    private const val FLAG = "rgb_obd_promo_capture"

    fun bannerText(context: Context, banner: String): String =
        if (enabled(context)) "" else banner

    private fun enabled(context: Context): Boolean = try {
        // With a default, getInt returns 0 when the setting is absent, so only an explicit 1 turns
        // capture on.
        Settings.Global.getInt(context.contentResolver, FLAG, 0) == 1
    } catch (_: Exception) {
        false
    }
}
