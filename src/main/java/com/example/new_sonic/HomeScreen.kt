/*
 * Draws the home screen from HomeViewModel's state. A loading screen with progress shows until the
 * data is in, then a header and a grid of entries that each navigate to their own route. The first
 * composition clears a stale cache if needed, then loads the data and the ads. The drawer and the
 * ads overlay are drawn over everything, the ads overlay on top. A demo account's Channels entry
 * leads to a single category of demo channels instead of the channel categories.
 */
package com.example.new_sonic

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.google.gson.Gson
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The hub after login: an entry for each kind of content, the special services of the user's
 * bouquets, favorites, sports and the content request, with the chatbot, a clock and the expiry
 * date in the header, the drawer behind the menu button and the ads overlay on top.
 */
@Composable
fun HomeScreen(navController: NavController) {
    val context = LocalContext.current
    val isTV = remember { context.isTvDevice() }
    val apiService = remember { ApiService(context) }
    val viewModel: HomeViewModel = viewModel()
    val scope = rememberCoroutineScope()
    var isDrawerOpen by remember { mutableStateOf(false) }
    // Read once per composition of the screen; the demo flag decides where Channels leads.
    val isDemo = remember { context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getBoolean("demo", false) }

    // Runs once. The cache check comes before loadData so a cleared cache is not read again, and
    // the ads are fetched after the data load is started.
    LaunchedEffect(Unit) {
        // Settings empty HomeCache when they change what home shows; home then loads again.
        if (context.getSharedPreferences("HomeCache", Context.MODE_PRIVATE).all.isEmpty()) viewModel.clearCache(context)
        viewModel.loadData(apiService, context)
        viewModel.fetchAds(context)
    }

    // A demo account sees its demo channels: those of the first channel category its bouquets hold.
    val openChannels: () -> Unit = {
        if (!isDemo) navController.navigate("categories_screen/channels")
        else scope.launch {
            // Any failure, such as a network error, gives null, and the tap then does nothing.
            val categoryId = runCatching {
                // The first category id returned for the enabled bouquets is taken.
                apiService.getChannelCategories(apiService.enabledBouquetIds(), emptyList(), false).keys.firstOrNull()
            }.getOrNull()
            if (categoryId != null) navController.navigate("demo_channels/$categoryId")
        }
    }
    // Entries appear in this order: the four content kinds, one entry per special service, then
    // Favorites, Sports and Request content.
    val entries = buildList<Pair<String, () -> Unit>> {
        add("Movies" to { navController.navigate("categories_screen/movies") })
        add("Series" to { navController.navigate("categories_screen/series") })
        add("Channels" to openChannels)
        add("Kids" to { navController.navigate("categories_screen/kids") })
        viewModel.specialServices.forEach { service ->
            val provider = service["watch_provider"] as? String
            add((service["name"]?.toString() ?: "") to {
                if (!provider.isNullOrEmpty()) {
                    // The service's "type" picks the category kind, defaulting to series, and the
                    // provider is URI-encoded into the query. For example, a movies service gives
                    // categories_screen/movies?watchProvider= followed by the encoded provider.
                    navController.navigate("categories_screen/${service["type"] ?: "series"}?watchProvider=${Uri.encode(provider)}")
                } else {
                    // Otherwise the whole service map is sent as URI-encoded JSON so the
                    // destination can read all its fields.
                    navController.navigate("categories_screen/special_service?specialService=${Uri.encode(Gson().toJson(service))}")
                }
            })
        }
        add("Favorites" to { navController.navigate("favorite") })
        add("Sports" to { navController.navigate("diwan") })
        add("Request content" to { navController.navigate("survey") })
    }

    Box(Modifier.fillMaxSize().background(Color(0xFF0D1B2A))) {
        if (viewModel.isLoading) {
            Column(
                Modifier.align(Alignment.Center).padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // progress runs from 0 to 1, so 0.42 shows "Loading 42%".
                Text("Loading ${(viewModel.progress * 100).toInt()}%", color = Color.White)
                LinearProgressIndicator(progress = { viewModel.progress }, modifier = Modifier.fillMaxWidth().padding(top = 12.dp))
            }
        } else {
            Column(Modifier.fillMaxSize().padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The menu card only opens the drawer; the drawer closes itself through
                    // onClose.
                    AdaptiveFocusableCard(onClick = { isDrawerOpen = true }, isTV = isTV) {
                        Icon(Icons.Default.Menu, contentDescription = "Menu", tint = Color.White, modifier = Modifier.padding(8.dp))
                    }
                    Spacer(Modifier.width(16.dp))
                    AdaptiveFocusableCard(onClick = { navController.navigate("chatbot") }, isTV = isTV) {
                        Row { TopAppBarIcon(isTV) }
                    }
                    // The weighted spacer pushes the expiry date and the clock to the right end of
                    // the header.
                    Spacer(Modifier.weight(1f))
                    Text("Expires: ${viewModel.expDate}", color = Color.White, fontSize = 14.sp)
                    Spacer(Modifier.width(16.dp))
                    AnalogClock()
                }
                // As many columns as fit with at least 140 dp each, so a TV screen shows more per
                // row than a phone.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(140.dp),
                    modifier = Modifier.padding(top = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    items(entries) { (label, onClick) ->
                        AdaptiveFocusableCard(onClick = onClick, isTV = isTV) {
                            Card(
                                colors = CardDefaults.cardColors(containerColor = Color(0xFF1A2942)),
                                shape = RoundedCornerShape(16.dp),
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text(label, color = Color.White, fontSize = 18.sp, modifier = Modifier.padding(20.dp))
                            }
                        }
                    }
                }
            }
        }

        if (isDrawerOpen) {
            CustomDrawer(
                onClose = { isDrawerOpen = false },
                navController = navController,
                isTV = isTV,
                onSettingsUpdated = { viewModel.clearCache(context) }
            )
        }

        if (viewModel.showAdsOverlay) {
            viewModel.getCurrentAd()?.let { ad ->
                key(ad.id) {
                    AdsOverlay(ad, onDismiss = { viewModel.onAdDismissed(context) }, onClick = { viewModel.onAdClicked(context) })
                }
            }
        }
    }
}

// One ad over the whole screen, closed by its button or after its duration.
@Composable
private fun AdsOverlay(ad: Ad, onDismiss: () -> Unit, onClick: () -> Unit) {
    // Started once per overlay. The ad's duration is in seconds, so 5 becomes a 5000 ms wait
    // before dismissing.
    LaunchedEffect(Unit) {
        delay(ad.duration * 1000L)
        onDismiss()
    }
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f)), contentAlignment = Alignment.Center) {
        AsyncImage(
            model = ad.imageUrl,
            contentDescription = "Advertisement",
            modifier = Modifier.fillMaxWidth(0.8f).aspectRatio(16f / 9f).background(Color(0xFF1A2942)).clickable(onClick = onClick)
        )
        Button(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)) {
            Text("Close")
        }
    }
}
