/*
 * Orders series entries newest first by the timestamp stored for their id in seriesMap.
 */
package com.example.new_sonic

// Comparator to sort series by last viewed timestamp
class LastViewedTimestampComparator(private val seriesMap: Map<Int, Map<String, Any?>>) : Comparator<Map<String, Any?>> {
    override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int {
        val timestampB = (seriesMap[b["id"] as Int]?.get("timestamp") as? Long) ?: 0L
        val timestampA = (seriesMap[a["id"] as Int]?.get("timestamp") as? Long) ?: 0L
        // Comparing B to A gives descending order, and a missing or non-Long timestamp counts as
        // 0, so it sorts last.
        return timestampB.compareTo(timestampA)
    }
}
