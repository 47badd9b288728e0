/*
 * Lists the two layouts, grid or carousel, that a stored display mode can take.
 */
package com.example.new_sonic

enum class DisplayMode {
    GRID,
    CAROUSEL
}
