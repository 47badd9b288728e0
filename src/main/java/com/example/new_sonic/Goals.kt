/*
 * Goal counts for and against; backticks let the keyword for serve as a name.
 */
package com.example.new_sonic

data class Goals(
    val `for`: Int,
    val against: Int
)
