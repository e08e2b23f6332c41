package com.jalvabex.dashboard

import kotlin.jvm.internal.Ref

/** Runnable that forwards its captured values to the activity's update callback. */
class DashboardActivityExternalSyntheticLambda17(
    val activity: DashboardActivity,
    val id: Int?,
    val first: Double,
    val second: Double,
    val third: Double,
    val firstRef: Ref.DoubleRef,
    val secondRef: Ref.DoubleRef,
    val thirdRef: Ref.DoubleRef,
) : Runnable {

    override fun run() {
        // Passes every captured value, in constructor order, to the activity's handler. The Ref
        // holders let the handler's writes reach whoever shares them.
        DashboardActivity.`$r8$lambda$bjiqUOFSDPp1WnBJVjNkzNWSHG4`(activity, id, first, second, third, firstRef, secondRef, thirdRef)
    }
}
