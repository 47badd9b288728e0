package com.example.new_sonic

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import kotlinx.coroutines.launch

/**
 * Shows items as a horizontally scrolling row of tappable cards, with arrow buttons laid over both
 * ends. Each item map is read for "media_name" and "media_displayname".
 */
@Composable
fun FeaturedSpacetoonList(
    items: List<Map<String, Any>>,
    isTV: Boolean,
    onItemTap: (Map<String, Any>) -> Unit
) {
    // The same state drives the row and both arrow buttons, so a button scroll moves the visible
    // row.
    val scrollState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    
    Box(modifier = Modifier.fillMaxWidth()) {
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            state = scrollState,
            contentPadding = PaddingValues(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Tapping anywhere on a card passes that card's item map to onItemTap.
            items(items) { item ->
                Card(
                    modifier = Modifier.clickable { onItemTap(item) },
                    elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                    shape = MaterialTheme.shapes.large
                ) {
                    Column(
                        modifier = Modifier
                            .width(160.dp)
                            .padding(0.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The image is drawn only when media_name is present and not empty. Its
                        // string goes to Coil as the image source.
                        item["media_name"]?.toString()?.let { name ->
                            if (name.isNotEmpty()) {
                                Image(
                                    painter = rememberAsyncImagePainter(
                                        model = ImageRequest.Builder(LocalContext.current)
                                            .data(name)
                                            .crossfade(true)
                                            .build()
                                    ),
                                    contentDescription = item["media_displayname"]?.toString(),
                                    modifier = Modifier
                                        .size(170.dp)
                                        .padding(horizontal = 3.dp)
                                        .padding(vertical = 10.dp),
                                    contentScale = ContentScale.Fit
                                )
                            }
                        }
                        Text(
                            text = item["media_displayname"]?.toString()?.replace("S", "") ?: "",
                            style = MaterialTheme.typography.titleMedium,
                            color = Color.Gray,
                            maxLines = 1,
                            modifier = Modifier.padding(vertical = 0.dp),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
        
        // Overlay buttons that scroll the row back and forward
        IconButton(
            onClick = {
                scope.launch {
                    // animateScrollBy takes pixels, and 160.dp.value is the bare number 160, so
                    // each tap moves back 160 px whatever the screen density. Scrolling stops at
                    // the start of the row.
                    scrollState.animateScrollBy(-160.dp.value)
                }
            },
            modifier = Modifier
                .align(Alignment.CenterStart)
                .background(Color.Black.copy(alpha = 0.5f), CircleShape)
        ) {
            Icon(
                imageVector = Icons.Default.KeyboardArrowLeft,
                contentDescription = "Scroll left",
                tint = Color.White
            )
        }
        
        IconButton(
            onClick = {
                scope.launch {
                    // The distance grows with the list: 10 items give 160 × 10 = 1600 px. The row
                    // stops at its end, so this usually jumps to or near the last card.
                    scrollState.animateScrollBy(160.dp.value * items.size)
                }
            },
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .background(Color.Black.copy(alpha = 0.5f), CircleShape)
        ) {
            Icon(
                imageVector = Icons.Default.KeyboardArrowRight,
                contentDescription = "Scroll right",
                tint = Color.White
            )
        }
    }
}
