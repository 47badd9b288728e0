package com.example.new_sonic

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController

// Keeps the screen on while the movie screen is shown.
@Composable
fun ComposeMovies(
    item: Map<String, Any>,
    context: Context = LocalContext.current,
    navController: NavController
) {
    // The cast throws unless the context is an Activity.
    val window = remember { (context as Activity).window }
    // Keyed on Unit, so the flag is set once on entry and cleared when the screen leaves
    // composition.
    DisposableEffect(Unit) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
    ComposeMoviesScreen(item,navController)
}
