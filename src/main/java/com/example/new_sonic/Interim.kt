package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController

// Interim contents of the routes whose screens come with later work: each names its screen and
// the route's arguments.
@Composable
private fun Interim(name: String, navController: NavController? = null) {
    val arguments = remember { navController?.currentBackStackEntry?.arguments }
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("$name: coming soon", color = Color.White)
            arguments?.keySet()?.sorted()?.forEach { @Suppress("DEPRECATION") Text("$it=${arguments.get(it)}", color = Color.White) }
        }
    }
}

@Composable fun FullscreenGif(navController: NavController) = Interim("Fullscreen GIF", navController)
