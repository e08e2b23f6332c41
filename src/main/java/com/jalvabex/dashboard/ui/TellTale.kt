package com.jalvabex.dashboard.ui

/** The indicator lamps, each drawn with its own [glyph] (see [Glyphs]). */
enum class TellTale(val glyph: Int) {
    /** Engine still cold. */
    COLD(Glyphs.CIRCLE),
    /** High engine load. */
    LOAD(Glyphs.SQUARE),
    /** Coolant over temperature. */
    COOLANT(Glyphs.TRIANGLE),
    /** Fuel low. */
    FUEL(Glyphs.DIAMOND),
    /** Battery voltage low. */
    BATTERY(Glyphs.BAR),
    /** Engine speed over the redline. */
    OVER_REV(Glyphs.CHEVRON),
}
