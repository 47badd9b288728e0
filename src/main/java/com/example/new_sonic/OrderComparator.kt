package com.example.new_sonic

// Comparator to sort entries by their "order" value (missing or non-Int counts as 0)
class OrderComparator : Comparator<Map<String, Any?>> {
    override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int {
        // Long or String order values fail the Int cast and sort as 0.
        val orderA = a["order"] as? Int ?: 0
        val orderB = b["order"] as? Int ?: 0
        return orderA.compareTo(orderB)
    }
}
