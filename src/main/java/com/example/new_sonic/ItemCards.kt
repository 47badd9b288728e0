/*
 * Renders the poster-style cards for series, movies and channels, each public card mapping its
 * item's fields onto one private MediaItemCard. That shared card stacks four layers in a Box: the
 * remotely loaded image, a gradient overlay, the bottom title and an optional rating badge. Later
 * children draw over earlier ones. Font size follows the current screen width, and taps go to the
 * caller's onTap.
 */
package com.example.new_sonic

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest

/**
 * Card for displaying a series item using its cover image and title.
 */
@Composable
fun SeriesItemCard(item: MediaItem, onTap: () -> Unit, isTv: Boolean, modifier: Modifier = Modifier) {
    // A null or empty cover both become null, so the image loader gets one "no image" value either
    // way; a missing title falls back to a fixed label.
    MediaItemCard(
        title = item.title ?: "Unknown Series",
        imageUrl = item.cover.let { if (it.isNullOrEmpty()) null else it },
        rating = item.rating,
        onTap = onTap,
        isTv = isTv,
        modifier = modifier
    )
}

/**
 * Card for displaying a movie item using its movie image and display name.
 */
@Composable
fun MovieItemCard(item: MediaItem, onTap: () -> Unit, isTv: Boolean, modifier: Modifier = Modifier) {
    // Same mapping as the series card, but using displayName and movieImage instead of title and
    // cover.
    MediaItemCard(
        title = item.displayName ?: "Unknown Movie",
        imageUrl = item.movieImage.let { if (it.isNullOrEmpty()) null else it },
        rating = item.rating,
        onTap = onTap,
        isTv = isTv,
        modifier = modifier
    )
}

/**
 * Card for displaying a channel item using its icon and display name.
 */
@Composable
fun ChannelItemCard(item: Map<String, Any?>, onTap: () -> Unit, isTv: Boolean, modifier: Modifier = Modifier) {
    // The safe casts turn a missing key or a non-String value into null. Unlike the other two
    // cards, an empty icon string is passed through unchanged, and rating is always null, so
    // channels never show a badge.
    MediaItemCard(
        title = item["displayName"] as? String ?: "Unknown Channel",
        imageUrl = item["icon"] as? String,
        rating = null,
        onTap = onTap,
        isTv = isTv,
        modifier = modifier
    )
}

/**
 * Child order sets the drawing order: the image, then the darkening gradient, then the title and
 * badge on top.
 */
@Composable
private fun MediaItemCard(
    title: String,
    imageUrl: String?,
    rating: Double?,
    onTap: () -> Unit,
    isTv: Boolean,
    modifier: Modifier = Modifier
) {
    // This is the width in dp, not pixels. For example, a 720dp-wide screen gives 8 * (720 / 360)
    // = 16sp, while a 360dp screen gives 8sp.
    val screenWidth = LocalConfiguration.current.screenWidthDp
    // Scale font size: 8.sp at 360dp reference width, grows proportionally
    val scaledFontSize = (8 * (screenWidth / 360f)).sp
    val cornerRadius = 12.dp
    // This runs on every recomposition of the card, not only on the first display.
    Log.d("MediaItemCard", "Rating for '$title': $rating")
    // onTap is given both to this wrapper and to the clickable on the inner Box.
    AdaptiveFocusableCard(
        onClick = onTap,
        isTV = isTv
    ) {
        // The caller's modifier is applied here rather than on the wrapper. Clipping comes before
        // background and clickable, so the white fill, the children and the click area all keep
        // the 12dp rounded corners.
        Box(
            modifier = modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(cornerRadius))
                .background(Color.White)
                .clickable(onClick = onTap)
        ) {
            Box(
                modifier = Modifier.fillMaxSize()
            ) {
                // While loading, a faint grey box fills the card; on failure, a grey star is
                // centred instead. Crop fills the card without letterboxing, cutting off whatever
                // overflows.
                SubcomposeAsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(imageUrl)
                        .crossfade(true)
                        .build(),
                    contentDescription = title,
                    loading = { Box(modifier = Modifier.fillMaxSize().background(Color.Gray.copy(alpha = 0.2f))) },
                    error = { Icon(Icons.Default.Star, contentDescription = null, tint = Color.Gray, modifier = Modifier.align(Alignment.Center)) },
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // Darkening overlay so the title stays readable over the image
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(
                                    Color(0x44154A9A),
                                    Color(0x81071934)
                                )
                            )
                        )
                )
                // A separate full-size Box gives the title and the badge an align scope, so they
                // can sit at the bottom centre and the top-right corner.
                Box(modifier = Modifier.fillMaxSize()) {
                    // Padding is applied before basicMarquee, so the scrolling text stays inside
                    // the 4dp sides and 8dp bottom margin.
                    Text(
                        text = title,
                        style = TextStyle(
                            color = Color.White,
                            fontSize = scaledFontSize,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        ),
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(start = 4.dp, end = 4.dp, bottom = 8.dp)
                            .basicMarquee()
                    )
                    // Null, zero and negative ratings all hide the badge; a rating of 0.0 shows
                    // nothing, while 7.46 shows a badge.
                    val displayRating = rating?.takeIf { it > 0.0 }
                    displayRating?.let { r ->
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(4.dp)
                                .background(Color.Black.copy(alpha = 0.54f), CircleShape)
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            // Lays out the star and the number side by side, vertically centred
                            // inside the rounded dark pill.
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Star,
                                    contentDescription = "Rating",
                                    tint = Color.Yellow,
                                    modifier = Modifier.size(14.dp)
                                )
                                Spacer(modifier = Modifier.width(2.dp))
                                // "%.1f" rounds to one decimal, so 7.46 becomes "7.5". It uses the
                                // default locale, so the decimal separator may be a comma.
                                Text(
                                    text = String.format("%.1f", r),
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
