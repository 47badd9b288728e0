/*
 * One programme entry with title, description, start and end strings, plus mutable Date fields.
 */
package com.example.new_sonic

import java.util.Date

data class EpgItem(
    val title: String?,
    val description: String?,
    val start: String?,
    val end: String?,
    var startDate: Date?,
    var endDate: Date?
)
