/*
 * Renders one card in a lazy list of similar items. It takes the item at the given index, sizes
 * the card larger on TV and shows a movie or series card. A click on the card navigates to that
 * item's details route, with the type as the last path segment. Any item type other than "movies"
 * or "series" draws nothing.
 */
package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

class SimilarItemContent(
    private val details: MediaItem,
    private val isTV :Boolean,
    private val itemType :String,
    private val navController: NavController
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
         // details.similarItems must be set and index a valid position in it.
         val similar = details.similarItems!![index]
        // TV cards are 160 by 240 dp and other cards are 120 by 180 dp, so both keep a 2:3 ratio.
        val baseModifier = Modifier
            .width(if (isTV) 160.dp else 120.dp)
            .height(if (isTV) 240.dp else 180.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surface)

        when (itemType) {
            "movies"-> {
                // Keying the remembered lambda on the controller and the item keeps the same click
                // instance across recompositions until either one changes.
                val onClick = remember(navController, similar) {
                    {
                        navController.navigate("item_details/${similar.id}/movies")
                    }
                }
                MovieItemCard(
                    similar,
                    onClick,
                    isTV,
                    modifier = baseModifier
                )
            }

            "series" -> {
                val onClick = remember(navController, similar) {
                    {
                        navController.navigate("item_details/${similar.id}/series")
                    }
                }
                SeriesItemCard(
                    similar,
                    onClick,
                    isTV,
                    modifier = baseModifier
                )
            }
        }
    }
}
