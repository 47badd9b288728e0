/*
 * Wraps a list of Highlight entries in a single highlights field.
 */
package com.example.new_sonic

data class HighlightsResponse(
    val highlights: List<Highlight>
)
