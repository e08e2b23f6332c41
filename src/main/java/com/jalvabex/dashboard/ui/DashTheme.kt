package com.jalvabex.dashboard.ui

/**
 * A named colour palette for the gauges. [ALL] holds one entry per built-in design of the gauges
 * screen, in rotation order; custom layouts offer the same names as skins.
 */
class DashTheme(
    val name: String,
    /** Screen background behind the gauges. */
    val background: Int,
    /** Dial face, tracks and unlit parts. */
    val dial: Int,
    val accent: Int,
    /** Second accent, used where a run of colour shades off. */
    val accentAlt: Int,
    val text: Int,
    val textDim: Int,
    val warn: Int,
    val ok: Int,
    /** Whether lit parts get a soft accent halo. */
    val glow: Boolean,
    val needleColor: Int,
) {
    companion object {
        /** Colour of the cold-engine state (needle, readout, lamp). */
        val COLD = 0xFF4FA8FF.toInt()

        /** The built-in designs, in the order the gauges screen shows them. */
        val ALL = listOf(
            DashTheme("Sport", 0xFF0B0E13.toInt(), 0xFF1C222C.toInt(), 0xFFFF6A00.toInt(), 0xFFFF2D2D.toInt(),
                0xFFF2F4F7.toInt(), 0xFF9AA3AF.toInt(), 0xFFFF3B30.toInt(), 0xFF34C759.toInt(),
                true, 0xFFFF8A1A.toInt()),
            DashTheme("Neon", 0xFF07060F.toInt(), 0xFF17142A.toInt(), 0xFF00E5FF.toInt(), 0xFFFF2BD6.toInt(),
                0xFFEFFBFF.toInt(), 0xFF8C8FB8.toInt(), 0xFFFF3B6B.toInt(), 0xFF3DFFA2.toInt(),
                true, 0xFFFF2BD6.toInt()),
            DashTheme("Chrome Trio", 0xFF101214.toInt(), 0xFF2A2E33.toInt(), 0xFFD8DDE3.toInt(), 0xFF8FB8FF.toInt(),
                0xFFFFFFFF.toInt(), 0xFFA7AEB6.toInt(), 0xFFFF453A.toInt(), 0xFF30D158.toInt(),
                false, 0xFFFF5A36.toInt()),
            DashTheme("Race Silver", 0xFF15171A.toInt(), 0xFFC9CDD2.toInt(), 0xFFE10600.toInt(), 0xFF1E1E1E.toInt(),
                0xFFF5F5F5.toInt(), 0xFF8E939A.toInt(), 0xFFFF2A1F.toInt(), 0xFF2BB84C.toInt(),
                false, 0xFFE10600.toInt()),
            DashTheme("Tron", 0xFF02080C.toInt(), 0xFF0B1C24.toInt(), 0xFF18E7FF.toInt(), 0xFF0A84FF.toInt(),
                0xFFDFFAFF.toInt(), 0xFF6F9AA8.toInt(), 0xFFFF9F0A.toInt(), 0xFF5CFFB0.toInt(),
                true, 0xFF7DF9FF.toInt()),
        )

        /** The design with this name, or the first one for an unknown name. */
        fun byName(name: String?): DashTheme = ALL.firstOrNull { it.name == name } ?: ALL[0]
    }
}
