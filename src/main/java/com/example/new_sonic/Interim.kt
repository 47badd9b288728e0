package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController

// Interim contents of the routes whose screens come with later work: each names its screen.
@Composable
private fun Interim(name: String) {
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Text("$name: coming soon", color = Color.White)
    }
}

@Composable fun MacScreen() = Interim("MAC address scanner")
@Composable fun Diwan(navController: NavController) = Interim("Diwan")
@Composable fun MatchDetail(navController: NavController) = Interim("Match detail")
@Composable fun Chatbot(navController: NavController) = Interim("Chatbot")
@Composable fun Survey(navController: NavController) = Interim("Survey")
@Composable fun ActorDetails(navController: NavController) = Interim("Actor details")
@Composable fun ItemDetails(navController: NavController) = Interim("Item details")
@Composable fun FullscreenGif(navController: NavController) = Interim("Fullscreen GIF")
@Composable fun Search(navController: NavController) = Interim("Search")
@Composable fun Settings(navController: NavController) = Interim("Settings")
@Composable fun PlayChannel(navController: NavController) = Interim("Channel player")
@Composable fun PlayMovie(navController: NavController) = Interim("Movie player")
@Composable fun PlaySerie(navController: NavController) = Interim("Series player")
@Composable fun Favorite(navController: NavController) = Interim("Favourites")
@Composable fun DemoChannels(navController: NavController) = Interim("Demo channels")
