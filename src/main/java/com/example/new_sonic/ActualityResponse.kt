/*
 * Wraps a list of actualities, with a page number that defaults to 1 when none is given.
 */
package com.example.new_sonic

data class ActualityResponse(
    val actualities: List<Actuality>,
    val page: Int = 1
)
