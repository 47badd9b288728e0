/*
 * Fills a recommendation card in one of two layouts. With an image, a cover loaded asynchronously
 * sits above a title of at most two lines. Without one, only the title is shown, centred on a
 * horizontal gradient. The isTV flag picks larger sizes throughout: for example, the cover is 130
 * dp tall and the title 14 sp on TV, against 90 dp and 11 sp otherwise. The loading and failure
 * states of the cover go to RecommendationImageLoading and RecommendationImageError, which receive
 * the same flag.
 */
package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest

@Composable
fun ColumnScope.RecommendationCardContent(
    hasImage: Boolean,
    isTV: Boolean,
    recommendation: Recommendation
) {
    // The caller sets hasImage, and this branch does not check the cover URL itself, so a cover
    // that fails to load ends up in the error slot rather than in the gradient layout.
    if (hasImage) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            val context = LocalContext.current
            // Crossfade fades the loaded cover in over the loading placeholder instead of swapping
            // it in at once.
            val imageRequest = ImageRequest.Builder(context)
                .data(recommendation.cover)
                .crossfade(true)
                .build()

            // Only the top corners are rounded, so the cover follows the card's upper edge.
            // ContentScale.Fit shows the whole image inside the fixed height.
            SubcomposeAsyncImage(
                model = imageRequest,
                contentDescription = recommendation.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (isTV) 130.dp else 90.dp)
                    .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)),
                contentScale = ContentScale.Fit,
                loading = {
                    RecommendationImageLoading(isTV)
                },
                error = {
                    RecommendationImageError(recommendation, isTV)
                }
            )

            // The ellipsis after two lines keeps long titles to a bounded height beneath the
            // cover.
            Text(
                text = recommendation.title,
                color = Color.White,
                fontSize = if (isTV) 14.sp else 11.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(if (isTV) 6.dp else 4.dp)
            )
        }
    } else {
        // With no image, two fixed colours form a left-to-right gradient, and the padding keeps
        // the text clear of the edges.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        listOf(Color(0xFF2D3E50), Color(0xFF34495E))
                    )
                )
                .padding(if (isTV) 14.dp else 12.dp),
            contentAlignment = Alignment.Center
        ) {
            // Without a line limit, the whole title wraps.
            Text(
                text = recommendation.title,
                color = Color.White,
                fontSize = if (isTV) 16.sp else 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }
    }
}
