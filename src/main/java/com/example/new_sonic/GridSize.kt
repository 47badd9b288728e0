/*
 * Three grid size options; their ordinal order follows declaration, with SMALL first.
 */
package com.example.new_sonic

enum class GridSize { SMALL, MEDIUM, LARGE }
