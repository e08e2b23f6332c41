package com.jalvabex.dashboard.ui

/** The two faces [RingGaugeView] draws. */
enum class RingStyle {
    /** Glowing value arc around a plain centre readout. */
    HALO,
    /** Segmented arc with a row of level bars under the readout. */
    PULSE,
}
