/*
 * Groups a list of ChannelItem entries under an id and name.
 */
package com.example.new_sonic

data class CategoryItem(
    val id: Int,
    val name: String,
    val items: List<ChannelItem>
)
