package com.jalvabex.dashboard.ui

/** One recorded value: timestamp + channel value at that instant. */
class GraphSample(val t: Long, val v: Float)
