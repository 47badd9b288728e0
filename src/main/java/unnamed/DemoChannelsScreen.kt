/*
 * Loads one category's channels for a demo account and shows them as a grid of cards. The list
 * state has three cases: null while loading, which shows a spinner; empty, which shows an
 * empty-state message and also covers a failed fetch; and a list, which is laid out in adaptive
 * columns. Tapping a card passes that channel, the label "Demo", the whole list and the category
 * id to navigateToChannelPlayerFavSearch, so the player can move between the same channels.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.new_sonic.AdaptiveFocusableCard
import com.example.new_sonic.ApiService
import com.example.new_sonic.EmptyState
import com.example.new_sonic.NavigateBackCardContent
import com.example.new_sonic.isTvDevice
import com.example.new_sonic.navigateToChannelPlayerFavSearch
import com.example.new_sonic.rememberCategoryIds

/**
 * A demo account's channels: those of its category that the account's channel ids allow, each
 * opening the channel player with the others of the list.
 */
@Composable
fun DemoChannelsScreen(navController: NavController, categoryId: Int) {
    val context = LocalContext.current
    val isTV = remember { context.isTvDevice() }
    // Only the third of the remembered id lists is used, and it limits which channels the fetch
    // returns.
    val (_, _, channelsIds) = rememberCategoryIds()
    // null and an empty list mean different things here: null means not loaded yet, while empty
    // means loaded with nothing to show.
    var channels by remember { mutableStateOf<List<Map<String, Any>>?>(null) }

    // The effect is keyed on categoryId alone, so changing the category fetches again. A change to
    // channelsIds by itself does not.
    LaunchedEffect(categoryId) {
        // Any exception becomes an empty list, so a failed request ends on "No channels" instead
        // of leaving the spinner up forever.
        channels = runCatching { ApiService(context).getItemsByCategory("channels", categoryId, channelsIds) }.getOrDefault(emptyList())
    }

    Column(Modifier.fillMaxSize().background(Color(0xFF0D1B2A)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        NavigateBackCardContent(navController, isTV)
        // A delegated state property cannot be smart-cast, so it is copied into a local value that
        // the when branches can narrow.
        val list = channels
        when {
            list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            list.isEmpty() -> EmptyState("No channels")
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(if (isTV) 180.dp else 140.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                items(list) { channel ->
                    AdaptiveFocusableCard(
                        onClick = { navigateToChannelPlayerFavSearch(navController, channel, "Demo", list, categoryId) },
                        isTV = isTV
                    ) {
                        // The label uses displayName, falls back to name, and shows empty text
                        // when a channel has neither.
                        Text(
                            channel["displayName"]?.toString() ?: channel["name"]?.toString() ?: "",
                            color = Color.White,
                            fontSize = if (isTV) 18.sp else 16.sp,
                            modifier = Modifier.fillMaxWidth().background(Color(0xFF1A2942)).padding(16.dp)
                        )
                    }
                }
            }
        }
    }
}
