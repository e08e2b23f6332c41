package com.jalvabex.dashboard.ui

/** A screen the UI can be sized for, by the width it gives in dp. */
class DeviceProfile(val id: String, val label: String, val widthDp: Int)

/** The device profiles Settings offers under `device_profile`; none picked means the real screen. */
object DeviceProfiles {
    val ALL = listOf(
        DeviceProfile("phone", "Phone (411 dp)", 411),
        DeviceProfile("tablet7", "7-inch tablet (600 dp)", 600),
        DeviceProfile("tablet10", "10-inch tablet (800 dp)", 800),
        DeviceProfile("headunit", "Car head unit (1024 dp)", 1024),
    )

    /** The profile with this id, or null for a null or unknown id. */
    fun byId(id: String?): DeviceProfile? = ALL.firstOrNull { it.id == id }
}
