package com.jalvabex

/**
 * A single OBD-II Mode 01 PID: how to request it, how many data bytes come
 * back, and how to convert those bytes into a real-world value.
 */
class Pid(
    val code: String,           // two-hex-char PID, e.g. "0C"
    val label: String,          // human-readable name shown on the dashboard
    val dataBytes: Int,         // number of A..B.. bytes after the PID echo
    val decode: (IntArray) -> Double
) {
    /** Raw request command, e.g. "010C". */
    val request: String get() = "01$code"
}
