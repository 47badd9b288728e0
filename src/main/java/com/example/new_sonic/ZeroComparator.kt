/*
 * Treats every pair of maps as equal, so a stable sort keeps the input order.
 */
package com.example.new_sonic

import kotlin.comparisons.compareValues

internal class ZeroComparator() : Comparator<Map<String, Any?>> {
    override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int {
        return compareValues(0, 0)
    }
}
