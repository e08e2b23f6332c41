package com.jalvabex

/** One readiness monitor and whether it has completed. */
class Monitor(val name: String, val complete: Boolean)
