/*
 * Draws one fixed-size rounded card that fills with a cropped image loaded from a URL. A bottom
 * gradient overlay is stacked on the image. The card's shadow depth comes from an observed
 * elevation state.
 */
package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * The BoxScope receiver lets callers place this card inside their own Box. Only the elevation
 * value is state here, so every other argument is taken as given for each composition.
 */
@Composable
fun BoxScope.FocusableCardContent(
    itemWidth: Dp,
    itemHeight: Dp,
    elevation: State<Dp>,
    categoryImageUrl: String
) {
    // Reading elevation.value during composition recomposes the card whenever that state changes,
    // so the shadow follows the caller's animation.
    Card(
        modifier = Modifier
            .size(itemWidth, itemHeight),
        shape = RoundedCornerShape(20.dp),
        elevation = CardDefaults.cardElevation(
            defaultElevation = elevation.value
        )
    ) {
        // The image is drawn first and the gradient after it, so the gradient paints on top. It
        // stays transparent down to 60% of itemHeight, then darkens toward 40% black at the
        // bottom. For example, 200dp at density 2 starts it at 240px.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            val context = LocalContext.current
            // On a load failure Coil shows the empty_category drawable instead. Crop scaling fills
            // the whole card without letterboxing.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(categoryImageUrl)
                    .error(R.drawable.empty_category)
                    .build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // gradient
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.4f)
                            ),
                            startY = with(LocalDensity.current) { itemHeight.toPx() } * 0.6f
                        )
                    )
            )
        }
    }
}
