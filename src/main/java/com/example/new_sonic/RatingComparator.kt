/*
 * Orders maps from lowest to highest "rating", read as a Double.
 */
package com.example.new_sonic

import kotlin.comparisons.compareValues
import kotlin.text.toDoubleOrNull

internal class RatingComparator : Comparator<Map<String, Any>> {
    /**
     * Ratings that are missing, null or not numeric count as 0.0, so "abc" ties with 0.
     */
    private fun rating(o: Any?): Double = when (o) {
        is Number -> o.toDouble()
        is String -> o.toDoubleOrNull() ?: 0.0
        else -> 0.0
    }

    override fun compare(a: Map<String, Any>, b: Map<String, Any>): Int {
        return compareValues(rating(a["rating"]), rating(b["rating"]))
    }
}
