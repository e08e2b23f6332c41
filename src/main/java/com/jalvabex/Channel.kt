package com.jalvabex

/** One displayable channel: the PID it reads and how its gauge is scaled and labelled. */
class Channel(
    val id: String,
    val pid: Pid,
    val label: String,
    val unit: String,
    val min: Float,
    val max: Float,
    val step: Float,
    val warnFrom: Float = Float.MAX_VALUE,
    val decimals: Int = 0,
    val labelSkip: Int = 1,
    val subtractBaro: Boolean = false,
)
