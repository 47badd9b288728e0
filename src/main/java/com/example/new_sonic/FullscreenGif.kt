/*
 * Shows one image from a route argument over the whole screen on black, with the provider's name
 * as a caption along the bottom.
 */
package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage

/**
 * A provider's image (route arguments gifPath and providerName) over the whole screen, with the
 * provider's name over it; Back leaves it.
 */
@Composable
fun FullscreenGif(navController: NavController) {
    // Read once from the entry current when the screen is first composed.
    val arguments = remember { navController.currentBackStackEntry?.arguments }
    // A missing name becomes empty, which leaves the caption and the image description blank.
    val providerName = arguments?.getString("providerName").orEmpty()
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AsyncImage(
            model = arguments?.getString("gifPath"),
            contentDescription = providerName,
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxSize()
        )
        // A semi-transparent strip keeps the name readable over any image.
        Text(
            providerName,
            color = Color.White,
            fontSize = 22.sp,
            modifier = Modifier.align(Alignment.BottomCenter).background(Color(0x99000000)).padding(16.dp)
        )
    }
}
