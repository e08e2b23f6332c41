/*
 * Checks under Robolectric, on a 1200dp-wide screen, that UiScale.resolve divides a width by 850
 * and scales it by the ui_scale percentage. The width comes from the device_profile preference
 * when that profile is known, and from the screen otherwise.
 */
package com.jalvabex.dashboard.ui

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class UiScaleTest {

    @Test
    @Config(qualifiers = "w1200dp-h800dp")
    fun deviceProfileWidthWinsOverTheScreenAndUnknownFallsBack() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val res = app.resources
        assertEquals(1200 / 850f, UiScale.resolve(res, prefs), 0.001f)
        prefs.edit().putString("device_profile", "tablet7").putInt("ui_scale", 150).commit()
        // The tablet7 profile counts as 600dp wide whatever the screen is, so 600/850 × 1.5 ≈
        // 1.06.
        assertEquals(600 / 850f * 1.5f, UiScale.resolve(res, prefs), 0.001f)
        prefs.edit().putString("device_profile", "phone").putInt("ui_scale", 100).commit()
        assertEquals(0.6f, UiScale.resolve(res, prefs), 0.001f)   // 411/850 clamped up
        // ui_scale stays at 100 from the edit above, so an unknown profile gives the screen's
        // 1200/850 ≈ 1.41.
        prefs.edit().putString("device_profile", "gone").commit()
        assertEquals(1200 / 850f, UiScale.resolve(res, prefs), 0.001f)
    }
}
