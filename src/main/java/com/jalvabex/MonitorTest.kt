package com.jalvabex

/**
 * One on-board monitoring test result from Mode 06.
 *
 * [value] is expressed in the units given by [uas]; [min]/[max] are the
 * pass/fail limits — so the test passes only if `min <= value <= max`.
 * [tid] is the *test* id within the monitor [mid].
 */
class MonitorTest(
    val mid: Int,
    val tid: Int,
    val uas: Int,
    val value: Int,
    val min: Int,
    val max: Int
) {
    /**
     * Both limits are inclusive. An inverted range (min > max) is empty and never passes.
     */
    val passed: Boolean get() = value in min..max
}
