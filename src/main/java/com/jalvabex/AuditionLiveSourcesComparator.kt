package com.jalvabex

import kotlin.comparisons.compareValues

/** Orders map entries by their Double value, highest first. */
class LiveSourcesComparator<T> : Comparator<T> {

    /**
     * Arguments are swapped for descending order. A non-entry or non-Double value throws
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (b as Map.Entry<Any?, Double>).value,
        (a as Map.Entry<Any?, Double>).value,
    )
}
