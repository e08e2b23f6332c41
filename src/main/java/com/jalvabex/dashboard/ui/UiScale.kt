package com.jalvabex.dashboard.ui

import android.content.SharedPreferences
import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * On-screen UI scale. Scales text sizes, minimum sizes and fixed layout sizes of a view tree.
 *
 * The scale is resolved relative to the target device:
 *   factor = (active profile's width_dp  OR  on-screen width_dp) / 850   x   (ui_scale_percent / 100)
 * clamped to 0.6–2.5, where a device profile declares its own width (see [DeviceProfile.widthDp]).
 */
object UiScale {
    fun resolve(resources: Resources, prefs: SharedPreferences): Float {
        val id = prefs.getString("device_profile", null)
        // A known device profile's width wins over the real screen width. A null or unknown id
        // falls back to the screen.
        val deviceWidthDp = DeviceProfiles.byId(id)?.widthDp ?: resources.configuration.screenWidthDp
        // 850 dp is the reference width at which the scale is 1.0
        val base = deviceWidthDp / 850f
        val user = prefs.getInt("ui_scale", 100) / 100f
        return (base * user).coerceIn(0.6f, 2.5f)
    }

    /** Rescale the children of [root] (no-op at factor ~1.0). */
    fun applyTo(root: ViewGroup, prefs: SharedPreferences) {
        val factor = resolve(root.resources, prefs)
        // Sizes are multiplied in place, so every call compounds on the last. A factor near 1 is
        // skipped.
        if (factor in 0.99f..1.01f) return
        // Only the children are scaled; root's own sizes are left as they are.
        for (i in 0 until root.childCount) apply(root.getChildAt(i), factor)
    }

    fun apply(v: View, f: Float) {
        if (v is TextView && v.autoSizeTextType == TextView.AUTO_SIZE_TEXT_TYPE_NONE) {
            // textSize is in pixels, so it is written back in pixels.
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, v.textSize * f)   // skip auto-sizing views
        }
        // Only positive sizes are scaled. Zero, MATCH_PARENT and WRAP_CONTENT are not positive and
        // stay untouched.
        if (v.minimumWidth > 0) v.minimumWidth = (v.minimumWidth * f).toInt()
        if (v.minimumHeight > 0) v.minimumHeight = (v.minimumHeight * f).toInt()
        v.layoutParams?.let { lp ->
            if (lp.width > 0) lp.width = (lp.width * f).toInt()
            if (lp.height > 0) lp.height = (lp.height * f).toInt()
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) apply(v.getChildAt(i), f)
    }
}
