package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlin.math.cos
import kotlin.math.sin

/*
 * The 3D carousel: it lays out the category cards on a ring, rotates them with a
 * horizontal drag, and reports taps on a card.
 */

@Composable
fun ThreeDCarousel(
    items: List<Map<String, Any>>,
    isTV: Boolean,
    parentId: Int,
    onItemTap: (Int, String) -> Unit
) {
    val config = LocalConfiguration.current
    val screenWidth = config.screenWidthDp.dp
    val itemWidth = if (isTV) 210.dp else 150.dp
    val itemHeight = if (isTV) 230.dp else 130.dp

    val rotationState = remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current.density

    // One full turn split evenly, e.g. 6 items give about 1.05 rad (60°) apart. With no items the
    // division gives Infinity, but the loop below then never runs.
    val angleStep = (2 * Math.PI / items.size).toFloat()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Drag is in pixels, and 300 px of drag turns the ring by one radian. The key Unit
                // never restarts the detector, which works because rotationState is remembered.
                // The angle is never wrapped, and cos and sin accept any value.
                detectHorizontalDragGestures { _, dragAmount ->
                    rotationState.floatValue += dragAmount / 300f
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // Box stacks children in list order, so later items draw over earlier ones whatever their
        // depth on the ring.
        items.forEachIndexed { index, category ->
            val angle = index * angleStep + rotationState.floatValue

            // Ring radius is 200 px, so zOffset runs from -200 to 200 and is applied as a vertical
            // shift.
            val xOffset = cos(angle) * 200f
            val zOffset = sin(angle) * 200f

            // Cards lower on the ring are drawn smaller and fainter
            val scale = (1f - (zOffset + 200f) / 400f) * 0.5f + 0.5f
            // Scale and alpha span 0.5 to 1: zOffset -200 gives 1.0 and zOffset 200 gives 0.5.
            val alpha = scale

            val rotateY = Math.PI.toFloat() / 2f + angle

            Box(
                modifier = Modifier
                    .graphicsLayer {
                        translationX = xOffset
                        this.translationY = zOffset
                        rotationY = rotateY
                        scaleX = scale
                        scaleY = scale
                        this.alpha = alpha
                        // Scaling by density keeps the perspective similar across screen
                        // densities.
                        cameraDistance = 8f * density
                    }
                    .size(itemWidth, itemHeight),
                contentAlignment = Alignment.TopStart
            ) {
                // A missing or non-String value falls back to a placeholder instead of failing the
                // cast.
                val categoryName = category["name"] as? String ?: "Unnamed"
                val imgLink = category["image_url"] as? String ?: "none"
                val cardShape = RoundedCornerShape(20.dp)

                // Every card reports the same parentId, so only categoryName tells the taps apart.
                Card(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable { onItemTap(parentId, categoryName) },
                    shape = cardShape,
                    elevation = CardDefaults.cardElevation(8.dp)
                ) {
                    val context = LocalContext.current

                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        AsyncImage(
                            model = ImageRequest.Builder(context)
                                .data(imgLink)
                                .error(R.drawable.empty_category)
                                .build(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )

                        // The darkening starts at 60% of the card height, e.g. 78 dp of a 130 dp
                        // phone card. It is converted to px because startY is in pixels.
                        val centerY = with(LocalDensity.current) {
                            itemHeight.toPx() * 0.6f
                        }

                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(
                                    brush = Brush.verticalGradient(
                                        colors = listOf(
                                            Color.Transparent,
                                            Color.Black.copy(alpha = 0.4f)
                                        ),
                                        startY = centerY
                                    )
                                )
                        )

                        val textStyle = MaterialTheme.typography.bodyLarge.copy(
                            shadow = Shadow(
                                color = Color.Black.copy(alpha = 0.5f),
                                offset = Offset(1f, 1f),
                                blurRadius = 4f
                            )
                        )

                        Text(
                            text = categoryName,
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = 16.dp),
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = textStyle
                        )
                    }
                }
            }
        }
    }
}
